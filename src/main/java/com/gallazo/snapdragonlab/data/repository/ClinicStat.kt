package com.gallazo.snapdragonlab.data.repository

/** Cases created in a month for one client (clinic); clientId is null for cases with no linked client. */
data class ClinicStat(
    val clientId: String?,
    val clientName: String,
    val count: Int,
)

package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One shift in time_entries. clockOut is null while the shift is open.
 */
@Serializable
data class TimeEntry(
    val id: String,
    @SerialName("staff_id") val staffId: String,
    @SerialName("clock_in") val clockIn: String,
    @SerialName("clock_out") val clockOut: String? = null,
)

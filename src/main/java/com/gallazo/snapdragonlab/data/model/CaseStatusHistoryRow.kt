package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One status change of a single case (the per-case form of CaseStatusHistoryEntry). */
@Serializable
data class CaseStatusHistoryRow(
    val status: String,
    @SerialName("changed_at") val changedAt: String = "",
    @SerialName("changed_by") val changedBy: String? = null,
)

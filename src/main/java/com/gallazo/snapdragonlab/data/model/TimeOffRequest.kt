package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of time_off_requests. Dates are ISO yyyy-MM-dd text; status is lower case ("pending").
 */
@Serializable
data class TimeOffRequest(
    val id: String,
    @SerialName("staff_id") val staffId: String,
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    val reason: String? = null,
    val status: String = "pending",
    @SerialName("requested_at") val requestedAt: String = "",
)

/*
 * Pairs a staff ID and a time entry ID with one latitude/longitude point as a serializable record.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DriverLocationInsert(
    @SerialName("staff_id") val staffId: String,
    @SerialName("time_entry_id") val timeEntryId: String,
    val lat: Double,
    val lng: Double,
)

package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Staff member profile.
 *
 * Fields whose serialized name is snake_case carry an explicit @SerialName (created_at,
 * address_line1, avatar_path, is_driver, location_tracking_enabled, hidden_from_messaging).
 */
@Serializable
data class StaffProfile(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String = "User",
    val approved: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("address_line1") val addressLine1: String? = null,
    val city: String? = null,
    val state: String? = null,
    val zip: String? = null,
    @SerialName("avatar_path") val avatarPath: String? = null,
    val specialty: String? = null,
    @SerialName("is_driver") val isDriver: Boolean = false,
    val phone: String? = null,
    // Opt-in switch for location tracking; off by default.
    @SerialName("location_tracking_enabled") val locationTrackingEnabled: Boolean = false,
    // When true this staff member is hidden from messaging.
    @SerialName("hidden_from_messaging") val hiddenFromMessaging: Boolean = false
)

package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The editable columns of the user's own staff row. Every field is always sent, so a null clears
 * its column.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ProfileUpdate(
    @EncodeDefault val name: String? = null,
    @EncodeDefault val phone: String? = null,
    @EncodeDefault @SerialName("address_line1") val addressLine1: String? = null,
    @EncodeDefault val city: String? = null,
    @EncodeDefault val state: String? = null,
    @EncodeDefault val zip: String? = null,
    @EncodeDefault @SerialName("avatar_path") val avatarPath: String? = null,
)

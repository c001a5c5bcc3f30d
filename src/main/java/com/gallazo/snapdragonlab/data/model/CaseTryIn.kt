/*
 * Serializable record of one try-in attempt. The `@SerialName` annotations map snake_case JSON
 * keys to camelCase properties, and only id, attempt and sentAt have no null default.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaseTryIn(
    val id: String,
    val attempt: Int,
    @SerialName("sent_at")
    val sentAt: String,
    @SerialName("returned_at")
    val returnedAt: String? = null,
    val outcome: String? = null,
    val notes: String? = null,
    @SerialName("sent_by_name")
    val sentByName: String? = null,
    @SerialName("received_by_name")
    val receivedByName: String? = null
)

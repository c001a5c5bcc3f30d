/*
 * Serializable client (clinic) record holding an id and a display name.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Client(
    val id: String,
    val name: String,
)

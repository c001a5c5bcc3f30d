/*
 * A note on a case as stored; createdAt takes its default when a row omits it.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaseNote(
    val id: String,
    @SerialName("case_id") val caseId: String,
    @SerialName("author_id") val authorId: String,
    val body: String,
    @SerialName("created_at") val createdAt: String = "",
)

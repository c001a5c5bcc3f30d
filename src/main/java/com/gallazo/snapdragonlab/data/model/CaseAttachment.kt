/*
 * A case attachment row, its snake_case columns mapped by SerialName; uploadedBy, fileSize and
 * createdAt take their defaults when a row omits them.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaseAttachment(
    val id: String,
    @SerialName("case_id") val caseId: String,
    @SerialName("uploaded_by") val uploadedBy: String? = null,
    @SerialName("file_path") val filePath: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_size") val fileSize: Long = 0,
    @SerialName("created_at") val createdAt: String = "",
)

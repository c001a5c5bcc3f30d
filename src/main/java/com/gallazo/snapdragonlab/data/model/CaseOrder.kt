/*
 * Holds one case order as an immutable value that kotlinx.serialization encodes and decodes, with
 * each @SerialName mapping a snake_case wire key onto a camelCase property. Because it is a data
 * class, equality and copy() cover every listed field.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, submittedBy and caseType lack defaults, so decoding fails when any of them is absent.
 * Other missing keys take their defaults: null for optional references, false for the flags, and
 * preset strings such as "Submitted" for status.
 */
@Serializable
data class CaseOrder(
    val id: String,
    @SerialName("submitted_by") val submittedBy: String,
    @SerialName("patient_ref") val patientRef: String? = null,
    @SerialName("case_type") val caseType: String,
    val notes: String? = null,
    val rush: Boolean = false,
    val status: String = "Submitted",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("file_path") val filePath: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("order_number") val orderNumber: String? = null,
    @SerialName("case_class") val caseClass: String = "Fixed",
    @SerialName("assigned_to") val assignedTo: String? = null,
    @SerialName("tooth_numbers") val toothNumbers: List<Int>? = null,
    val archived: Boolean = false,
    @SerialName("original_order_number") val originalOrderNumber: String? = null,
    @SerialName("practice_name") val practiceName: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("impression_type") val impressionType: String = "Digital Scan",
    @SerialName("retention_requested") val retentionRequested: Boolean = false,
    @SerialName("pan_id") val panId: String? = null,
    @SerialName("delivered_by") val deliveredBy: String? = null
)

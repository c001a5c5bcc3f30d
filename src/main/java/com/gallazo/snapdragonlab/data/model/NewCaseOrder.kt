/*
 * Describes a new case order as a kotlinx.serialization payload whose SerialName annotations map
 * camelCase properties to snake_case keys.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless submittedBy, caseType, caseClass, rush, toothNumbers, impressionType and
 * retentionRequested are present, since they have no defaults, while the nullable fields default
 * to null and may be omitted; notes and rush keep their property names as keys.
 */
@Serializable
data class NewCaseOrder(
    @SerialName("submitted_by")         val submittedBy:          String,
    @SerialName("patient_ref")          val patientRef:           String? = null,
    @SerialName("case_type")            val caseType:             String,
    @SerialName("case_class")           val caseClass:            String,
    val notes:                                                    String? = null,
    val rush:                                                     Boolean,
    @SerialName("file_path")            val filePath:             String? = null,
    @SerialName("file_name")            val fileName:             String? = null,
    @SerialName("file_size")            val fileSize:             Long?   = null,
    @SerialName("tooth_numbers")        val toothNumbers:         List<Int>,
    @SerialName("due_date")             val dueDate:              String? = null,
    @SerialName("impression_type")      val impressionType:       String,
    @SerialName("retention_requested")  val retentionRequested:   Boolean,
    @SerialName("client_id")            val clientId:             String? = null,
)

/*
 * Serializable model for one case status change, decoded from JSON whose snake_case keys map to
 * properties through SerialName, with the case's details nested under the "cases" key.
 */
package com.gallazo.snapdragonlab.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent changed_at decodes as an empty string, while a missing case_id, status or cases key
 * makes decoding fail.
 */
@Serializable
data class CaseStatusHistoryEntry(
    @SerialName("case_id")
    val caseId: String,
    val status: String,
    @SerialName("changed_at")
    val changedAt: String = "",
    @SerialName("cases")
    val caseInfo: CaseInfo
) {
    /**
     * Only caseType, caseClass and submittedBy are required here; the other keys may be absent and
     * then decode as null.
     */
    @Serializable
    data class CaseInfo(
        @SerialName("case_type")
        val caseType: String,
        @SerialName("order_number")
        val orderNumber: String? = null,
        @SerialName("original_order_number")
        val originalOrderNumber: String? = null,
        @SerialName("case_class")
        val caseClass: String,
        @SerialName("patient_ref")
        val patientRef: String? = null,
        @SerialName("submitted_by")
        val submittedBy: String,
        @SerialName("practice_name")
        val practiceName: String? = null,
        @SerialName("client_id")
        val clientId: String? = null
    )
}

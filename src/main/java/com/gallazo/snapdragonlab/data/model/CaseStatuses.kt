/*
 * Holds the ordered case status lists. Each case's options put the shared head statuses first,
 * then a set of production stages, then the shared tail statuses. The stages differ for fixed and
 * removable work.
 */
package com.gallazo.snapdragonlab.data.model

val sharedHeadStatuses: List<String> = listOf(
    "Cancelled",
    "Pending Pickup",
    "Submitted",
    "HOLD"
)

val sharedTailStatuses: List<String> = listOf(
    "Impression Rejected",
    "Awaiting New Impression",
    "Finished",
    "Shipped",
    "Delivered"
)

val fixedStageStatuses: List<String> = listOf(
    "Die Trim",
    "In Design",
    "Milling",
    "QC / Characterization"
)

val removableStageStatuses: List<String> = listOf(
    "Model / Framework",
    "Wax Rim / Bite Rim",
    "Try-In",
    "Finishing"
)

/**
 * Combines both stage sets, fixed stages first, for 17 options in all.
 */
val caseStatusOptions: List<String> = sharedHeadStatuses + fixedStageStatuses + removableStageStatuses + sharedTailStatuses

val impressionLockStatuses = setOf("Impression Rejected", "Awaiting New Impression")

/**
 * Any class other than exactly "Removable", null included, gets the fixed stages; e.g. "Removable"
 * yields 4 + 4 + 5 = 13 options.
 */
fun statusOptionsForCaseClass(caseClass: String?): List<String> {
    val stages = if (caseClass == "Removable") removableStageStatuses else fixedStageStatuses
    return sharedHeadStatuses + stages + sharedTailStatuses
}

package com.gallazo.snapdragonlab.ui.dashboard

import com.gallazo.snapdragonlab.data.model.caseStatusOptions

/**
 * Keeps the caseStatusOptions order. Exclusion matches exact, case-sensitive strings only.
 */
val activeStatuses = caseStatusOptions.filter {
    it !in setOf("Cancelled", "Shipped", "Delivered")
}

/*
 * Saves the pan ID trimmed, sending null when nothing remains, then reloads the case; failures set
 * actionError and the busy flag always clears.
 */
package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.core.session.SessionRepository

internal suspend fun CaseDetailViewModel.updatePanId(panId: String) {
    try {
        val trimmed = panId.trim()
        SessionRepository.casesRepository.updatePanId(caseId, trimmed.ifEmpty { null })
        actionError = null
        loadCase()
    } catch (e: Exception) {
        actionError = e.message ?: "Couldn't save the pan ID"
    } finally {
        isUpdatingPanId = false
    }
}

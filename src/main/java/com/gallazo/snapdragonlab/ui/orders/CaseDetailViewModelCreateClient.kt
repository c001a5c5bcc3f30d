package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.core.session.SessionRepository

internal suspend fun CaseDetailViewModel.createClient(name: String) {
    try {
        val created = SessionRepository.casesRepository.createClient(name)
        // The list is reloaded before the new client is selected, so selection uses the refreshed
        // list.
        loadClients()
        isAddingClient = false
        newClientName = ""
        updateClientId(created.id)
        actionError = null
    } catch (e: Exception) {
        // On failure the new-client form is left as it was and the error is shown.
        actionError = e.message ?: "Couldn't create the client"
    }
}

/*
 * Keeps the cases list as Compose state and reloads it from SessionRepository.casesRepository.
 * Construction starts a load and one realtime subscription to the cases table, whose changes call
 * load again. The archive toggle, refresh, status changes and cancels also end in load. Each new
 * load cancels the one still running, so only the latest request sets cases and attachmentCounts.
 * Search text only filters the loaded list locally, through filteredCases.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gallazo.snapdragonlab.core.realtime.subscribeToTableChanges
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.data.model.CaseOrder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class OrdersViewModel : ViewModel() {
    var cases by mutableStateOf<List<CaseOrder>>(emptyList()); private set
    var attachmentCounts by mutableStateOf<Map<String, Int>>(emptyMap()); private set
    /**
     * True until the first load finishes, fails or is cancelled; load's finally block clears it.
     */
    var isInitialLoading by mutableStateOf(true); private set
    var isRefreshing by mutableStateOf(false); private set
    var showArchived by mutableStateOf(false); private set
    var searchText by mutableStateOf(""); private set
    /** Why the last load, status change or cancel failed; null once a load works. */
    var error by mutableStateOf<String?>(null); private set
    /**
     * Set before subscribing, so a repeat call of subscribeRealtime opens no second channel.
     */
    private var subscribed = false
    private var loadJob: Job? = null

    val isStaffOrAdmin get() = SessionRepository.state.value.isStaffOrAdmin

    init {
        load()
        subscribeRealtime()
    }

    /**
     * Recomputed on each read as a case-insensitive substring match over six fields, where a null
     * field never matches; for example, search text "ab" keeps a case with order number "AB-12".
     */
    val filteredCases get():List<CaseOrder> {
        if (searchText.isEmpty()) return cases
        val q = searchText.lowercase()
        return cases.filter { c ->
            (c.orderNumber?.lowercase()?.contains(q) ?: false) ||
                    (c.originalOrderNumber?.lowercase()?.contains(q) ?: false) ||
                    c.caseType.lowercase().contains(q) ||
                    (c.patientRef?.lowercase()?.contains(q) ?: false) ||
                    (c.notes?.lowercase()?.contains(q) ?: false) ||
                    (c.panId?.lowercase()?.contains(q) ?: false)
        }
    }

    private fun subscribeRealtime() {
        if (subscribed) return
        subscribed = true
        viewModelScope.subscribeToTableChanges(
            channelName = "cases-live",
            table = "cases",
            onChange = { load() },
        )
    }

    fun updateShowArchived(value: Boolean) {
        showArchived = value
        load()
    }

    /**
     * Causes no reload; filteredCases applies the text on its next read.
     */
    fun updateSearchText(value: String) { searchText = value }

    /**
     * A new load cancels the one still running, so an older result can't replace a newer one.
     * Errors are shown and keep the previous cases and counts; finally clears both loading flags
     * either way.
     */
    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val repo = SessionRepository.casesRepository
                cases = repo.loadCases(showArchived)
                // Counts are fetched for the ids of the cases just loaded.
                attachmentCounts = repo.loadAttachmentCounts(cases.map { it.id })
                error = null
            } catch (e: CancellationException) {
                // Rethrown so a load cancelled by a newer one isn't reported as an error.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Couldn't load cases"
            }
            finally {
                isInitialLoading = false
                isRefreshing = false
            }
        }
    }

    /**
     * Sets the flag first; the load's finally block clears it.
     */
    fun refresh() { isRefreshing = true; load() }

    fun updateStatus(caseId: String, newStatus: String) {
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.updateStatus(caseId, newStatus)
                // Reloads only after the update returns, so the list shows the new status.
                load()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't change the status"
            }
        }
    }

    fun cancelCase(caseId: String) {
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.cancelCase(caseId)
                load()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't cancel the case"
            }
        }
    }
}

/*
 * Holds the dashboard's state for Compose: the active case list, status history and due cases for
 * the calendar month, clinic stats, the monthly counts and the user's filter choices. Construction
 * starts every loader at once and subscribes to changes on the cases table, which reruns the same
 * loaders. Each loader writes its result into a snapshot state field from a coroutine in
 * viewModelScope, and the per-user loaders do nothing unless the session is Approved.
 * filteredCases and visibleCases recompute from those fields, so the screen only reads state and
 * calls the update functions. Loader failures are swallowed, and the previous values stay in
 * place.
 */
package com.gallazo.snapdragonlab.ui.dashboard

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.realtime.subscribeToTableChanges
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.CaseStatusHistoryEntry
import com.gallazo.snapdragonlab.data.model.caseStatusOptions
import com.gallazo.snapdragonlab.data.repository.ClinicStat
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Every option in caseStatusOptions except Cancelled, Shipped and Delivered; passed to
 * loadDashboardCases to choose which cases to load.
 */
val activeStatuses = caseStatusOptions.filter {
    it !in setOf("Cancelled", "Shipped", "Delivered")
}

class DashboardViewModel : ViewModel() {

    /**
     * Guards subscribeRealtime so that each instance opens only one change subscription.
     */
    private var subscribed = false

    var isInitialLoading by mutableStateOf(true)
        private set
    var cases by mutableStateOf<List<CaseOrder>>(emptyList())
        private set
    var calendarMonth by mutableStateOf(YearMonth.now())
        private set
    var historyEntries by mutableStateOf<List<CaseStatusHistoryEntry>>(emptyList())
        private set
    var dueCases by mutableStateOf<List<CaseOrder>>(emptyList())
        private set
    var clinicStats by mutableStateOf<List<ClinicStat>>(emptyList())
        private set
    var totalThisMonthCount by mutableStateOf(0)
        private set
    var deliveredThisMonthCount by mutableStateOf(0)
        private set

    // Incremented to request a scroll to the cases section
    var scrollRequest by mutableStateOf(0)
        private set

    // Active dashboard filters
    var filterStatus by mutableStateOf("")
        private set
    var filterCaseType by mutableStateOf("")
        private set
    var filterCaseClass by mutableStateOf("")
        private set
    var filterAssignedTo by mutableStateOf("")  // "" = all, "unassigned" = none, or user ID
        private set
    var filterLateOnly by mutableStateOf(false)
        private set
    var filterClientId by mutableStateOf("")
        private set

    /**
     * Cases the screen shows before paging; recomputes whenever cases or any filter state changes.
     * Late-only takes precedence over the status filter, and then case type, class, assignee,
     * client and the removable-only flag must all match; an empty string means no filter.
     */
    val filteredCases: List<CaseOrder> by derivedStateOf {
        val today = java.time.LocalDate.now().toString()
        cases.filter { c ->
            when {
                // Late means a due date before today, compared as strings against LocalDate's ISO
                // text; a case with no due date is never late.
                filterLateOnly -> c.dueDate != null && c.dueDate < today
                filterStatus.isNotEmpty() -> c.status == filterStatus
                else -> true
            } &&
            (filterCaseType.isEmpty() || c.caseType == filterCaseType) &&
            (filterCaseClass.isEmpty() || c.caseClass == filterCaseClass) &&
            when {
                filterAssignedTo.isEmpty() -> true
                // "unassigned" matches only cases with a null assignee; any other non-empty value
                // must equal assignedTo exactly.
                filterAssignedTo == "unassigned" -> c.assignedTo == null
                else -> c.assignedTo == filterAssignedTo
            } &&
            (filterClientId.isEmpty() || c.clientId == filterClientId) &&
            (!removableOnly || c.caseClass == "Removable")
        }
    }

    /**
     * Mirrors SessionRepository.removableOnlyFilter: it starts from the current value and is kept
     * in sync by the collector started in init, so filteredCases reacts when the flag changes.
     */
    private var removableOnly by mutableStateOf(SessionRepository.removableOnlyFilter.value)

    // Progressive rendering
    private val dashboardPageSize = 15
    /**
     * Number of filtered cases rendered. It grows by 15 with each loadMoreCases call (15, 30, 45)
     * and drops back to 15 whenever a filter changes.
     */
    var dashboardRenderLimit by mutableStateOf(dashboardPageSize)
        private set
    /**
     * First dashboardRenderLimit entries of filteredCases; with 40 matches and a limit of 30, 30
     * are shown.
     */
    val visibleCases: List<CaseOrder> by derivedStateOf { filteredCases.take(dashboardRenderLimit) }

    /**
     * The loaders run concurrently and finish in any order; clinic stats are loaded only for staff
     * or admin sessions.
     */
    init {
        load()
        loadHistory()
        loadDueCases()
        if (isStaffOrAdmin()) loadClinicStats()
        loadMonthlyTotals()
        subscribeRealtime()
        viewModelScope.launch { SessionRepository.removableOnlyFilter.collect { removableOnly = it } }
    }

    /**
     * Each call changes the value, so repeated requests still register with an observer of
     * scrollRequest.
     */
    fun requestScrollToCases() { scrollRequest++ }

    fun loadMoreCases() { dashboardRenderLimit += dashboardPageSize }

    /**
     * Choosing a status turns late-only off, because filteredCases ignores the status while
     * late-only is set.
     */
    fun updateFilterStatus(value: String) {
        filterStatus = value
        filterLateOnly = false
        dashboardRenderLimit = dashboardPageSize
    }

    fun updateFilterLateOnly(value: Boolean) {
        filterLateOnly = value
        // Enabling late-only clears the status; disabling it leaves the status empty rather than
        // restoring the earlier one.
        if (value) filterStatus = ""
        dashboardRenderLimit = dashboardPageSize
    }

    fun updateFilterCaseType(value: String) {
        filterCaseType = value
        dashboardRenderLimit = dashboardPageSize
    }

    fun updateFilterCaseClass(value: String) {
        filterCaseClass = value
        dashboardRenderLimit = dashboardPageSize
    }

    fun updateFilterAssignedTo(value: String) {
        filterAssignedTo = value
        dashboardRenderLimit = dashboardPageSize
    }

    fun updateFilterClientId(value: String) {
        // Acts as a toggle: passing the currently selected client clears the filter, so choosing
        // the same client twice goes back to all clients.
        filterClientId = if (filterClientId == value) "" else value
        dashboardRenderLimit = dashboardPageSize
    }

    /**
     * Reads the current session state on every call, not a cached role.
     */
    fun isStaffOrAdmin(): Boolean =
        SessionRepository.state.value.isStaffOrAdmin

    /**
     * Counts use the current month by the clock rather than calendarMonth, so calendar navigation
     * does not change them. The bounds are local midnight on the 1st and on the 1st of the next
     * month, sent as instant strings; the delivered count takes no user or role.
     */
    private fun loadMonthlyTotals() {
        val state = SessionRepository.state.value
        if (state !is SessionState.Approved) return
        val userId = state.profile.id
        viewModelScope.launch {
            try {
                val zone = ZoneId.systemDefault()
                val month = YearMonth.now()
                val monthStart = month.atDay(1).atStartOfDay(zone).toInstant().toString()
                val nextMonthStart = month.plusMonths(1).atDay(1)
                    .atStartOfDay(zone).toInstant().toString()
                totalThisMonthCount = SessionRepository.casesRepository
                    .countCasesCreatedThisMonth(monthStart, nextMonthStart, userId, isStaffOrAdmin())
                deliveredThisMonthCount = SessionRepository.casesRepository
                    .countDeliveredThisMonth(monthStart, nextMonthStart)
            } catch (_: Exception) { }
        }
    }

    /**
     * Any change to the cases table reruns every loader, which refreshes the list, the calendar
     * data and the counts together.
     */
    private fun subscribeRealtime() {
        if (subscribed) return
        subscribed = true
        viewModelScope.subscribeToTableChanges("dashboard-cases-live", "cases") {
            load()
            loadHistory()
            loadDueCases()
            loadMonthlyTotals()
            if (isStaffOrAdmin()) loadClinicStats()
        }
    }

    /**
     * Replaces cases with the active-status cases returned for this user and role.
     * isInitialLoading is cleared when the first attempt finishes, whether it succeeded or failed.
     */
    fun load() {
        val state = SessionRepository.state.value
        if (state !is SessionState.Approved) return
        val userId = state.profile.id
        viewModelScope.launch {
            try {
                cases = SessionRepository.casesRepository
                    .loadDashboardCases(activeStatuses, userId, isStaffOrAdmin())
            } catch (_: Exception) {
            } finally {
                isInitialLoading = false
            }
        }
    }

    /**
     * On success, reloads the case list and history so that both reflect the new status; on
     * failure neither is reloaded.
     */
    fun updateStatus(caseId: String, newStatus: String) {
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.updateStatus(caseId, newStatus)
                load()
                loadHistory()
            } catch (_: Exception) {
                // Status update failed — silently ignore; the list will not refresh
            }
        }
    }

    /**
     * Refetches only the data bound to calendarMonth; totals and clinic stats stay on the current
     * month.
     */
    fun updateCalendarMonth(month: YearMonth) {
        calendarMonth = month
        loadHistory()
        loadDueCases()
    }

    /**
     * Reads calendarMonth when the request is built, using the half-open range from local midnight
     * on the 1st to local midnight on the 1st of the next month, converted to instants.
     */
    private fun loadHistory() {
        val state = SessionRepository.state.value
        if (state !is SessionState.Approved) return
        val userId = state.profile.id
        viewModelScope.launch {
            try {
                val zone = ZoneId.systemDefault()
                val monthStart = calendarMonth.atDay(1)
                    .atStartOfDay(zone).toInstant()
                val monthEnd = calendarMonth.plusMonths(1).atDay(1)
                    .atStartOfDay(zone).toInstant()
                historyEntries = SessionRepository.casesRepository
                    .loadCaseStatusHistoryForMonth(
                        monthStart.toString(), monthEnd.toString(), userId, isStaffOrAdmin())
            } catch (_: Exception) { }
        }
    }

    /**
     * Uses the current month rather than calendarMonth and takes no user ID; init and the realtime
     * callback call it only for staff or admin sessions.
     */
    private fun loadClinicStats() {
        viewModelScope.launch {
            try {
                val zone = ZoneId.systemDefault()
                val month = YearMonth.now()
                val monthStart = month.atDay(1)
                    .atStartOfDay(zone).toInstant()
                val monthEnd = month.plusMonths(1).atDay(1)
                    .atStartOfDay(zone).toInstant()
                clinicStats = SessionRepository.casesRepository
                    .loadClinicStats(monthStart.toString(), monthEnd.toString())
            } catch (_: Exception) { }
        }
    }

    /**
     * Unlike loadHistory, the bounds are plain ISO dates (the 1st of calendarMonth and the 1st of
     * the next month) rather than instants.
     */
    private fun loadDueCases() {
        val state = SessionRepository.state.value
        if (state !is SessionState.Approved) return
        val userId = state.profile.id
        viewModelScope.launch {
            try {
                dueCases = SessionRepository.casesRepository
                    .loadDueCases(
                        calendarMonth.atDay(1).toString(),
                        calendarMonth.plusMonths(1).atDay(1).toString(),
                        userId,
                        isStaffOrAdmin(),
                    )
            } catch (_: Exception) {}
        }
    }

}

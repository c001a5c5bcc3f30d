/*
 * Builds the dashboard as one lazy list: month totals, clinic stats for staff, a status calendar,
 * a block of filters, then the filtered cases, which the view model pages. DashboardViewModel
 * holds all screen state; the screen reads it on each recomposition and changes it only through
 * the view model's update and load methods. The session's staff repository supplies the profile
 * and client name maps that label owners, assignees and clients. Tapping a clinic sets the client
 * filter and asks for a scroll, and the screen answers that request by animating to the Active
 * Cases header.
 */
package com.gallazo.snapdragonlab.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseType
import com.gallazo.snapdragonlab.data.model.formattedDueDate
import com.gallazo.snapdragonlab.data.model.statusLabel
import com.gallazo.snapdragonlab.data.model.statusOptionsForCaseClass
import com.gallazo.snapdragonlab.data.repository.ClinicStat
import com.gallazo.snapdragonlab.ui.components.DropdownSelector
import com.gallazo.snapdragonlab.ui.components.LateNewBadges

import java.time.LocalDate

/** Position of the "Active Cases" header: every item above it is always present. */
private const val activeCasesHeaderIndex = 9

/**
 * The leading "" stands for no class filter, next to the two case classes offered.
 */
private val caseClassOptions = listOf("", "Fixed", "Removable")

/**
 * onCaseClick receives a case id from both the calendar and the case cards. The default
 * viewModel() scopes the view model to the nearest ViewModelStoreOwner, so its state outlives
 * recomposition.
 */
@Composable
fun DashboardScreen(onCaseClick: (caseId: String) -> Unit, viewModel: DashboardViewModel = viewModel()) {
    val staffRepository = SessionRepository.staffRepository
    val profileNames by staffRepository.profileNameById.collectAsState()
    val clientNames by staffRepository.clientNameById.collectAsState()
    val staff by staffRepository.staff.collectAsState()
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        // Names are loaded only when either map is still empty, so coming back after both are
        // filled does not call loadProfileNames again.
        if (profileNames.isEmpty() || clientNames.isEmpty()) staffRepository.loadProfileNames()
    }
    // This one flag controls both the clinic stats section and whether each card's status is an
    // editable dropdown.
    val isStaff = viewModel.isStaffOrAdmin()
    // Remembered once per composition, so a screen left open past midnight keeps comparing against
    // the day it was first shown. LocalDate.now() uses the device's zone, the same zone
    // LateNewBadges uses for the created date.
    val todayStr = remember { LocalDate.now().toString() }
    val listState = rememberLazyListState()
    // A request made before this screen was (re)composed has already been served.
    val handledScrollRequest = remember { viewModel.scrollRequest }
    // The effect restarts whenever scrollRequest changes.
    LaunchedEffect(viewModel.scrollRequest) {
        // Comparing against the remembered value makes the first run do nothing, so only requests
        // made while this screen is shown move the list. Whatever value is present on entry is
        // stored and ignored; a later change, such as a clinic tap, animates to item 9.
        if (viewModel.scrollRequest != handledScrollRequest) listState.animateScrollToItem(activeCasesHeaderIndex)
    }
    // Chosen on each recomposition. Staff with at least one stat get the clinic list and everyone
    // else gets the shared empty slot. Either way the list keeps an item at index 1, so the header
    // stays at activeCasesHeaderIndex.
    val clinicStatsContent: @Composable () -> Unit =
        if (isStaff && viewModel.clinicStats.isNotEmpty()) {
            {
                ClinicStats(viewModel.clinicStats) { clientId ->
                    viewModel.updateFilterClientId(clientId)
                    // Filtering to the clinic and then requesting a scroll brings that clinic's
                    // cases straight into view under the header.
                    viewModel.requestScrollToCases()
                }
            }
        } else emptyDashboardSlot

    // Every item call up to the Active Cases header is one fixed row. Adding or removing a row
    // above the header moves it away from activeCasesHeaderIndex.
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        item { MonthTotals(viewModel.totalThisMonthCount, viewModel.deliveredThisMonthCount) }
        item { clinicStatsContent() }
        item(content = dashboardDividerItem)
        item(content = statusCalendarHeaderItem)
        item {
            Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                StatusCalendarView(
                    entries = viewModel.historyEntries,
                    dueCases = viewModel.dueCases,
                    visibleMonth = viewModel.calendarMonth,
                    onMonthChange = viewModel::updateCalendarMonth,
                    onOpenCase = onCaseClick,
                    profileNameById = profileNames,
                    clientNameById = clientNames,
                )
            }
        }
        item(content = dashboardDividerItem)
        item(content = filterHeaderItem)
        item {
            // Only approved staff whose role is one of these two can be chosen as assignees. Each
            // name falls back to the email when it is null or blank.
            val assignees = staff.filter { it.approved && (it.role == "Approved Staff" || it.role == "Administrator") }
            val assigneeNames = assignees.associate { it.id to (it.name?.ifBlank { null } ?: it.email) }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each filter puts "" first as its All option. Options and the current selection
                // are raw values, and the label lambda turns each into display text.
                FilterButton("Status", listOf("") + activeStatuses, viewModel.filterStatus, { it }, viewModel::updateFilterStatus)
                FilterButton("Case type", listOf("") + CaseType.entries.map { it.label }, viewModel.filterCaseType, { it }, viewModel::updateFilterCaseType)
                FilterButton("Case class", caseClassOptions, viewModel.filterCaseClass, { it }, viewModel::updateFilterCaseClass)
                // Assignee options are profile ids plus the "unassigned" marker. A label tries the
                // assignee map first, then the profile name map, then the raw id.
                FilterButton(
                    "Assignee",
                    listOf("", "unassigned") + assignees.map { it.id },
                    viewModel.filterAssignedTo,
                    { if (it == "unassigned") "Unassigned" else assigneeNames[it] ?: profileNames[it] ?: it },
                    viewModel::updateFilterAssignedTo,
                )
                // Clients are listed alphabetically by name, but the stored value is the client
                // id. The selected id is shown as itself when clientNames has no entry for it, for
                // example before the names load.
                FilterButton(
                    "Client",
                    listOf("") + clientNames.entries.sortedBy { it.value }.map { it.key },
                    viewModel.filterClientId,
                    { clientNames[it] ?: it },
                    viewModel::updateFilterClientId,
                )
                // The whole row is the toggle target with Role.Switch, so tapping the text flips
                // the filter too. The Switch gets a null onCheckedChange and only displays the
                // value.
                Row(
                    modifier = Modifier.toggleable(
                        value = viewModel.filterLateOnly,
                        onValueChange = viewModel::updateFilterLateOnly,
                        role = Role.Switch,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = viewModel.filterLateOnly, onCheckedChange = null)
                    Text("Late only", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        item(content = dashboardDividerItem)
        item(content = activeCasesHeaderItem)
        // While the first load runs, a single spinner takes the place of every case row and of the
        // Load more button.
        if (viewModel.isInitialLoading) {
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        } else {
            // Rows are keyed by case id, so each keeps its identity when the filters reorder the
            // list. The index drives the striping: rows 1, 3 and 5 are drawn in the variant
            // colour.
            itemsIndexed(viewModel.visibleCases, key = { _, c -> c.id }) { index, c ->
                val owner = staffRepository.ownerLabel(c.clientId, c.practiceName, c.submittedBy, profileNames, clientNames)
                Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                    CaseCard(
                        caseType = c.caseType,
                        caseClass = c.caseClass,
                        orderNumber = c.orderNumber,
                        originalOrderNumber = c.originalOrderNumber,
                        patientRef = c.patientRef,
                        practiceName = owner,
                        isOdd = index % 2 == 1,
                        onClick = { onCaseClick(c.id) },
                    ) {
                        formattedDueDate(c.dueDate)?.let { Text("Due: $it", style = MaterialTheme.typography.labelSmall) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val status = "Status: ${statusLabel(c.status, c.deliveredBy)}"
                            if (isStaff) {
                                // Staff change a status by tapping the status text itself. The
                                // options depend on the case class, and a pick goes straight to
                                // updateStatus for that case id.
                                DropdownSelector(
                                    options = statusOptionsForCaseClass(c.caseClass),
                                    label = { it },
                                    onSelected = { viewModel.updateStatus(c.id, it) },
                                ) { open ->
                                    Text(
                                        status,
                                        modifier = Modifier.clickable(onClick = open),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            } else {
                                Text(status, style = MaterialTheme.typography.labelMedium)
                            }
                            LateNewBadges(c, todayStr)
                        }
                    }
                }
            }
            // visibleCases is the loaded part of filteredCases. The button shows only while some
            // filtered cases are still hidden: with 45 filtered and 20 visible it appears, and
            // with 20 and 20 it does not.
            if (viewModel.filteredCases.size > viewModel.visibleCases.size) {
                item {
                    TextButton(onClick = viewModel::loadMoreCases, modifier = Modifier.fillMaxWidth()) { Text("Load more") }
                }
            }
        }
    }
}

@Composable
private fun MonthTotals(total: Int, delivered: Int) {
    // The two equal-weight cards split the row width evenly.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.weight(1f)) {
            Text("Cases this month: $total", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
        }
        Card(modifier = Modifier.weight(1f)) {
            Text("Delivered this month: $delivered", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** This month's case count per clinic; a clinic with an id filters the cases to it. */
@Composable
private fun ClinicStats(stats: List<ClinicStat>, onClinicClick: (String) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Clinics this month", style = MaterialTheme.typography.titleSmall)
        // Rows without a clientId are still listed but are not clickable, and the let keeps a null
        // id from ever reaching onClinicClick.
        stats.forEach { stat ->
            Text(
                "${stat.clientName}: ${stat.count}",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = stat.clientId != null) { stat.clientId?.let(onClinicClick) }
                    .padding(vertical = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** A filter as "Name: value"; "" is shown as "All" and picks every case. */
@Composable
private fun FilterButton(
    name: String,
    options: List<String>,
    selected: String,
    label: (String) -> String,
    onSelected: (String) -> Unit,
) {
    // The menu items and the button text share display, so "" reads "All" in both places and label
    // never receives the empty string.
    val display: (String) -> String = { if (it.isEmpty()) "All" else label(it) }
    DropdownSelector(options = options, label = display, onSelected = onSelected) { open ->
        OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth()) { Text("$name: ${display(selected)}") }
    }
}

/*
 * Lists case orders from OrdersViewModel in a scaffold whose floating button starts a new case.
 * Staff and admin users get an Active/Archived toggle, every user gets a search field, and the
 * body shows a spinner, an empty message or one keyed row per filtered case. Each row builds its
 * owner label from two name maps collected from the staff repository, then hands status changes
 * and cancellation to the view model and opening a case to the caller. OrderRow picks an editable
 * StatusDropdown or a read-only StatusBadge by role, and lets non-staff users cancel through a
 * confirmation dialog.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.caseStatusOptions
import com.gallazo.snapdragonlab.data.model.formattedCreatedAt
import com.gallazo.snapdragonlab.data.model.formattedDueDate
import com.gallazo.snapdragonlab.data.model.statusLabel
import com.gallazo.snapdragonlab.ui.components.LateNewBadges
import com.gallazo.snapdragonlab.ui.components.DropdownSelector
import com.gallazo.snapdragonlab.ui.components.consumeScannerEnter
import com.gallazo.snapdragonlab.ui.components.stripScannerTerminator

import java.time.LocalDate

@Composable
fun OrdersScreen(onNewCase: () -> Unit, onOpenCase: (String) -> Unit, model: OrdersViewModel = viewModel()) {
    // Both maps are collected as Compose state, so owner labels in the rows are rebuilt when names
    // arrive after the orders do.
    val profileNames by SessionRepository.staffRepository.profileNameById.collectAsState()
    val clientNames by SessionRepository.staffRepository.clientNameById.collectAsState()
    // LocalDate.toString gives an ISO date such as 2024-03-05; it is remembered, so it stays fixed
    // while the screen remains in composition, even past midnight.
    val todayStr = remember { LocalDate.now().toString() }
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = onNewCase) { Icon(Icons.Default.Add, contentDescription = "New Case") }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Without staff or admin rights the toggle is not drawn, so the user cannot switch
            // showArchived from this screen.
            if (model.isStaffOrAdmin) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    SegmentedButton(selected = !model.showArchived, onClick = { model.updateShowArchived(false) }, shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)) { Text("Active") }
                    SegmentedButton(selected = model.showArchived, onClick = { model.updateShowArchived(true) }, shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)) { Text("Archived") }
                }
            }
            // Text is stripped of the scanner terminator before it reaches the view model, and the
            // Enter key from the scanner is given an empty action, so a scan only fills the search
            // box.
            OutlinedTextField(
                value = model.searchText,
                onValueChange = { model.updateSearchText(it.stripScannerTerminator()) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).consumeScannerEnter { },
                label = { Text("Search cases...") },
                singleLine = true
            )
            // The error line sits above whichever state follows, so it stays visible alongside the
            // spinner, the empty message or the list.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
            when {
                // Order matters: initial loading wins over an empty result, so no "No Orders Yet"
                // flashes before the first load.
                model.isInitialLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // With no cases at all the message depends on the tab (archived gives "No Archived
                // Cases"); with cases present but none passing the search it reads "No cases match
                // your search."
                model.filteredCases.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(if (model.cases.isEmpty()) if (model.showArchived) "No Archived Cases" else "No Orders Yet" else "No cases match your search.") }
                else -> LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                    // Keying by id keeps each row's remembered state, such as an open cancel
                    // dialog, with its order when the list changes; LazyColumn requires these keys
                    // to be unique.
                    items(model.filteredCases, key = { it.id }) { order ->
                        // Draws one order row followed by a divider.
                        // Reading both name maps here makes the row recompose when either changes.
                        val owner =
                            SessionRepository.staffRepository.ownerLabel(
                                order.clientId,
                                order.practiceName,
                                order.submittedBy,
                                profileNames,
                                clientNames,
                            )
                        // A missing attachment count becomes 0, which makes the row fall back to
                        // showing the order's fileName.
                        OrderRow(
                            order = order,
                            ownerLabel = owner,
                            attachmentCount = model.attachmentCounts[order.id] ?: 0,
                            isStaffOrAdmin = model.isStaffOrAdmin,
                            todayStr = todayStr,
                            onStatusChange = { model.updateStatus(order.id, it) },
                            onCancel = { model.cancelCase(order.id) },
                            onOpenCase = { onOpenCase(order.id) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Renders one tappable order summary; a tap anywhere outside the buttons opens the case.
 */
@Composable
private fun OrderRow(order: CaseOrder, ownerLabel: String?, attachmentCount: Int, isStaffOrAdmin: Boolean, todayStr: String, onStatusChange: (String) -> Unit, onCancel: () -> Unit, onOpenCase: () -> Unit) {
    // Dialog visibility is local to this row and survives recomposition through remember.
    var showConfirm by remember { mutableStateOf(false) }
    if (showConfirm) {
        // The dialog is declared before the row but shows as a separate window, so its position
        // here does not affect the layout.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = { TextButton(onClick = { showConfirm = false; onCancel() }) { Text("Yes, Cancel", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("No") } },
            title = { Text("Cancel Order?") },
            text = { Text("Are you sure you want to cancel this order?") }
        )
    }
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenCase).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row {
            Text(order.caseType, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(" (${order.caseClass})", style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            LateNewBadges(order, todayStr)
        }
        order.orderNumber?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        order.originalOrderNumber?.let { Text("Original #$it", style = MaterialTheme.typography.labelSmall) }
        if (!order.patientRef.isNullOrEmpty()) Text("Patient: ${order.patientRef}", style = MaterialTheme.typography.bodySmall)
        Text("Submitted by: $ownerLabel", style = MaterialTheme.typography.bodySmall)
        formattedDueDate(order.dueDate)?.let { Text("Due: $it", style = MaterialTheme.typography.labelSmall) }
        // Only this exact impression type string gets a label; any other value shows nothing.
        if (order.impressionType == "Physical Impression") Text("Physical Impression", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
        if (order.rush) Text("Rush", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        if (order.retentionRequested) Text("Retained", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        Text(formattedCreatedAt(order.createdAt), style = MaterialTheme.typography.labelSmall)
        // One attachment reads "1 file", three read "3 files"; with zero the legacy fileName is
        // shown instead, if present.
        if (attachmentCount > 0) Text("$attachmentCount file${if (attachmentCount > 1) "s" else ""}", style = MaterialTheme.typography.labelSmall)
        else order.fileName?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        // Both branches show the text from statusLabel, which also uses deliveredBy, so the shown
        // text can differ from the raw status.
        if (isStaffOrAdmin) StatusDropdown(statusLabel(order.status, order.deliveredBy), onStatusChange) else StatusBadge(statusLabel(order.status, order.deliveredBy))
        // The check uses the raw status, not the label; for example, a non-staff user sees the
        // button on a "Pending" order but not on a "Shipped" one.
        if (!isStaffOrAdmin && order.status != "Cancelled" && order.status != "Shipped" && order.status != "Delivered")
            OutlinedButton(onClick = { showConfirm = true }, modifier = Modifier.padding(top = 6.dp)) { Text("Cancel Order") }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Read-only pill for users who cannot change status.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
        Text(status, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

@Composable
private fun StatusDropdown(current: String, onSelect: (String) -> Unit) {
    // Options are shown as their own strings, and the chosen string goes unchanged to onSelect and
    // on to updateStatus; the trailing block draws the anchor, and its lambda argument is wired to
    // the label's click.
    DropdownSelector(options = caseStatusOptions, label = { it }, onSelected = onSelect) {
        Row(modifier = Modifier.clickable(onClick = it)) {
            // The label shows the current status text, which need not match any entry in
            // caseStatusOptions.
            Text(current, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        }
    }
}

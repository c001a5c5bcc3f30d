/*
 * Form for creating a new case. Every field value lives in NewCaseViewModel and is read directly,
 * while changes go back through view model update functions or the NewCase* callback objects built
 * from it. Picked files pass through addDocuments or addPhotos into the view model's file list.
 * Submit calls the view model with a callback that raises the "Case Submitted" dialog, and only
 * that dialog's OK or dismissal calls onCaseCreated to leave the form. Staff also get a client
 * picker with inline client creation.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.data.model.CaseType
import com.gallazo.snapdragonlab.data.model.Client
import com.gallazo.snapdragonlab.data.model.formattedDueDate
import com.gallazo.snapdragonlab.ui.components.DropdownSelector
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * The chosen string itself is stored in the view model and compared, so "Removable" must stay
 * spelled as it is to keep the arch picker showing.
 */
private val caseClasses = listOf("Fixed", "Removable")
private val impressionTypes = listOf("Digital Scan", "Physical Impression")
private val arches = listOf("Upper", "Lower", "Both")

/**
 * The date picker state and the submitted dialog are local UI state, while everything that is
 * submitted is held by the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewCaseScreen(onBack: () -> Unit, onCaseCreated: () -> Unit, viewModel: NewCaseViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected from session state, so the client section appears or vanishes as soon as the
    // session's role changes.
    val isStaff = SessionRepository.state.collectAsState().value.isStaffOrAdmin
    var showDatePicker by remember { mutableStateOf(false) }
    var showSubmitted by remember { mutableStateOf(false) }

    // Documents are picked with OpenMultipleDocuments and photos with GetMultipleContents. Both
    // hand the URIs and context to a suspend helper run in the composition's coroutine scope.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { addDocuments(uris, context, viewModel) }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { addPhotos(uris, context, viewModel) }
    }

    if (showDatePicker) {
        // This state is created only while the dialog is open, so each opening starts from the
        // view model's current due date.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = viewModel.dueDateMillis)
        // OK passes selectedDateMillis as it stands, which is null when no day was picked.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            // The picker gives UTC midnight of the picked day, which is how submit reads it.
            confirmButton = { TextButton(onClick = { viewModel.updateDueDateMillis(pickerState.selectedDateMillis); showDatePicker = false }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } },
        ) { DatePicker(state = pickerState) }
    }

    // Shown once submit has created the case (uploads done); OK leaves the form.
    if (showSubmitted) {
        // Tapping outside also counts as done: it closes the dialog and leaves the form just like
        // OK does.
        AlertDialog(
            onDismissRequest = { showSubmitted = false; onCaseCreated() },
            confirmButton = { TextButton(onClick = { showSubmitted = false; onCaseCreated() }) { Text("OK") } },
            title = { Text("Case Submitted") },
            text = {
                Column {
                    Text(viewModel.confirmedOrderNumber?.let { "Order #$it submitted." } ?: "Order submitted.")
                    val failed = viewModel.uploadFailureCount
                    // Pluralises the count, so 1 gives "1 file failed to upload." and 3 gives "3
                    // files failed to upload."; nothing shows at 0.
                    if (failed > 0) Text("$failed file${if (failed > 1) "s" else ""} failed to upload.", color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New Case") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every CaseType entry is offered, labelled by its label text.
            DropdownSelector(options = CaseType.entries, label = { it.label }, onSelected = NewCaseCaseTypeFunction(viewModel)) { open ->
                OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth()) { Text("Case Type: ${viewModel.caseType.label}") }
            }

            Text("Case Class", style = MaterialTheme.typography.labelLarge)
            Choices(caseClasses, viewModel.caseClass, viewModel::updateCaseClass)

            Text("Impression Type", style = MaterialTheme.typography.labelLarge)
            Choices(impressionTypes, viewModel.impressionType, viewModel::updateImpressionType)

            OutlinedTextField(
                value = viewModel.patientRef,
                onValueChange = NewCasePatientRefFunction(viewModel),
                label = { Text("Patient Reference") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // The arch picker fills the tooth chart for removable work; teeth can still be toggled.
            if (viewModel.caseClass == "Removable") {
                Text("Arch", style = MaterialTheme.typography.labelLarge)
                Choices(arches, viewModel.selectedArch, viewModel::selectArch)
            }
            Text("Teeth", style = MaterialTheme.typography.labelLarge)
            ToothChartView(selectedTeeth = viewModel.selectedTeeth, onToggle = NewCaseToothFunction(viewModel))

            SwitchRow("Set a Due Date", viewModel.wantsDueDate, NewCaseWantsDueDateFunction(viewModel))
            if (viewModel.wantsDueDate) {
                // The millis are read as a UTC date to match the picker's UTC midnight. Reading
                // them in a zone behind UTC would land on the previous day. The ISO date string
                // then goes to formattedDueDate, which may return null, leaving "Pick Due Date"
                // showing.
                val picked = viewModel.dueDateMillis?.let { formattedDueDate(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                OutlinedButton(onClick = { showDatePicker = true }) { Text(picked?.let { "Due: $it" } ?: "Pick Due Date") }
            }

            OutlinedTextField(
                value = viewModel.notes,
                onValueChange = NewCaseNotesFunction(viewModel),
                label = { Text("Notes") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            SwitchRow("Rush", viewModel.rush, NewCaseRushFunction(viewModel))
            SwitchRow("Retention Requested", viewModel.retentionRequested, NewCaseRetentionFunction(viewModel))

            // Staff place cases on behalf of a client practice.
            if (isStaff) {
                Text("Client", style = MaterialTheme.typography.labelLarge)
                val selectClient = NewCaseSelectedClientFunction(viewModel)
                val selectedName = viewModel.clients.firstOrNull { it.id == viewModel.selectedClientId }?.name
                // The leading null entry is "None", which clears the selected client. A selected
                // id missing from the client list also reads as "None".
                DropdownSelector(options = listOf<Client?>(null) + viewModel.clients, label = { it?.name ?: "None" }, onSelected = { selectClient(it?.id) }) { open ->
                    OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth()) { Text("Client: ${selectedName ?: "None"}") }
                }
                // Adding a client is a three-step flow held in the view model: start, type the
                // name, then create or cancel.
                if (viewModel.isAddingClient) {
                    OutlinedTextField(
                        value = viewModel.newClientName,
                        onValueChange = NewCaseNewClientNameFunction(viewModel),
                        label = { Text("New client name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = NewCaseCreateClientAction(viewModel)) { Text("Create") }
                        OutlinedButton(onClick = NewCaseCancelClientAction(viewModel)) { Text("Cancel") }
                    }
                } else {
                    TextButton(onClick = NewCaseStartClientAction(viewModel)) { Text("+ New client") }
                }
            }

            Text("Files", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { documentPicker.launch(arrayOf("*/*")) }) { Text("Add Documents") }
                OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("Add Photos") }
            }
            viewModel.files.forEach { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Removal is by file name, which is how each row identifies its file to the
                    // view model.
                    IconButton(onClick = { viewModel.removeFile(file.name) }) { Icon(Icons.Default.Close, contentDescription = "Remove ${file.name}") }
                }
            }

            viewModel.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // Disabled while a submit is running, which blocks double submits; a small spinner is
            // then shown before the label.
            Button(
                onClick = { viewModel.submit(onSubmitted = { showSubmitted = true }) },
                enabled = !viewModel.isSubmitting,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (viewModel.isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("Submit Case")
            }
        }
    }
}

/** One segmented choice among [options]; nothing is selected while [selected] is empty. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Choices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // itemShape uses the index and count so only the outer ends of the row are rounded.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, option ->
            SegmentedButton(
                selected = selected == option,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index = i, count = options.size),
            ) { Text(option) }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, label included.
    Row(modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // A null handler leaves the Switch display-only, so a tap is handled once, by the row's
        // toggleable.
        Switch(checked = checked, onCheckedChange = null)
    }
}

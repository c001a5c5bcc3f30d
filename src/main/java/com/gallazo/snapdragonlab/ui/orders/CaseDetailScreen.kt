/*
 * Shows one case order and lets the viewer act on it, with staff or admins seeing edit controls,
 * try-ins and internal notes, and clients seeing only their own actions. The case data, lists,
 * error texts and busy flags all come from CaseDetailViewModel. This screen holds only UI state:
 * which dialog is open, whether the camera or the image viewer is up, and the photos chosen for a
 * rejection. Rendering follows a fixed order: the camera, then the full-screen viewer, each of
 * which returns early and takes over the screen. After those come any open confirm dialogs, then
 * the scaffold with a single lazy list. A confirmed dialog clears its own flag before it calls the
 * matching view model action.
 */
package com.gallazo.snapdragonlab.ui.orders

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.Client
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.data.model.formattedCreatedAt
import com.gallazo.snapdragonlab.data.model.formattedDueDate
import com.gallazo.snapdragonlab.data.model.impressionLockStatuses
import com.gallazo.snapdragonlab.data.model.statusLabel
import com.gallazo.snapdragonlab.data.model.statusOptionsForCaseClass
import com.gallazo.snapdragonlab.ui.camera.TakePhotoScreen
import com.gallazo.snapdragonlab.ui.components.DropdownSelector
import kotlinx.coroutines.launch

/**
 * One case: its details and files, the staff controls or the client's actions, try-ins and notes
 * for staff, and the status history. The case id comes from the route through the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaseDetailScreen(
    onBack: () -> Unit,
    viewModel: CaseDetailViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Read again on every recomposition; it picks between StaffControls and ClientActions and
    // decides whether the try-in and notes items are added at all.
    val isStaff = viewModel.isStaffOrAdmin()
    // Maps a profile id to a display name; the status history and the notes authors both look
    // names up here, and an id missing from the map just shows no name.
    val profileNames by SessionRepository.staffRepository.profileNameById.collectAsState()

    // Kept as a plain MutableState, not a delegate, because the holder itself is passed to
    // loadViewerUrl to be filled. Any non-null value swaps the whole screen for the image viewer.
    val viewerUrl = remember { mutableStateOf<String?>(null) }
    var showCamera by remember { mutableStateOf(false) }
    // Name and bytes for each photo picked for a rejection; the reject dialog's confirm hands this
    // list, as it stands, to rejectImpression.
    val pendingRejectPhotos = remember { mutableStateOf<List<Pair<String, ByteArray>>>(emptyList()) }
    val showRejectConfirm = remember { mutableStateOf(false) }
    var showCancelConfirm by remember { mutableStateOf(false) }
    var showFitmentConfirm by remember { mutableStateOf(false) }
    var showNewImpressionConfirm by remember { mutableStateOf(false) }

    // GetMultipleContents gives an empty list when the picker is dismissed. showRejectConfirm is
    // never set true anywhere else in this screen, so the reject dialog appears only when
    // addRejectPhotos raises it.
    val rejectPhotoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        scope.launch { addRejectPhotos(uris, context, pendingRejectPhotos, showRejectConfirm) }
    }

    // Every remember call sits above this return, so the list scroll position and the dialog flags
    // survive while the camera is up. State remembered inside the list, such as typed Pan ID or
    // try-in notes, is dropped because those composables leave the composition.
    if (showCamera) {
        // The photo is uploaded to this case; the camera closes once it is handed over.
        TakePhotoScreen(
            onPhotoTaken = { name, bytes -> viewModel.takePhoto(name, bytes); showCamera = false },
            onDismiss = { showCamera = false }
        )
        // The camera is checked first, so if a viewer URL were also set, the viewer would show
        // only once the camera closes.
        return
    }

    // The image is scaled to fit within a black full-screen box, and the close button simply
    // clears the URL to return to the case.
    viewerUrl.value?.let { url ->
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = url,
                contentDescription = "Attachment",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            IconButton(
                onClick = { viewerUrl.value = null },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                content = CaseDetailSlots.closeViewerIcon
            )
        }
        return
    }

    // The dialogs are composed before the scaffold but still draw above it, since an AlertDialog
    // opens in its own window. Each dismissal, whether by tap-outside or by button, only clears
    // the flag.
    if (showCancelConfirm) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm = false },
            confirmButton = { TextButton(onClick = { showCancelConfirm = false; viewModel.cancelCase() }, content = CaseDetailSlots.confirmCancelCaseLabel) },
            dismissButton = { TextButton(onClick = { showCancelConfirm = false }, content = CaseDetailSlots.keepCaseLabel) },
            title = CaseDetailSlots.cancelCaseTitle,
            text = CaseDetailSlots.cancelCaseText
        )
    }
    // Confirming passes the photos held at that moment; closing the dialog leaves
    // pendingRejectPhotos as it was.
    if (showRejectConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRejectConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showRejectConfirm.value = false
                    viewModel.rejectImpression(pendingRejectPhotos.value)
                }, content = CaseDetailSlots.rejectImpressionLabel)
            },
            dismissButton = { TextButton(onClick = { showRejectConfirm.value = false }, content = CaseDetailSlots.cancelRejectLabel) },
            title = CaseDetailSlots.rejectImpressionTitle
        )
    }
    if (showFitmentConfirm) {
        AlertDialog(
            onDismissRequest = { showFitmentConfirm = false },
            confirmButton = { TextButton(onClick = { showFitmentConfirm = false; viewModel.acceptFitmentResponsibility() }, content = CaseDetailSlots.acceptFitmentLabel) },
            dismissButton = { TextButton(onClick = { showFitmentConfirm = false }, content = CaseDetailSlots.cancelFitmentLabel) },
            title = CaseDetailSlots.fitmentTitle,
            text = CaseDetailSlots.fitmentText
        )
    }
    if (showNewImpressionConfirm) {
        AlertDialog(
            onDismissRequest = { showNewImpressionConfirm = false },
            confirmButton = { TextButton(onClick = { showNewImpressionConfirm = false; viewModel.requestNewImpression() }, content = CaseDetailSlots.sendNewImpressionLabel) },
            dismissButton = { TextButton(onClick = { showNewImpressionConfirm = false }, content = CaseDetailSlots.cancelNewImpressionLabel) },
            title = CaseDetailSlots.newImpressionTitle,
            text = CaseDetailSlots.newImpressionText
        )
    }

    // While the case is null, the title falls back to "Case" and the body shows a spinner during
    // loading, or "Case not found." once loading has ended.
    val order = viewModel.caseOrder
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(order?.orderNumber?.let { "Case $it" } ?: "Case") },
                navigationIcon = { IconButton(onClick = onBack, content = CaseDetailSlots.backIcon) }
            )
        }
    ) { padding ->
        if (order == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (viewModel.isLoadingCase) CircularProgressIndicator() else Text("Case not found.")
            }
            // Ends only the content lambda, so the top bar with its back button stays usable on
            // the empty state.
            return@Scaffold
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)
        ) {
            // Clients get the assigned staff name in the details, while staff get null here
            // because they see and change the assignee in StaffControls.
            item { CaseDetails(order, if (isStaff) null else viewModel.assignedStaffName, viewModel.clients) }
            item(content = CaseDetailSlots.detailsDivider)

            item { Text("Attachments", style = MaterialTheme.typography.titleMedium) }
            // The case's own file from the order form, opened through its storage path.
            order.filePath?.let { path ->
                item {
                    // With no stored file name, the tail of the path is shown; for example, a path
                    // ending "/42/scan.stl" displays as "scan.stl".
                    Text(
                        order.fileName ?: path.substringAfterLast('/'),
                        modifier = Modifier.fillMaxWidth()
                            .clickable { scope.launch { openSignedPath(viewModel, path, context) } }
                            .padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // Tapping a row opens the attachment through openAttachment, while the View button
            // fetches a URL into viewerUrl so the image shows in the in-app viewer instead.
            items(viewModel.attachments) { attachment ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { scope.launch { openAttachment(viewModel, attachment, context) } }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(attachment.fileName, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = { scope.launch { loadViewerUrl(viewModel, attachment, viewerUrl) } }) { Text("View") }
                }
            }
            // The empty text appears only when there is neither an order-form file nor any
            // uploaded attachment.
            if (order.filePath == null && viewModel.attachments.isEmpty()) {
                item { Text("No attachments.", style = MaterialTheme.typography.bodySmall) }
            }
            item(content = CaseDetailSlots.attachmentsDivider)

            item {
                // Staff dialogs are not routed through here: the camera and photo picker are
                // triggered directly. Every client action first raises its confirm dialog above.
                if (isStaff) {
                    StaffControls(
                        order = order,
                        viewModel = viewModel,
                        onTakePhoto = { showCamera = true },
                        onRejectImpression = { rejectPhotoPicker.launch("image/*") }
                    )
                } else {
                    ClientActions(
                        order = order,
                        viewModel = viewModel,
                        onCancel = { showCancelConfirm = true },
                        onAcceptFitment = { showFitmentConfirm = true },
                        onNewImpression = { showNewImpressionConfirm = true }
                    )
                }
            }

            // Try-ins and internal notes are never added for clients, so their view model lists
            // are not shown outside staff mode.
            if (isStaff) {
                item(content = CaseDetailSlots.tryInDivider)
                item { TryInSection(viewModel) }
                item { NotesSection(viewModel, profileNames) }
            }
            item(content = CaseDetailSlots.historyDivider)

            item { Text("Status History", style = MaterialTheme.typography.titleMedium) }
            // The spinner stands in for the whole history list until loading ends; an empty
            // history then shows no rows at all.
            if (viewModel.isLoadingHistory) {
                item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
            } else {
                items(viewModel.statusHistory) { row ->
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        Text(row.status, style = MaterialTheme.typography.bodyMedium)
                        // A row with no changedBy, or with an id missing from profileNames, shows
                        // just the time; otherwise " · " and the name are appended.
                        val who = row.changedBy?.let { profileNames[it] }
                        Text(
                            formattedCreatedAt(row.changedAt) + (who?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Read-only summary of the order; each optional field adds a line only when it has a value, so
 * absent data leaves no empty label.
 */
@Composable
private fun CaseDetails(order: CaseOrder, assignedStaffName: String?, clients: List<Client>) {
    Column(modifier = Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        order.orderNumber?.let { Text("Order #$it", style = MaterialTheme.typography.titleLarge) }
        order.originalOrderNumber?.let { Text("Original #$it", style = MaterialTheme.typography.labelSmall) }
        Text("${order.caseType} (${order.caseClass})", style = MaterialTheme.typography.bodyLarge)
        // statusLabel also gets deliveredBy, so the shown label can differ from the raw status
        // string.
        Text("Status: ${statusLabel(order.status, order.deliveredBy)}")
        if (!order.patientRef.isNullOrEmpty()) Text("Patient: ${order.patientRef}")
        // A linked client's name from the loaded list, else the free-text practice.
        val practice = clients.firstOrNull { it.id == order.clientId }?.name ?: order.practiceName
        if (!practice.isNullOrEmpty()) Text("Practice: $practice")
        // formattedDueDate can give null, in which case no due line is drawn.
        formattedDueDate(order.dueDate)?.let { Text("Due: $it") }
        Text("Impression: ${order.impressionType}")
        if (!order.toothNumbers.isNullOrEmpty()) Text("Teeth: ${order.toothNumbers.joinToString(", ")}")
        if (order.rush) Text("Rush", color = MaterialTheme.colorScheme.error)
        if (order.retentionRequested) Text("Retention requested")
        order.panId?.let { Text("Pan ID: $it") }
        if (order.archived) Text("Archived", style = MaterialTheme.typography.labelSmall)
        if (!order.notes.isNullOrEmpty()) Text("Notes: ${order.notes}")
        // Staff see and change the assignee in their controls.
        assignedStaffName?.let { Text("Assigned to: $it") }
        Text("Created ${formattedCreatedAt(order.createdAt)}", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Staff editing panel. Each control calls one view model update and is disabled by its own busy
 * flag while that update runs, so one pending change does not block the others.
 */
@Composable
private fun StaffControls(
    order: CaseOrder,
    viewModel: CaseDetailViewModel,
    onTakePhoto: () -> Unit,
    onRejectImpression: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // While the impression is rejected or awaited the status can't be picked by hand.
        val locked = order.status in impressionLockStatuses
        // The status labels offered depend on the case class, and the chosen label string itself
        // is sent to updateStatus.
        DropdownSelector(
            options = statusOptionsForCaseClass(order.caseClass),
            label = { it },
            onSelected = { viewModel.updateStatus(it) }
        ) { open ->
            OutlinedButton(onClick = open, enabled = !locked && !viewModel.isUpdatingStatus) {
                Text(statusLabel(order.status, order.deliveredBy))
            }
        }

        // An assignedTo id that is not in assignableStaff finds no match and reads as "Unassigned"
        // on the button.
        val assignee = viewModel.assignableStaff.firstOrNull { it.id == order.assignedTo }
        // The leading null entry is how staff clear the assignee, and it reaches updateAssignedTo
        // as a null id. Profiles without a name are listed by email.
        DropdownSelector(
            options = listOf<StaffProfile?>(null) + viewModel.assignableStaff,
            label = { it?.let { p -> p.name ?: p.email } ?: "Unassigned" },
            onSelected = { viewModel.updateAssignedTo(it?.id) }
        ) { open ->
            OutlinedButton(onClick = open, enabled = !viewModel.isUpdatingAssignment) {
                Text("Assigned to: ${assignee?.let { it.name ?: it.email } ?: "Unassigned"}")
            }
        }

        // Keyed on the saved panId, so typed text persists across recompositions but resets to the
        // stored value whenever panId changes. A null panId starts the field empty.
        var panText by remember(order.panId) { mutableStateOf(order.panId ?: "") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = panText,
                onValueChange = { panText = it },
                label = CaseDetailSlots.panIdLabel,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // The field text is sent exactly as typed, and nothing is saved until Save is pressed.
            Button(
                onClick = { viewModel.updatePanId(panText) },
                enabled = !viewModel.isUpdatingPanId,
                modifier = Modifier.padding(start = 8.dp),
                content = CaseDetailSlots.savePanIdLabel
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Archived", modifier = Modifier.weight(1f))
            // The new checked value is ignored and toggleArchived is called instead, so the switch
            // keeps showing the saved archived state until the order itself changes.
            Switch(
                checked = order.archived,
                onCheckedChange = { viewModel.toggleArchived() },
                enabled = !viewModel.isUpdatingArchived
            )
        }

        // Same lookup as in CaseDetails; the null entry in the options below unlinks the client.
        val client = viewModel.clients.firstOrNull { it.id == order.clientId }
        DropdownSelector(
            options = listOf<Client?>(null) + viewModel.clients,
            label = { it?.name ?: "No client" },
            onSelected = { viewModel.updateClientId(it?.id) }
        ) { open ->
            OutlinedButton(onClick = open, enabled = !viewModel.isUpdatingClient) {
                Text("Client: ${client?.name ?: "No client"}")
            }
        }
        // The inline add-client flow keeps its text and open state in the view model: start, type
        // the name, then create or cancel.
        if (viewModel.isAddingClient) {
            OutlinedTextField(
                value = viewModel.newClientName,
                onValueChange = { viewModel.updateNewClientName(it) },
                label = CaseDetailSlots.newClientNameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row {
                Button(onClick = { viewModel.createClient() }, content = CaseDetailSlots.createClientLabel)
                TextButton(onClick = { viewModel.cancelAddingClient() }, content = CaseDetailSlots.cancelNewClientLabel)
            }
        } else {
            TextButton(onClick = { viewModel.startAddingClient() }, content = CaseDetailSlots.addNewClientLabel)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onTakePhoto, enabled = !viewModel.isUploadingPhoto) { Text("Take Photo") }
            // Hidden while the status is locked, since a rejection is then already in progress or
            // awaited.
            if (!locked) {
                OutlinedButton(onClick = onRejectImpression, enabled = !viewModel.isRejectingImpression, content = CaseDetailSlots.rejectImpressionLabel)
            }
        }
        // Upload progress, photo errors and other action errors are all shown beneath the buttons
        // rather than in dialogs.
        if (viewModel.isUploadingPhoto) Text("Uploading photo…", style = MaterialTheme.typography.bodySmall)
        viewModel.photoUploadError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        viewModel.actionError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Client side of the case; each button only raises a confirm dialog through its callback, and the
 * view model acts only after that dialog is confirmed.
 */
@Composable
private fun ClientActions(
    order: CaseOrder,
    viewModel: CaseDetailViewModel,
    onCancel: () -> Unit,
    onAcceptFitment: () -> Unit,
    onNewImpression: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both ways out of a rejected impression are offered only while the status is exactly this
        // string.
        if (order.status == "Impression Rejected") {
            Button(onClick = onAcceptFitment, enabled = !viewModel.isAcceptingFitment) { Text("Accept Fitment Responsibility") }
            Button(onClick = onNewImpression, enabled = !viewModel.isRequestingNewImpression, content = CaseDetailSlots.sendNewImpressionLabel)
        }
        // Same rule as the orders list: no cancelling once cancelled, shipped or delivered.
        if (order.status != "Cancelled" && order.status != "Shipped" && order.status != "Delivered") {
            OutlinedButton(onClick = onCancel, enabled = !viewModel.isCancelling, content = CaseDetailSlots.cancelCaseLabel)
        }
    }
}

/**
 * Lists every try-in, then offers either booking the open one back or sending a new one, depending
 * on whether any try-in still lacks a return time.
 */
@Composable
private fun TryInSection(viewModel: CaseDetailViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Try-Ins", style = MaterialTheme.typography.titleMedium)
        viewModel.tryIns.forEach { tryIn ->
            Column {
                // For example, attempt 2 reads "Try-in 2: sent <time>" and gains " by <name>" only
                // when a sender name is present.
                Text("Try-in ${tryIn.attempt}: sent ${formattedCreatedAt(tryIn.sentAt)}" + (tryIn.sentByName?.let { " by $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
                // The return line shows only once returnedAt is set, with the outcome after a dash
                // and the receiver in parentheses when each is present.
                tryIn.returnedAt?.let { returned ->
                    Text("Back ${formattedCreatedAt(returned)}" + (tryIn.outcome?.let { " — $it" } ?: "") + (tryIn.receivedByName?.let { " ($it)" } ?: ""), style = MaterialTheme.typography.bodySmall)
                }
                tryIn.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // A try-in without a return time is still with the doctor.
        if (viewModel.tryIns.any { it.returnedAt == null }) {
            // Remembered inside this branch, so the typed text is lost once no try-in is open and
            // the branch leaves the composition.
            var doctorNotes by remember { mutableStateOf("") }
            OutlinedTextField(
                value = doctorNotes,
                onValueChange = { doctorNotes = it },
                label = CaseDetailSlots.tryInNotesLabel,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both outcomes send trimmed notes, with blank text becoming null, and then clear
                // the field straight away without waiting for the result.
                OutlinedButton(
                    onClick = { viewModel.bookTryInBack("needs_adjustment", doctorNotes.trim().ifEmpty { null }); doctorNotes = "" },
                    enabled = !viewModel.isWorkingTryIn,
                    content = CaseDetailSlots.tryInNeedsAdjustingLabel
                )
                Button(
                    onClick = { viewModel.bookTryInBack("approved", doctorNotes.trim().ifEmpty { null }); doctorNotes = "" },
                    enabled = !viewModel.isWorkingTryIn,
                    content = CaseDetailSlots.tryInApprovedLabel
                )
            }
        } else {
            // Reached when the list is empty or every try-in has returned, and no notes are
            // passed.
            Button(onClick = { viewModel.sendToTryIn(null) }, enabled = !viewModel.isWorkingTryIn, content = CaseDetailSlots.sendForTryInLabel)
        }
    }
}

/**
 * Internal notes for staff, with the draft note text held in the view model so it is kept across
 * recompositions.
 */
@Composable
private fun NotesSection(viewModel: CaseDetailViewModel, profileNames: Map<String, String>) {
    Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Internal Notes", style = MaterialTheme.typography.titleMedium)
        // The spinner sits above any notes already loaded rather than replacing them.
        if (viewModel.isLoadingNotes) CircularProgressIndicator(modifier = Modifier.padding(8.dp))
        viewModel.notes.forEach { note ->
            Column {
                Text(note.body, style = MaterialTheme.typography.bodyMedium)
                Text(
                    formattedCreatedAt(note.createdAt) + (profileNames[note.authorId]?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = viewModel.newNoteText,
                onValueChange = { viewModel.updateNewNoteText(it) },
                placeholder = CaseDetailSlots.notePlaceholder,
                modifier = Modifier.weight(1f)
            )
            // Only disabled while a note is being submitted; an empty draft can still be sent to
            // addNote.
            Button(
                onClick = { viewModel.addNote() },
                enabled = !viewModel.isSubmittingNote,
                modifier = Modifier.padding(start = 8.dp),
                content = CaseDetailSlots.addNoteLabel
            )
        }
    }
}

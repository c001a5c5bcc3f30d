/*
 * Holds the Compose state for one case's detail screen, keyed by the "caseId" saved-state
 * argument. On creation it loads the case and its status history. For non-staff sessions it then
 * loads only the assignee's name; for staff or admin sessions it loads assignable staff, notes,
 * clients and try-ins. Each action sets its own busy flag, calls the cases repository, reloads the
 * case (and the history where the status can change) and clears the flag in finally, so most
 * failures just leave the old data showing. Pan ID saves, client creation and impression rejection
 * run through same-package extensions that report failures in actionError.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.data.model.CaseAttachment
import com.gallazo.snapdragonlab.data.model.CaseNote
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.CaseStatusHistoryRow
import com.gallazo.snapdragonlab.data.model.CaseTryIn
import com.gallazo.snapdragonlab.data.model.Client
import com.gallazo.snapdragonlab.data.model.NewCaseNote
import com.gallazo.snapdragonlab.data.model.StaffProfile
// The member updatePanId shadows the extension of the same signature; this name reaches it.
import com.gallazo.snapdragonlab.ui.orders.updatePanId as trimmedUpdatePanId
import kotlinx.coroutines.launch

/** Statement accepting responsibility for the fitment after a defective impression. */
const val fitmentAckStatement =
    "I acknowledge this impression was flagged as defective and accept responsibility " +
    "for the fitment of the final restoration."

class CaseDetailViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * checkNotNull throws at construction when the saved state has no "caseId", so every method
     * can use it without a null check.
     */
    internal val caseId: String =
        checkNotNull(savedStateHandle["caseId"])

    /**
     * Stays null until a load succeeds; actions that read it (toggleArchived, rejectImpression) do
     * nothing while it is null.
     */
    var caseOrder by mutableStateOf<CaseOrder?>(null)
        private set

    /**
     * Starts true so the first frame shows loading before the init coroutine reaches loadCase.
     */
    var isLoadingCase by mutableStateOf(true)
        private set

    var isUpdatingStatus by mutableStateOf(false)
        private set

    var isUpdatingAssignment by mutableStateOf(false)
        private set

    var isUpdatingPanId by mutableStateOf(false)
        /**
         * Settable within the module so the pan ID extension can clear it in its own finally.
         */
        internal set

    var isUpdatingArchived by mutableStateOf(false)
        private set

    var isCancelling by mutableStateOf(false)
        private set

    var isUpdatingClient by mutableStateOf(false)
        private set

    var attachments by mutableStateOf<List<CaseAttachment>>(emptyList())
        private set

    var isUploadingPhoto by mutableStateOf(false)
        private set

    var photoUploadError by mutableStateOf<String?>(null)
        private set

    /** Why the last pan ID save, new client or impression rejection failed; null once one works. */
    var actionError by mutableStateOf<String?>(null)
        internal set

    var isRejectingImpression by mutableStateOf(false)
        internal set

    var isAcceptingFitment by mutableStateOf(false)
        private set

    var isRequestingNewImpression by mutableStateOf(false)
        private set

    var clients by mutableStateOf<List<Client>>(emptyList())
        private set

    var isAddingClient by mutableStateOf(false)
        internal set

    var newClientName by mutableStateOf("")
        internal set

    var assignableStaff by mutableStateOf<List<StaffProfile>>(emptyList())
        private set

    /**
     * Only filled for non-staff sessions; it stays "Unassigned" when the case has no assignee or
     * the assignee's profile isn't found.
     */
    var assignedStaffName by mutableStateOf("Unassigned")
        private set

    var statusHistory by mutableStateOf<List<CaseStatusHistoryRow>>(emptyList())
        private set

    var isLoadingHistory by mutableStateOf(true)
        private set

    var notes by mutableStateOf<List<CaseNote>>(emptyList())
        private set

    var isLoadingNotes by mutableStateOf(true)
        private set

    var newNoteText by mutableStateOf("")
        private set

    var isSubmittingNote by mutableStateOf(false)
        private set

    init {
        // The loads run one after another in a single coroutine, and loadCase must finish first
        // because loadAssignedStaffName reads caseOrder.assignedTo.
        viewModelScope.launch {
            loadCase()
            loadStatusHistory()
            // Non-staff users only need the assignee's name; the rest is staff-only
            if (!isStaffOrAdmin()) {
                loadAssignedStaffName()
                return@launch
            }
            loadAssignableStaff()
            loadNotes()
            loadClients()
            loadTryIns()
        }
    }

    /**
     * Filled only for staff sessions and refreshed after each try-in send or return.
     */
    var tryIns by mutableStateOf<List<CaseTryIn>>(emptyList())
        private set

    /**
     * Shared by sendToTryIn and bookTryInBack, so either one running disables both.
     */
    var isWorkingTryIn by mutableStateOf(false)
        private set

    /**
     * Reads the current session snapshot on each call rather than observing it, so a later role
     * change doesn't rerun the init loads.
     */
    fun isStaffOrAdmin(): Boolean = SessionRepository.state.value.isStaffOrAdmin

    /**
     * On failure the previous client list is kept.
     */
    internal suspend fun loadClients() {
        try {
            clients = SessionRepository.casesRepository.fetchClients()
        } catch (_: Exception) {
            // ignore
        }
    }

    fun updateClientId(clientId: String?) {
        isUpdatingClient = true
        viewModelScope.launch {
            try {
                // The display name comes from the loaded clients; a null clientId, or one not in
                // the list, sends a null name.
                val name = clients.firstOrNull { it.id == clientId }?.name
                SessionRepository.casesRepository.updateClientId(caseId, clientId, name)
                loadCase()
            } catch (_: Exception) {
                // ignore
            } finally {
                isUpdatingClient = false
            }
        }
    }

    fun startAddingClient() { isAddingClient = true }
    fun cancelAddingClient() { isAddingClient = false; newClientName = "" }
    fun updateNewClientName(value: String) { newClientName = value }

    /**
     * A name that is blank after trimming, such as "  ", returns without any request. The call
     * inside resolves to the one-argument extension, not this member.
     */
    fun createClient() {
        val name = newClientName.trim()
        if (name.isEmpty()) return
        viewModelScope.launch {
            try {
                // The extension (CaseDetailViewModelCreateClient.kt) also selects the new client.
                createClient(name)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * Both fetches share one try, so if the case loads but attachments fail, caseOrder is updated
     * while attachments keep the old list.
     */
    internal suspend fun loadCase() {
        isLoadingCase = true
        try {
            caseOrder = SessionRepository.casesRepository.loadCaseById(caseId)
            attachments = SessionRepository.casesRepository.loadAttachments(caseId)
        } catch (_: Exception) {
            // ignore
        } finally {
            isLoadingCase = false
        }
    }

    private suspend fun loadAssignableStaff() {
        try {
            SessionRepository.staffRepository.loadProfileNames()
            // Reads staff.value after loadProfileNames returns and keeps only approved profiles
            // whose role is exactly "Approved Staff" or "Administrator".
            assignableStaff = SessionRepository.staffRepository.staff.value.filter {
                it.approved && (it.role == "Approved Staff" || it.role == "Administrator")
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    private suspend fun loadAssignedStaffName() {
        // No assignee means no request at all and the name stays "Unassigned".
        val assignedTo = caseOrder?.assignedTo ?: return
        try {
            SessionRepository.staffRepository.loadProfileNames()
            // A matching profile with no name falls back to its email; no match gives
            // "Unassigned".
            assignedStaffName = SessionRepository.staffRepository.staff.value
                .firstOrNull { it.id == assignedTo }
                ?.let { it.name ?: it.email }
                ?: "Unassigned"
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Reloads the history as well as the case, as the other status-changing actions do.
     */
    fun updateStatus(newStatus: String) {
        isUpdatingStatus = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.updateStatus(caseId, newStatus)
                loadCase()
                loadStatusHistory()
            } catch (_: Exception) {
                // ignore
            } finally {
                isUpdatingStatus = false
            }
        }
    }

    /**
     * A null staffId is passed through unchanged to the repository.
     */
    fun updateAssignedTo(staffId: String?) {
        isUpdatingAssignment = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.updateAssignedTo(caseId, staffId)
                loadCase()
            } catch (_: Exception) {
                // ignore
            } finally {
                isUpdatingAssignment = false
            }
        }
    }

    /**
     * The flag is raised before launching; the extension clears it too, and this finally clears it
     * again.
     */
    fun updatePanId(panId: String) {
        isUpdatingPanId = true
        viewModelScope.launch {
            try {
                // The extension (CaseDetailViewModelUpdatePanId.kt) trims it; blank clears it.
                trimmedUpdatePanId(panId)
            } catch (_: Exception) {
                // ignore
            } finally {
                isUpdatingPanId = false
            }
        }
    }

    /**
     * The new value is the opposite of the flag in the snapshot taken now, e.g. archived false
     * sends true; with no case loaded nothing happens.
     */
    fun toggleArchived() {
        val current = caseOrder ?: return
        val newValue = !current.archived
        isUpdatingArchived = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.updateArchived(caseId, newValue)
                loadCase()
            } catch (_: Exception) {
                // ignore
            } finally {
                isUpdatingArchived = false
            }
        }
    }

    fun cancelCase() {
        isCancelling = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.cancelCase(caseId)
                loadCase()
                loadStatusHistory()
            } catch (_: Exception) {
                // ignore
            } finally {
                isCancelling = false
            }
        }
    }

    /**
     * Only an Approved session can upload; any other state returns without touching the flags. The
     * error is cleared before each attempt and falls back to "Upload failed" when the exception
     * has no message.
     */
    fun takePhoto(fileName: String, bytes: ByteArray) {
        val session = SessionRepository.state.value
        if (session !is SessionState.Approved) return
        val userId = session.profile.id
        isUploadingPhoto = true
        photoUploadError = null
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.uploadCaseFile(caseId, userId, fileName, bytes)
                loadCase() // reloads attachments too
            } catch (e: Exception) {
                photoUploadError = e.message ?: "Upload failed"
            } finally {
                isUploadingPhoto = false
            }
        }
    }

    /**
     * Needs an Approved session and a loaded case with a submittedBy doctor, otherwise it does
     * nothing. Each pair is a file path and its bytes.
     */
    fun rejectImpression(photos: List<Pair<String, ByteArray>>) {
        val session = SessionRepository.state.value
        if (session !is SessionState.Approved) return
        val userId = session.profile.id
        val doctorId = caseOrder?.submittedBy ?: return
        isRejectingImpression = true
        viewModelScope.launch {
            try {
                // The extension (CaseDetailViewModelRejectImpression.kt) sends the photos to the
                // doctor as messages naming the case, then rejects the impression.
                rejectImpression(photos, userId, doctorId)
            } catch (_: Exception) {
                // ignore
            } finally {
                isRejectingImpression = false
            }
        }
    }

    /**
     * Not suspending: it launches its own coroutine, so callers such as sendToTryIn return, and
     * clear their busy flag, without waiting for the try-in list to refresh.
     */
    fun loadTryIns() {
        viewModelScope.launch {
            try {
                tryIns = SessionRepository.casesRepository.loadTryIns(caseId)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    fun sendToTryIn(notes: String?) {
        isWorkingTryIn = true
        viewModelScope.launch {
            // The case, history and try-ins are reloaded only after the send succeeds; a failure
            // leaves all three as they were.
            try {
                SessionRepository.casesRepository.sendCaseToTryIn(caseId, notes)
                loadCase()
                loadStatusHistory()
                loadTryIns()
            } catch (_: Exception) {
                // ignore
            } finally {
                isWorkingTryIn = false
            }
        }
    }

    /**
     * outcome and notes are passed through unchecked; the three reloads follow only a successful
     * return.
     */
    fun bookTryInBack(outcome: String, notes: String?) {
        isWorkingTryIn = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.returnCaseFromTryIn(caseId, outcome, notes)
                loadCase()
                loadStatusHistory()
                loadTryIns()
            } catch (_: Exception) {
                // ignore
            } finally {
                isWorkingTryIn = false
            }
        }
    }

    fun acceptFitmentResponsibility() {
        isAcceptingFitment = true
        viewModelScope.launch {
            try {
                // The acknowledgement text is fixed (fitmentAckStatement) and sent with the request, so changing it
                // changes what is recorded for every acceptance.
                SessionRepository.casesRepository.acceptFitmentResponsibility(
                    caseId,
                    fitmentAckStatement
                )
                loadCase()
                loadStatusHistory()
            } catch (_: Exception) {
                // ignore
            } finally {
                isAcceptingFitment = false
            }
        }
    }

    /**
     * On success the case and history are reloaded; a failure is ignored.
     */
    fun requestNewImpression() {
        isRequestingNewImpression = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.requestNewImpression(caseId)
                loadCase()
                loadStatusHistory()
            } catch (_: Exception) {
                // ignore
            } finally {
                isRequestingNewImpression = false
            }
        }
    }

    /**
     * Errors keep the previous history; the flag clears either way.
     */
    internal suspend fun loadStatusHistory() {
        isLoadingHistory = true
        try {
            statusHistory = SessionRepository.casesRepository.loadCaseStatusHistory(caseId)
        } catch (_: Exception) {
            // ignore
        } finally {
            isLoadingHistory = false
        }
    }

    /**
     * Called only from the staff path and after a note is added.
     */
    private suspend fun loadNotes() {
        isLoadingNotes = true
        try {
            notes = SessionRepository.casesRepository.loadCaseNotes(caseId)
        } catch (_: Exception) {
            // ignore
        } finally {
            isLoadingNotes = false
        }
    }

    fun updateNewNoteText(value: String) { newNoteText = value }

    /**
     * The draft is trimmed and a blank one is ignored. The field is cleared only after the note is
     * stored, then the list is reloaded.
     */
    fun addNote() {
        val session = SessionRepository.state.value
        if (session !is SessionState.Approved) return
        val userId = session.profile.id
        val body = newNoteText.trim()
        if (body.isEmpty()) return

        isSubmittingNote = true
        viewModelScope.launch {
            try {
                SessionRepository.casesRepository.addCaseNote(
                    NewCaseNote(caseId, userId, body)
                )
                newNoteText = ""
                loadNotes()
            } catch (_: Exception) {
                // ignore — the note text stays in the field
            } finally {
                isSubmittingNote = false
            }
        }
    }

    /**
     * Returns null on any failure, so callers must handle a missing URL; no screen state is
     * changed.
     */
    suspend fun createSignedUrl(path: String): String? =
        try {
            SessionRepository.casesRepository.createSignedUrl(path)
        } catch (_: Exception) {
            null
        }
}

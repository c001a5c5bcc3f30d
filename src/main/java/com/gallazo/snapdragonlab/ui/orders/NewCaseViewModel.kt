/*
 * Holds the new case order form as Compose-observable state and turns it into a NewCaseOrder on
 * submit. Each property can only be changed through its update method. For staff or admin sessions
 * it also loads the client list at construction and can create a client and select it. Submission
 * checks the required fields, sends the order through SessionRepository.casesRepository, then
 * uploads each picked file against the created case, counting failures without stopping.
 * errorMessage, isSubmitting, confirmedOrderNumber and uploadFailureCount report the outcome to
 * the UI.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.data.model.CaseType
import com.gallazo.snapdragonlab.data.model.Client
import com.gallazo.snapdragonlab.data.model.NewCaseOrder
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.launch

class NewCaseViewModel : ViewModel() {

    var caseType by mutableStateOf(CaseType.CrownBridge)
        private set
    var caseClass by mutableStateOf("")
        private set
    var impressionType by mutableStateOf("")
        private set
    var patientRef by mutableStateOf("")
        private set
    var wantsDueDate by mutableStateOf(false)
        private set
    /**
     * Read only while wantsDueDate is true; turning the toggle off keeps the stored millis, so
     * turning it back on restores the earlier date.
     */
    var dueDateMillis by mutableStateOf<Long?>(null)
        private set
    var notes by mutableStateOf("")
        private set
    var rush by mutableStateOf(false)
        private set
    var retentionRequested by mutableStateOf(false)
        private set
    var selectedTeeth by mutableStateOf(emptySet<Int>())
        private set
    var selectedArch by mutableStateOf("")
        private set
    var files by mutableStateOf(emptyList<PickedFile>())
        private set
    var isSubmitting by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        internal set
    var confirmedOrderNumber by mutableStateOf<String?>(null)
        private set
    /**
     * Reset once submitCase succeeds, then raised once per file whose upload throws; the created
     * order stands whatever this count is.
     */
    var uploadFailureCount by mutableStateOf(0)
        private set

    // Staff: client picker
    var clients by mutableStateOf<List<Client>>(emptyList())
        private set
    var selectedClientId by mutableStateOf<String?>(null)
        internal set
    var isAddingClient by mutableStateOf(false)
        internal set
    var newClientName by mutableStateOf("")
        internal set

    /**
     * The role is checked only here, so a session that gains staff rights later does not load
     * clients unless loadClients is called again.
     */
    init {
        if (SessionRepository.state.value.isStaffOrAdmin) {
            loadClients()
        }
    }

    internal fun loadClients() {
        viewModelScope.launch {
            try {
                clients = SessionRepository.casesRepository.fetchClients()
            } catch (e: Exception) {
                // The client list keeps its previous value and the error is shown.
                errorMessage = e.message ?: "Failed to load clients"
            }
        }
    }

    fun updateSelectedClient(id: String?) { selectedClientId = id }
    fun startAddingClient() { isAddingClient = true }
    fun cancelAddingClient() { isAddingClient = false; newClientName = "" }
    fun updateNewClientName(value: String) { newClientName = value }

    fun createClient() {
        val name = newClientName.trim()
        // A blank or whitespace-only name returns without setting any error.
        if (name.isEmpty()) return
        viewModelScope.launch {
            try {
                val client = SessionRepository.casesRepository.createClient(name)
                // loadClients starts its own coroutine and returns at once, so the new id is
                // selected before the refreshed list arrives. If the reload fails, the error is
                // shown but the selection still holds.
                loadClients()
                selectedClientId = client.id
                isAddingClient = false
                newClientName = ""
            } catch (e: Exception) {
                errorMessage = e.message ?: "Failed to create client"
            }
        }
    }

    fun updateCaseType(value: CaseType) { caseType = value }
    fun updateCaseClass(value: String) {
        caseClass = value
        // The arch only applies to the Removable class; switching away clears it but leaves
        // selectedTeeth unchanged.
        if (value != "Removable") selectedArch = ""
    }
    fun updateImpressionType(value: String) { impressionType = value }
    fun updatePatientRef(value: String) { patientRef = value }
    fun updateNotes(value: String) { notes = value }
    fun updateRush(value: Boolean) { rush = value }
    fun updateRetentionRequested(value: Boolean) { retentionRequested = value }
    fun toggleTooth(n: Int) {
        // Sets are immutable, so a new set is assigned each time, which is what triggers
        // recomposition; selectedArch is left as it was.
        selectedTeeth = if (n in selectedTeeth) selectedTeeth - n else selectedTeeth + n
    }
    fun selectArch(arch: String) {
        // Upper maps to 1..16, Lower to 17..32 and Both to 1..32, so "Lower" selects 16 teeth. Any
        // other string returns before either property changes.
        val teeth = when (arch) {
            "Upper" -> 1..16
            "Lower" -> 17..32
            "Both" -> 1..32
            else -> return
        }
        // Replaces any earlier tooth selection instead of merging with it.
        selectedTeeth = teeth.toSet()
        selectedArch = arch
    }
    fun addFile(name: String, bytes: ByteArray) { files = files + PickedFile(name, bytes) }
    /**
     * Removes every file with that name, so duplicates added under one name go together.
     */
    fun removeFile(name: String) { files = files.filterNot { it.name == name } }
    fun updateWantsDueDate(value: Boolean) { wantsDueDate = value }
    fun updateDueDateMillis(millis: Long?) { dueDateMillis = millis }

    fun submit(onSubmitted: () -> Unit) {
        // A session that is not Approved makes submit return silently, with no error and no
        // callback.
        val session = SessionRepository.state.value as? SessionState.Approved ?: return
        val userId = session.profile.id
        // Checks run in order and stop at the first failure, so only one message shows. caseClass
        // and impressionType must be non-empty, and patientRef must be non-blank.
        if (caseClass.isEmpty()) { errorMessage = "Please select a Case Class."; return }
        if (impressionType.isEmpty()) { errorMessage = "Please select an Impression Type."; return }
        if (patientRef.isBlank()) { errorMessage = "Please enter a Patient Reference."; return }
        if (selectedTeeth.isEmpty()) { errorMessage = "Please select at least one tooth."; return }
        viewModelScope.launch {
            isSubmitting = true
            errorMessage = null
            try {
                // The millis are read as a UTC instant and formatted as an ISO date, so 0 becomes
                // "1970-01-01".
                val dueDateString = if (wantsDueDate && dueDateMillis != null) {
                    Instant.ofEpochMilli(dueDateMillis!!)
                        .atZone(ZoneOffset.UTC)
                        .toLocalDate()
                        .toString()
                } else null

                // Empty notes are sent as null and the teeth are sorted, so {14, 3} is sent as [3,
                // 14]. The client id is sent only if the session is still staff or admin at submit
                // time.
                val input = NewCaseOrder(
                    submittedBy = userId,
                    patientRef = patientRef.trim(),
                    caseType = caseType.label,
                    caseClass = caseClass,
                    notes = notes.ifEmpty { null },
                    rush = rush,
                    toothNumbers = selectedTeeth.sorted(),
                    dueDate = dueDateString,
                    impressionType = impressionType,
                    retentionRequested = retentionRequested,
                    clientId = if (SessionRepository.state.value.isStaffOrAdmin) selectedClientId else null
                )
                // If this throws, no files are uploaded, errorMessage is set and onSubmitted is
                // not called.
                val created = SessionRepository.casesRepository.submitCase(input)
                uploadFailureCount = 0
                for (file in files) {
                    try {
                        SessionRepository.casesRepository.uploadCaseFile(created.id, userId, file.name, file.bytes)
                    } catch (e: Exception) {
                        uploadFailureCount++
                    }
                }
                confirmedOrderNumber = created.orderNumber
                // Runs after every upload has been tried, even if some failed, so the caller has
                // to check uploadFailureCount.
                onSubmitted()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Failed to submit case"
            } finally {
                // Runs in finally, so the flag clears after both success and failure.
                isSubmitting = false
            }
        }
    }
}

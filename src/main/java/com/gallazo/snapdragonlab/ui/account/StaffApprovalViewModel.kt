/*
 * Exposes the staff list held by the session's staff repository and starts a load of profile names
 * when the model is created. Each edit method hands a single repository call to saveRow, which
 * runs it in viewModelScope and records the outcome per profile in saveErrors. A success removes
 * that profile's error and a failure stores its message.
 */
package com.gallazo.snapdragonlab.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.StaffProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StaffApprovalViewModel : ViewModel() {
    val staff = SessionRepository.staffRepository.staff

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { SessionRepository.staffRepository.loadProfileNames() }
    }

    fun toggleApproval(person: StaffProfile) {
        // The new value is the opposite of the flag in the passed snapshot, so approved=true sends
        // false even if the stored value has since changed.
        saveRow(person) { SessionRepository.staffRepository.setApproved(person.id, !person.approved) }
    }

    fun updateRole(person: StaffProfile, role: String) {
        saveRow(person) { SessionRepository.staffRepository.setRole(person.id, role) }
    }

    fun updateSpecialty(person: StaffProfile, specialty: String?) {
        saveRow(person) { SessionRepository.staffRepository.setSpecialty(person.id, specialty) }
    }

    fun updateDriver(person: StaffProfile, isDriver: Boolean) {
        saveRow(person) { SessionRepository.staffRepository.setDriver(person.id, isDriver) }
    }

    fun updateHiddenFromMessaging(person: StaffProfile, hidden: Boolean) {
        saveRow(person) { SessionRepository.staffRepository.setHiddenFromMessaging(person.id, hidden) }
    }

    // Per-row save error, keyed by profile id.
    private val _saveErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val saveErrors: StateFlow<Map<String, String>> = _saveErrors.asStateFlow()

    /** Runs one row's save in the model's scope and records its outcome as that row's error. */
    private fun saveRow(person: StaffProfile, save: suspend () -> Unit) {
        // Each call launches its own coroutine, so saves for one row can finish in any order, and
        // the last to finish sets that row's error.
        viewModelScope.launch {
            try {
                save()
                // Removing an absent key leaves the map unchanged.
                _saveErrors.value = _saveErrors.value - person.id
            } catch (e: Exception) {
                // A null message is stored as "Failed to save", and a repeated failure replaces
                // the earlier text for the same id.
                _saveErrors.value = _saveErrors.value + (person.id to (e.message ?: "Failed to save"))
            }
        }
    }

    fun updateNamePhone(person: StaffProfile, name: String?, phone: String?) {
        saveRow(person) { SessionRepository.staffRepository.setNamePhone(person.id, name, phone) }
    }
}

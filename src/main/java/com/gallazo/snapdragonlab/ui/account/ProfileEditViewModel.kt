/*
 * Backs a profile-editing screen with two separate flows: saving profile fields and avatar, and
 * changing the password. Each flow exposes Compose-observable in-progress, error and success flags
 * that only this view model can set. Save reads the current session to get the user id and
 * existing avatar path, uploads a new avatar if one is given, writes the update through
 * staffRepository, then refreshes the profile. Password change checks its inputs locally before
 * handing off to SessionRepository.changePassword.
 */
package com.gallazo.snapdragonlab.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.data.model.ProfileUpdate
import kotlinx.coroutines.launch

class ProfileEditViewModel : ViewModel() {
    var isSaving by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    var saveSucceeded by mutableStateOf(false); private set

    var isChangingPassword by mutableStateOf(false); private set
    var passwordError by mutableStateOf<String?>(null); private set
    var passwordSuccess by mutableStateOf(false); private set

    fun save(name: String, phone: String, addressLine1: String, city: String, state: String, zip: String, avatarBytes: ByteArray?) {
        val session = SessionRepository.state.value
        // Only approved or pending-approval sessions can save; any other state returns at once,
        // leaving isSaving and errorMessage untouched.
        val userId = when (session) {
            is SessionState.Approved -> session.profile.id
            is SessionState.PendingApproval -> session.profile.id
            else -> return
        }

        viewModelScope.launch {
            isSaving = true
            errorMessage = null
            try {
                val currentAvatarPath = when (session) {
                    is SessionState.Approved -> session.profile.avatarPath
                    is SessionState.PendingApproval -> session.profile.avatarPath
                    else -> null
                }

                // Upload a new avatar only when one was picked; otherwise keep the existing path.
                val newAvatarPath: String? = if (avatarBytes != null) {
                    SessionRepository.staffRepository.uploadAvatar(userId, avatarBytes)
                } else {
                    currentAvatarPath
                }

                // Empty fields are sent as null via ifEmpty, so a phone of "" becomes null while "
                // " is sent unchanged.
                SessionRepository.staffRepository.updateOwnProfile(
                    userId,
                    ProfileUpdate(
                        name = name.ifEmpty { null },
                        phone = phone.ifEmpty { null },
                        addressLine1 = addressLine1.ifEmpty { null },
                        city = city.ifEmpty { null },
                        state = state.ifEmpty { null },
                        zip = zip.ifEmpty { null },
                        avatarPath = newAvatarPath,
                    )
                )
                // saveSucceeded is set only after the upload, the update and this refresh all
                // finish without throwing.
                SessionRepository.refreshProfile()
                saveSucceeded = true
            } catch (e: Exception) {
                // An exception from the upload, the update or the refresh ends up here.
                errorMessage = e.message ?: "Failed to save profile"
            } finally {
                // Clears the saving flag on both success and failure.
                isSaving = false
            }
        }
    }

    fun changePassword(email: String, currentPassword: String, newPassword: String, confirmPassword: String) {
        passwordError = null
        passwordSuccess = false

        // The mismatch check runs first, so "abc" against "abcd" reports a mismatch rather than
        // the length; "1234567" (7 characters) fails the length check and "12345678" passes.
        when {
            newPassword != confirmPassword -> {
                passwordError = "New passwords don't match."
                return
            }
            newPassword.length < 8 -> {
                passwordError = "New password must be at least 8 characters."
                return
            }
        }

        viewModelScope.launch {
            isChangingPassword = true
            // The flag is cleared after either the success or the failure callback has run.
            SessionRepository.changePassword(email, currentPassword, newPassword)
                .onSuccess { passwordSuccess = true }
                .onFailure { e -> passwordError = "Current password is incorrect, or the change failed: ${e.message}" }
            isChangingPassword = false
        }
    }
}

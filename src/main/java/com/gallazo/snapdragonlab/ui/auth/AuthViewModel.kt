package com.gallazo.snapdragonlab.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.session.SessionRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * View model for the auth screen. It holds the transient form state (submitting
 * indicator, whether the "request an account" form is shown, whether a request
 * was just sent) and calls [SessionRepository] for the actual auth work.
 */
class AuthViewModel : ViewModel() {

    /** Auth error reported by [SessionRepository]. */
    val authError: StateFlow<String?> = SessionRepository.authError

    /**
     * Shared by login and sendRequest, and only this class sets it.
     */
    var isSubmitting by mutableStateOf(false)
        private set

    /** True while the "request an account" form is showing instead of sign-in. */
    var showRequestForm by mutableStateOf(false)

    /** Set after an account request is sent, to show the confirmation state. */
    var requestSent by mutableStateOf(false)
        private set

    fun login(email: String, password: String) {
        viewModelScope.launch {
            isSubmitting = true
            SessionRepository.signIn(email, password)
            isSubmitting = false
        }
    }

    fun openRequestForm() {
        // Cleared so an error left over from sign-in is not shown on the request form.
        SessionRepository.clearAuthError()
        showRequestForm = true
    }

    fun cancelRequestForm() {
        SessionRepository.clearAuthError()
        showRequestForm = false
    }

    /**
     * Also resets requestSent, so a later request starts with requestSent false.
     */
    fun backToLogin() {
        requestSent = false
        showRequestForm = false
    }

    /** Send an account request, then call [onSuccess] if it was accepted. */
    fun sendRequest(name: String, email: String, note: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            isSubmitting = true
            val ok = SessionRepository.requestInvitation(name, email, note)
            isSubmitting = false
            // Nothing happens here on failure: the form stays open and requestSent stays false. On
            // success, onSuccess runs before the confirmation state is set.
            if (ok) {
                onSuccess()
                requestSent = true
            }
        }
    }
}

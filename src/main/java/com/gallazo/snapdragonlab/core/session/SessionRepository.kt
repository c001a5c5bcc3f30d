package com.gallazo.snapdragonlab.core.session

import android.content.Context
import com.gallazo.snapdragonlab.core.location.LocationForegroundService
import com.gallazo.snapdragonlab.core.notifications.LocalNotificationManager
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.AppRelease
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.data.repository.CasesRepository
import com.gallazo.snapdragonlab.data.repository.MessagesRepository
import com.gallazo.snapdragonlab.data.repository.PayrollRepository
import com.gallazo.snapdragonlab.data.repository.StaffRepository
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * The signed-in session: sign-in and sign-out, the profile of the signed-in user, the idle
 * sign-out, the update check, the pending deep link and the shared repositories.
 */
object SessionRepository {

    private const val PREFS = "snapdragonlab_settings"
    private const val KEY_REMOVABLE_ONLY = "removable_only_filter"

    // Failures inside these coroutines are handled where they matter; nothing here may crash the app.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
    private var appContext: Context? = null
    private var restoreJob: Job? = null
    private var idleJob: Job? = null

    /** Inactivity after which a signed-in user is signed out. */
    internal var idleTimeoutMillis: Long = 15 * 60 * 1000L

    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    private val _idleLoggedOut = MutableStateFlow(false)
    /** True after the idle sign-out, until the next successful sign-in. */
    val idleLoggedOut: StateFlow<Boolean> = _idleLoggedOut.asStateFlow()

    private val _availableUpdate = MutableStateFlow<AppRelease?>(null)
    val availableUpdate: StateFlow<AppRelease?> = _availableUpdate.asStateFlow()

    private val _pendingDeepLinkCaseId = MutableStateFlow<String?>(null)
    val pendingDeepLinkCaseId: StateFlow<String?> = _pendingDeepLinkCaseId.asStateFlow()

    private val _removableOnlyFilter = MutableStateFlow(false)
    /** "Removable Cases Only" on the Dashboard, kept on the device. */
    val removableOnlyFilter: StateFlow<Boolean> = _removableOnlyFilter.asStateFlow()

    val staffRepository: StaffRepository by lazy { StaffRepository() }
    val payrollRepository: PayrollRepository by lazy { PayrollRepository() }
    val casesRepository: CasesRepository by lazy { CasesRepository() }
    val messagesRepository: MessagesRepository by lazy { MessagesRepository() }

    /**
     * Called at process start (after SupabaseClientProvider.init). Takes the application context,
     * reads the device settings and restores the stored session. Calling it again starts over
     * from the stored session without duplicating any listener.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        restoreJob?.cancel()
        stopIdleTimer()
        _authError.value = null
        _idleLoggedOut.value = false
        _availableUpdate.value = null
        _pendingDeepLinkCaseId.value = null
        _removableOnlyFilter.value = prefs()?.getBoolean(KEY_REMOVABLE_ONLY, false) ?: false
        setState(SessionState.Loading)
        restoreJob = scope.launch { restoreSession() }
    }

    private suspend fun restoreSession() {
        val auth = SupabaseClientProvider.client.auth
        try {
            auth.awaitInitialization()
            // The session stored on the device decides; one still held in memory from an earlier
            // start of this process is dropped when the device has none.
            val stored = auth.sessionManager.loadSession()
            if (stored == null) {
                if (auth.currentSessionOrNull() != null) auth.clearSession()
                setState(SessionState.LoggedOut)
                return
            }
            if (auth.currentSessionOrNull()?.accessToken != stored.accessToken) auth.importSession(stored)
            val userId = stored.user?.id ?: auth.retrieveUserForCurrentSession(updateSession = true).id
            setState(stateFor(loadProfile(userId)))
        } catch (e: Exception) {
            setState(SessionState.LoggedOut)
        }
    }

    fun clearAuthError() {
        _authError.value = null
    }

    /** Signs in; on failure the reason is put in [authError] and the state stays LoggedOut. */
    suspend fun signIn(email: String, password: String) {
        // A restore still running would drop (clearSession) or overwrite the session made here.
        restoreJob?.join()
        _authError.value = null
        val auth = SupabaseClientProvider.client.auth
        try {
            auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
        } catch (e: Exception) {
            _authError.value = when {
                e is AuthRestException && e.errorCode == AuthErrorCode.InvalidCredentials -> "Invalid email or password."
                e is AuthRestException -> e.errorDescription
                e is HttpRequestException -> "Couldn't reach the server. Check your connection and try again."
                else -> e.message ?: "Sign in failed."
            }
            return
        }
        try {
            val userId = auth.currentUserOrNull()?.id ?: error("Sign in failed.")
            val profile = loadProfile(userId)
            _idleLoggedOut.value = false
            setState(stateFor(profile))
        } catch (e: Exception) {
            runCatching { auth.clearSession() }
            _authError.value = "Couldn't load your profile: ${e.message}"
        }
    }

    /** Stores an invitation request for an administrator; false (with [authError] set) on failure. */
    suspend fun requestInvitation(name: String, email: String, note: String): Boolean {
        _authError.value = null
        return try {
            SupabaseClientProvider.client.from("invitation_requests")
                .insert(InvitationRequest(name.trim(), email.trim(), note.trim().ifEmpty { null }))
            true
        } catch (e: Exception) {
            _authError.value = "Couldn't send the request. Please try again."
            false
        }
    }

    /** Ends the session; the message listener and the location service stop. */
    suspend fun signOut() {
        stopIdleTimer()
        LocalNotificationManager.stopListening()
        appContext?.let { LocationForegroundService.stop(it) }
        val auth = SupabaseClientProvider.client.auth
        try {
            auth.signOut()
        } catch (e: Exception) {
            // Offline: the session is still dropped on this device.
            runCatching { auth.clearSession() }
        }
        setState(SessionState.LoggedOut)
    }

    /** Reloads the signed-in user's staff row; throws when it cannot be loaded. */
    suspend fun refreshProfile() {
        val userId = SupabaseClientProvider.client.auth.currentUserOrNull()?.id
            ?: error("Not signed in")
        setState(stateFor(loadProfile(userId)))
    }

    /** Checks [currentPassword] by signing in with it again, then sets [newPassword]. */
    suspend fun changePassword(email: String, currentPassword: String, newPassword: String): Result<Unit> =
        try {
            val auth = SupabaseClientProvider.client.auth
            auth.signInWith(Email) {
                this.email = email
                this.password = currentPassword
            }
            auth.updateUser { password = newPassword }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }

    fun dismissAvailableUpdate() {
        _availableUpdate.value = null
    }

    /**
     * True (and [availableUpdate] set) when app_releases holds a version newer than the installed
     * one; false when none is newer or the check fails.
     */
    suspend fun checkForUpdateNow(): Boolean {
        val latest = try {
            SupabaseClientProvider.client.from("app_releases").select().decodeList<AppRelease>()
                .maxWithOrNull { a, b -> compareVersions(a.versionName, b.versionName) }
        } catch (e: Exception) {
            null
        } ?: return false
        if (compareVersions(latest.versionName, installedVersionName()) <= 0) return false
        _availableUpdate.value = latest
        return true
    }

    fun setPendingDeepLinkCaseId(caseId: String?) {
        _pendingDeepLinkCaseId.value = caseId
    }

    fun setRemovableOnlyFilter(value: Boolean) {
        _removableOnlyFilter.value = value
        prefs()?.edit()?.putBoolean(KEY_REMOVABLE_ONLY, value)?.apply()
    }

    /** Any user interaction restarts the idle sign-out timer while someone is signed in. */
    fun onUserInteraction() {
        if (isSignedIn(_state.value)) startIdleTimer()
    }

    private fun startIdleTimer() {
        idleJob?.cancel()
        idleJob = scope.launch {
            delay(idleTimeoutMillis)
            if (isSignedIn(_state.value)) {
                // Signs out in its own coroutine, since signOut cancels this timer.
                scope.launch {
                    _idleLoggedOut.value = true
                    signOut()
                }
            }
        }
    }

    private fun stopIdleTimer() {
        idleJob?.cancel()
        idleJob = null
    }

    private fun isSignedIn(state: SessionState) =
        state is SessionState.Approved || state is SessionState.PendingApproval

    /**
     * Sets the state and reacts to the change: the idle timer runs while signed in; the message
     * listener and an update check start when a profile becomes approved, and the listener stops
     * when it no longer is.
     */
    @Synchronized
    private fun setState(new: SessionState) {
        val old = _state.value
        _state.value = new
        if (isSignedIn(new) && !isSignedIn(old)) startIdleTimer()
        val oldApprovedId = (old as? SessionState.Approved)?.profile?.id
        val newApprovedId = (new as? SessionState.Approved)?.profile?.id
        if (oldApprovedId == newApprovedId) return
        if (newApprovedId != null) {
            LocalNotificationManager.startListening(scope, newApprovedId)
            scope.launch { checkForUpdateNow() }
        } else {
            LocalNotificationManager.stopListening()
        }
    }

    private suspend fun loadProfile(userId: String): StaffProfile =
        SupabaseClientProvider.client.from("staff")
            .select { filter { eq("id", userId) } }
            .decodeList<StaffProfile>()
            .firstOrNull() ?: error("No staff profile for this account.")

    private fun stateFor(profile: StaffProfile): SessionState =
        if (profile.approved) SessionState.Approved(profile) else SessionState.PendingApproval(profile)

    private fun prefs() = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun installedVersionName(): String {
        val context = appContext ?: return "2.4"
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "2.4"
    }

    /** Compares dotted versions part by part as numbers ("2.10" > "2.4"); missing parts count as 0. */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    @Serializable
    private data class InvitationRequest(
        val name: String,
        val email: String,
        val note: String?,
    )
}

package com.gallazo.snapdragonlab.core.session

import com.gallazo.snapdragonlab.data.model.StaffProfile

/**
 * Where the signed-in session stands. PendingApproval and Approved carry the staff row of the
 * signed-in user.
 */
sealed class SessionState {
    data object Loading : SessionState()
    data object LoggedOut : SessionState()
    data class PendingApproval(val profile: StaffProfile) : SessionState()
    data class Approved(val profile: StaffProfile) : SessionState()
}

/** True only for an approved profile whose role is "Approved Staff" or "Administrator". */
val SessionState.isStaffOrAdmin: Boolean
    get() = this is SessionState.Approved &&
        (profile.role == "Approved Staff" || profile.role == "Administrator")

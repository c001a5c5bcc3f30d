/*
 * Signs the user out by handing the work to the session repository.
 */
package com.gallazo.snapdragonlab.ui.account

import com.gallazo.snapdragonlab.core.session.SessionRepository

internal suspend fun signOut() {
    SessionRepository.signOut()
}

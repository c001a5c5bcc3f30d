/*
 * Asks the session repository whether an update exists, sets a message only when none is found,
 * and clears the checking flag afterwards.
 */
package com.gallazo.snapdragonlab.ui.account

import androidx.compose.runtime.MutableState

import com.gallazo.snapdragonlab.core.session.SessionRepository

internal suspend fun checkForUpdate(updateCheckMessage: MutableState<String?>, isCheckingUpdate: MutableState<Boolean>) {
    val updateAvailable = SessionRepository.checkForUpdateNow()
    updateCheckMessage.value = if (updateAvailable) {
        null
    } else {
        "You're on the latest version."
    }
    isCheckingUpdate.value = false
}

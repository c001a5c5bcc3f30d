package com.gallazo.snapdragonlab

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.data.model.StaffProfile
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The seed accounts of stubs/supabase/seed.sql. */
enum class Account(val email: String, val password: String) {
    ADMIN("admin@snapdragonlab.test", "admin-pass-1"),
    STAFF("staff@snapdragonlab.test", "staff-pass-1"),
    CLIENT("client@snapdragonlab.test", "client-pass-1"),
    PENDING("pending@snapdragonlab.test", "pending-pass-1"),
}

/** Signs in through SessionRepository and waits until the session has a profile. */
fun signInAs(account: Account): StaffProfile {
    runBlocking { SessionRepository.signIn(account.email, account.password) }
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        when (val s = SessionRepository.state.value) {
            is SessionState.Approved -> return s.profile
            is SessionState.PendingApproval -> return s.profile
            else -> { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        }
    }
    error("sign-in as $account did not finish: ${SessionRepository.state.value} ${SessionRepository.authError.value}")
}

/** Waits (real time, the backend answers on other threads) until a node with this text exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) {
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Polls a condition off the UI (repository results), failing after the timeout. */
fun eventually(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

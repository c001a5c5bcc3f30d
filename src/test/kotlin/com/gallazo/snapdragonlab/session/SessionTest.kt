/*
 * Drives MainActivity through the session flows using Compose UI actions, and checks each result
 * both on screen and in SessionRepository's state flows. The flows covered are the first start and
 * a restored session, a wrong password and a pending account, sign-out stopping the realtime
 * listener and the location service, the invitation form, idle sign-out and the update dialog. The
 * helpers logIn and dismissUpdate work only through the visible UI. SessionRepository is reached
 * statically, so a value a test writes there, such as idleTimeoutMillis, outlives the test unless
 * the @After hook resets it.
 */
package com.gallazo.snapdragonlab.session

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.MainActivity
import com.gallazo.snapdragonlab.core.location.LocationForegroundService
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue #4: start, sign-in, invitations, sign-out, idle sign-out and the update check, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SessionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val signInTitle = "Staff & client sign in"

    @After
    fun restoreIdleTimeout() {
        // This puts back 15 minutes, the length the idle-notice text mentions. It runs even when a
        // test fails before resetting the timeout itself.
        SessionRepository.idleTimeoutMillis = 15 * 60 * 1000L
    }

    private fun logIn(email: String, password: String) {
        rule.waitForText("Log In")
        // Text is replaced rather than appended, so a second logIn in the same test overwrites the
        // first attempt's input. The wrong password followed by the pending account relies on
        // this.
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Log In").performClick()
    }

    private fun dismissUpdate() {
        rule.waitForText("Update available")
        rule.onNodeWithText("Later").performClick()
    }

    @Test
    fun startShowsSignIn_thenARestartRestoresTheStoredSession() {
        rule.waitForText(signInTitle)
        val profile = signInAs(Account.STAFF)
        // Calling init again acts as a restart. The state drops to Loading first and then becomes
        // Approved with the same profile id, taken from the stored session.
        SessionRepository.init(rule.activity.application)
        assertEquals(SessionState.Loading, SessionRepository.state.value)
        eventually { (SessionRepository.state.value as? SessionState.Approved)?.profile?.id == profile.id }
        rule.waitForText("Dashboard")
    }

    @Test
    fun wrongPasswordShowsError_pendingAccountSeesApprovalPending_andSignsOut() {
        logIn(Account.STAFF.email, "not-the-password")
        rule.waitForText("Invalid email or password.")
        logIn(Account.PENDING.email, Account.PENDING.password)
        rule.waitForText("Approval Pending")
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText(signInTitle)
        assertEquals(SessionState.LoggedOut, SessionRepository.state.value)
    }

    @Test
    fun approvedSignInReachesTheTabs_andSignOutFromAccountStopsListenerAndLocationService() {
        val listener = "realtime:messages-notify-00000000-0000-4000-a000-000000000003"
        logIn(Account.CLIENT.email, Account.CLIENT.password)
        // After this client sign-in the update dialog appears, and it is closed before the tabs
        // are used.
        dismissUpdate()
        // Waiting for SUBSCRIBED first means the null check after sign-out proves the channel was
        // removed, not that it never joined.
        eventually { SupabaseClientProvider.client.realtime.subscriptions[listener]?.status?.value == RealtimeChannel.Status.SUBSCRIBED }
        rule.onNodeWithText("Account").performClick()
        rule.onNodeWithText("Sign Out").performScrollTo().performClick()
        rule.waitForText(signInTitle)
        eventually { SupabaseClientProvider.client.realtime.subscriptions[listener] == null }
        // Robolectric records the stopService intent instead of acting on it, so the next stopped
        // service must be the location foreground service.
        val stopped = shadowOf(rule.activity.application).nextStoppedService
        assertEquals(LocationForegroundService::class.java.name, stopped.component?.className)
    }

    @Test
    fun invitationRequestIsStoredAndConfirmed() {
        // The nanoTime part makes the address unique to this run, so the email filter below
        // matches exactly one row even when rows from earlier runs remain.
        val email = "invite-${System.nanoTime()}@example.test"
        rule.waitForText("Request an Invitation")
        rule.onNodeWithText("Request an Invitation").performClick()
        rule.onNodeWithText("Full name").performTextInput("Ivy Invitee")
        // With only the name filled in, sending stays disabled. It is enabled after the email is
        // added, while the practice field is optional.
        rule.onNodeWithText("Send Request").assertIsNotEnabled()
        rule.onNodeWithText("Practice / lab (optional)").performTextInput("Ivy Dental")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Send Request").assertIsEnabled().performClick()
        rule.waitForText("✓ Request sent")
        rule.onNodeWithText("Back to Log In").performClick()
        rule.waitForText("Log In")

        signInAs(Account.ADMIN)
        // The read-back runs under the admin session opened just above, because the rows are
        // checked as that account.
        val rows = runBlocking {
            SupabaseClientProvider.client.from("invitation_requests")
                .select { filter { eq("email", email) } }.decodeList<JsonObject>()
        }
        assertEquals(1, rows.size)
        assertEquals("Ivy Invitee", rows[0]["name"]?.jsonPrimitive?.content)
        assertEquals("Ivy Dental", rows[0]["note"]?.jsonPrimitive?.content)
    }

    @Test
    fun idleSignOutShowsTheNotice_andTheNextSignInClearsIt() {
        // A one-second timeout makes the idle sign-out happen within waitForText's wait. The
        // timeout is restored before the next logIn so that the new session is not signed out
        // during the test.
        SessionRepository.idleTimeoutMillis = 1_000
        signInAs(Account.CLIENT)
        rule.waitForText("signed out automatically after 15 minutes", substring = true)
        assertTrue(SessionRepository.idleLoggedOut.value)
        SessionRepository.idleTimeoutMillis = 15 * 60 * 1000L
        logIn(Account.CLIENT.email, Account.CLIENT.password)
        rule.waitForText("Dashboard")
        // The flag that was true after the idle sign-out is cleared by the next successful
        // sign-in.
        assertFalse(SessionRepository.idleLoggedOut.value)
    }

    @Test
    fun newerReleaseShowsTheUpdateDialog_laterClosesIt_downloadOpensTheApk() {
        signInAs(Account.STAFF)
        rule.waitForText("Version 2.5 is available.", substring = true)
        rule.onNodeWithText("Later").performClick()
        // Pressing Later clears availableUpdate, and the dialog is checked as gone only after that
        // flow reaches null.
        rule.waitUntil(20_000) { SessionRepository.availableUpdate.value == null }
        rule.onNodeWithText("Update available").assertDoesNotExist()

        // checkForUpdateNow reports true when it finds the newer release, and it sets
        // availableUpdate again, so the dialog with Download returns.
        assertTrue(runBlocking { SessionRepository.checkForUpdateNow() })
        rule.waitForText("Download")
        rule.onNodeWithText("Download").performClick()
        // Robolectric records the started intent rather than opening a browser, so its action and
        // APK address can be checked.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://downloads.snapdragonlab.test/snapdragonlab-2.5.apk", started.dataString)
    }

    @Test
    fun versionsCompareAsNumbers_soNoUpdateIsOfferedTo2_10() {
        // The version is set before sign-in so that the update check compares 2.10 with 2.5 by
        // number: 10 beats 5, so no update is offered. A plain string comparison would rank "2.10"
        // below "2.5".
        shadowOf(rule.activity.packageManager)
            .getInternalMutablePackageInfo(rule.activity.packageName).versionName = "2.10"
        signInAs(Account.CLIENT)
        rule.waitForText("Account")
        rule.onNodeWithText("Account").performClick()
        rule.onNodeWithText("Check for Updates").performScrollTo().performClick()
        rule.waitForText("You're on the latest version.")
        assertEquals(null, SessionRepository.availableUpdate.value)
    }
}

/*
 * Starts MainActivity with a view intent that carries a case link and checks that the case screen
 * opens exactly once, with the Dashboard beneath it. The first test shows the link being held in
 * SessionRepository.pendingDeepLinkCaseId while no one is signed in, then consumed and set back to
 * null once sign-in opens the case. The second test signs in before launch and recreates the
 * activity to show the link is not replayed. Both tests read the case's order number from the
 * cases repository to know which title to wait for.
 */
package com.gallazo.snapdragonlab.session

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.MainActivity
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue #4 job 6, issue #12: a case link given to MainActivity opens that case once, above the Dashboard. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DeepLinkTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val caseId = "00000000-0000-4000-c000-000000000003"

    private fun launchWithLink(): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://cases.example/case/$caseId"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java),
    )

    /**
     * This uses runBlocking because loadCaseById suspends. Both tests call it only after signInAs,
     * so the lookup runs with a signed-in session.
     */
    private fun orderTitle() = "Order #${runBlocking { SessionRepository.casesRepository.loadCaseById(caseId) }.orderNumber}"

    /** One Back from the case shows the Dashboard: the case stood on the back stack once, above it. */
    private fun ComposeTestRule.backReachesTheDashboard(orderTitle: String) {
        onNodeWithContentDescription("Back").performClick()
        waitForText("Cases this month:", substring = true)
        onNodeWithText(orderTitle).assertDoesNotExist()
    }

    @Test
    fun caseLinkOpensTheCaseOnceAboveTheDashboardAfterSignIn() {
        launchWithLink().use {
            // The id is already pending before the Log In screen is waited for, so the activity
            // records the link while the user is still signed out.
            assertEquals(caseId, SessionRepository.pendingDeepLinkCaseId.value)
            rule.waitForText("Log In")
            signInAs(Account.STAFF)
            val title = orderTitle()
            rule.waitForText(title)
            assertEquals(null, SessionRepository.pendingDeepLinkCaseId.value)
            rule.backReachesTheDashboard(title)
        }
    }

    @Test
    fun caseLinkAtASignedInStartOpensOnce_andRecreatingDoesNotOpenItAgain() {
        signInAs(Account.STAFF)
        val title = orderTitle()
        launchWithLink().use { scenario ->
            rule.waitForText(title)
            // recreate() rebuilds the activity from the same intent. The following wait and the
            // single Back that reaches the Dashboard show that no second copy of the case was
            // pushed.
            scenario.recreate()
            rule.waitForText(title)
            rule.backReachesTheDashboard(title)
        }
    }
}

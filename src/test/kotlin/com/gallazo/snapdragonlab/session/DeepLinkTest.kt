package com.gallazo.snapdragonlab.session

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

/** Issue #4 job 6: a case link given to MainActivity opens that case once signed in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DeepLinkTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun caseLinkOpensTheCaseDetailAfterSignIn() {
        val caseId = "00000000-0000-4000-c000-000000000003"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://cases.example/case/$caseId"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            assertEquals(caseId, SessionRepository.pendingDeepLinkCaseId.value)
            rule.waitForText("Log In")
            signInAs(Account.STAFF)
            val order = runBlocking { SessionRepository.casesRepository.loadCaseById(caseId) }
            rule.waitForText("Order #${order.orderNumber}")
            assertEquals(null, SessionRepository.pendingDeepLinkCaseId.value)
        }
    }
}

/*
 * Checks that a client case's detail screen shows its header fields and an uploaded file. Tapping
 * the file name must fire an external view intent for a signed storage URL, and the in-app viewer
 * must open and close back to the list.
 */
package com.gallazo.snapdragonlab.casedetail

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CaseDetailAttachmentsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun detailsAndAttachmentOpenedOutsideAndInViewer() {
        val case = newClientCase()
        // Uploads three bytes under the case's submitter, so the attachment list has one file to
        // show.
        runBlocking { cases.uploadCaseFile(case.id, case.submittedBy, "xray.png", byteArrayOf(1, 2, 3)) }
        rule.showCase(case)

        rule.onNodeWithText("Case ${case.orderNumber}").assertExists()
        listOf("Status: Submitted", "Patient: ${case.patientRef}", "Due: May 20, 2031")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.waitForText("xray.png")

        rule.onNodeWithText("xray.png").performClick()
        val activity = shadowOf(rule.activity)
        var opened: Intent? = null
        // Robolectric records started activities instead of launching them; the queue is polled
        // because the click handler may record the intent later.
        eventually { opened = activity.nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        val url = opened!!.data.toString()
        // The URL must lie under the case-files path for this case id and carry a token parameter;
        // the URL is the assertion message.
        assertTrue(url, url.startsWith("http") && "case-files/${case.id}/" in url && "token=" in url)

        rule.onNodeWithText("View").performClick()
        // The viewer counts as open once a node described as Attachment appears.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Attachment").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForText("xray.png")
    }
}

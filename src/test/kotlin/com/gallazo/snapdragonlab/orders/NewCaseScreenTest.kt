/*
 * Fills NewCaseScreen through its visible labels and checks both the order of its validation
 * messages and a full submission. click and type scroll each node into view before acting on it.
 * type finds a field by its label among nodes that accept text input. pick answers the picker
 * opened by the previous click with a file Uri. The staff test sets every option, creates a client
 * inline and attaches a document and a photo, then removes the photo. It finally compares the
 * stored case, the new client and the attachments with what was entered.
 */
package com.gallazo.snapdragonlab.orders

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.orders.NewCaseScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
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
class NewCaseScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /** Answers the document or photo picker that the last click opened with [file]. */
    private fun pick(file: File) {
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun validationMessagesInOrderAndClientHasNoClientPicker() {
        signInAs(Account.CLIENT)
        rule.setContent { SnapDragonLabTheme { NewCaseScreen(onBack = {}, onCaseCreated = {}) } }
        // Each call presses Submit and waits for one message, so filling one gap at a time walks
        // through the errors in the order the form reports them.
        fun expect(message: String) { click("Submit Case"); rule.waitForText(message) }
        expect("Please select a Case Class.")
        click("Fixed")
        rule.onNodeWithText("Upper").assertDoesNotExist()
        expect("Please select an Impression Type.")
        click("Digital Scan")
        expect("Please enter a Patient Reference.")
        // A reference of only spaces is treated as missing and gives the same message again.
        type("Patient Reference", "   ")
        expect("Please enter a Patient Reference.")
        // The tooth error is not shown yet, so only the first unmet rule is reported.
        rule.onNodeWithText("Please select at least one tooth.").assertDoesNotExist()
        type("Patient Reference", "X")
        expect("Please select at least one tooth.")
        // A client account gets no control for creating clients.
        rule.onNodeWithText("+ New client").assertDoesNotExist()
    }

    @Test
    fun staffFillsWholeFormAndSubmitsCaseWithFile() {
        signInAs(Account.STAFF)
        var created = false
        rule.setContent { SnapDragonLabTheme { NewCaseScreen(onBack = {}, onCaseCreated = { created = true }) } }
        val ref = tag()
        click("Case Type: Crown / Bridge")
        click("Complete Denture")
        click("Removable")
        click("Physical Impression")
        type("Patient Reference", ref)
        click("Upper")
        // Upper selects the whole arch and clicking 3 then deselects that tooth, so the list reads
        // 1, 2, 4, 5 and so on up to 16.
        click("3")
        rule.waitForText("Selected teeth: " + ((1..16) - 3).joinToString(", "))

        click("Set a Due Date")
        click("Pick Due Date")
        // Clicks the first node in the dialog whose text contains " 15, "; the check below then
        // expects day 15 of the current month.
        rule.onAllNodes(hasText(" 15, ", substring = true) and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.onNodeWithText("OK").performClick()
        val due = LocalDate.now().withDayOfMonth(15)
        // The quoted part of the pattern is literal, so the text reads "Due: " followed by the
        // short month, the day without padding and the year.
        rule.waitForText(due.format(DateTimeFormatter.ofPattern("'Due: 'MMM d, yyyy")))
        type("Notes", "Shade B1")
        click("Rush")
        click("Retention Requested")

        click("Client: None")
        rule.waitForText("Riverside Family Dentistry")
        rule.onNodeWithText("Riverside Family Dentistry").performClick()
        rule.waitForText("Client: Riverside Family Dentistry")
        click("+ New client")
        type("New client name", "Clinic $ref")
        // Creating the client selects it at once, replacing the chosen Riverside Family Dentistry.
        click("Create")
        rule.waitForText("Client: Clinic $ref")

        // The file holds the five characters of "solid", which gives the size of 5 checked at the
        // end.
        val doc = File.createTempFile("scan", ".stl").apply { deleteOnExit(); writeText("solid") }
        click("Add Documents")
        pick(doc)
        click("Add Photos")
        pick(doc)
        // Removes the photo copy through its content description prefix; the document entry with
        // the same file name stays listed.
        rule.onNode(hasContentDescription("Remove photo_", substring = true)).performScrollTo().performClick()
        rule.waitForText(doc.name)

        click("Submit Case")
        rule.waitForText("Case Submitted")
        // The unique ref picks this run's case out of everything loadCases returns.
        val case = runBlocking { repo.loadCases(false) }.single { it.patientRef == ref }
        rule.onNodeWithText("Order #${case.orderNumber} submitted.").assertExists()
        rule.onNodeWithText("failed to upload", substring = true).assertDoesNotExist()
        rule.onNodeWithText("OK").performClick()
        assertTrue(created)

        val newClient = runBlocking { repo.fetchClients() }.single { it.name == "Clinic $ref" }
        // The six fields are compared as two lists, so one failure shows every mismatch; the due
        // date is expected in LocalDate.toString form.
        assertEquals(
            listOf("Complete Denture", "Removable", "Physical Impression", "Shade B1", due.toString(), newClient.id),
            listOf(case.caseType, case.caseClass, case.impressionType, case.notes, case.dueDate, case.clientId),
        )
        assertTrue(case.rush && case.retentionRequested)
        assertEquals((1..16) - 3, case.toothNumbers)
        // Exactly one five-byte attachment proves the removed photo was not uploaded.
        assertEquals(listOf(doc.name to 5L), runBlocking { repo.loadAttachments(case.id) }.map { it.fileName to it.fileSize })
    }
}

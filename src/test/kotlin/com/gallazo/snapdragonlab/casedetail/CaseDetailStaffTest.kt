/*
 * Covers the staff-only controls of the case detail screen against the live backend: status and
 * assignee pickers, Pan ID entry, archiving, client creation, internal notes, try-in round trips
 * and impression rejection with a photo. Each UI action is followed by a read that waits for the
 * stored value, and usually by a wait for the matching screen text. The rejection tests answer the
 * photo picker by hand through Robolectric. One of them deletes the case first, so the failing
 * write shows its error and the button stays usable.
 */
package com.gallazo.snapdragonlab.casedetail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.postgrest.from
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CaseDetailStaffTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Matching both the label and a set-text action keeps plain text with the same words from
     * matching.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun statusAssigneePanIdAndArchive() {
        val case = newClientCase()
        val staff = signInAs(Account.STAFF)
        rule.showCase(case)

        // Waits for the clickable status chip; plain text reading Submitted may exist elsewhere
        // without a click action.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Submitted") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Submitted") and hasClickAction()).performClick()
        rule.onNodeWithText("In Design").performClick()
        eventually { reload(case.id).status == "In Design" }

        rule.waitForText("Assigned to: Unassigned")
        rule.onNodeWithText("Assigned to: Unassigned").performClick()
        rule.onNodeWithText(staff.name!!).performClick()
        eventually { reload(case.id).assignedTo == staff.id }
        rule.waitForText("Assigned to: ${staff.name}")

        // The surrounding spaces must be trimmed before saving, and a blank value must clear the
        // stored Pan ID to null.
        field("Pan ID").performTextInput(" PAN-7 ")
        rule.onNodeWithText("Save").performClick()
        eventually { reload(case.id).panId == "PAN-7" }
        rule.waitForText("Pan ID: PAN-7")
        field("Pan ID").performTextReplacement("  ")
        rule.onNodeWithText("Save").performClick()
        eventually { reload(case.id).panId == null }

        // onNode would fail if more than one toggle matched, so this is the screen's only toggle,
        // the one that sets archived.
        rule.onNode(isToggleable()).performClick()
        eventually { reload(case.id).archived }

        // The change is in the history, and the history shows it.
        eventually { runBlocking { cases.loadCaseStatusHistory(case.id) }.map { it.status } == listOf("Submitted", "In Design") }
        // The history entry is plain text, so excluding click actions keeps the status chip from
        // matching.
        rule.scrollTo(hasText("In Design") and !hasClickAction())
    }

    @Test
    fun newClientNoteAndTryIns() {
        val case = newClientCase("Removable")
        signInAs(Account.STAFF)
        rule.showCase(case)

        // The random suffix keeps the clinic name unique across runs, so single() and the text
        // wait hit only this client.
        val clinic = "Clinic ${UUID.randomUUID().toString().take(6)}"
        rule.waitForText("+ Add a New Client")
        rule.onNodeWithText("+ Add a New Client").performClick()
        field("New client name").performTextInput(clinic)
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Client: $clinic")
        // The case's clientId must now point at the client with this name.
        assertEquals(clinic, runBlocking { cases.fetchClients() }.single { it.id == reload(case.id).clientId }.name)

        rule.scrollTo(hasText("Add an internal note…"))
        field("Add an internal note…").performTextInput("Shade A2")
        rule.onNodeWithText("Add").performClick()
        // Exactly one note, with this body, must be stored.
        eventually { runBlocking { cases.loadCaseNotes(case.id) }.map { it.body } == listOf("Shade A2") }
        rule.waitForText("Shade A2")

        rule.scrollTo(hasText("Send for try-in"))
        rule.onNodeWithText("Send for try-in").performClick()
        eventually { reload(case.id).status == "Try-In" }
        // The optional remark typed here must become the first try-in's notes.
        rule.scrollTo(hasText("What did the doctor say? (optional)"))
        field("What did the doctor say? (optional)").performTextInput("Too tight")
        rule.onNodeWithText("Back — needs adjusting").performClick()
        eventually { reload(case.id).status == "Submitted" }
        rule.scrollTo(hasText("Send for try-in"))
        rule.onNodeWithText("Send for try-in").performClick()
        rule.scrollTo(hasText("Back — approved"))
        rule.onNodeWithText("Back — approved").performClick()
        // Waits until both try-ins have a return time, then checks them in order: the first needed
        // adjusting and has the note, the second was approved with no note.
        eventually { runBlocking { cases.loadTryIns(case.id) }.all { it.returnedAt != null } }
        val tryIns = runBlocking { cases.loadTryIns(case.id) }
        assertEquals(listOf("needs_adjustment" to "Too tight", "approved" to null), tryIns.map { it.outcome to it.notes })
    }

    /** Rejects the impression through its button, picking [photo] and confirming. */
    private fun rejectWith(photo: File) {
        rule.waitForText("Reject Impression")
        rule.onNodeWithText("Reject Impression").performClick()
        val activity = shadowOf(rule.activity)
        // Robolectric starts no picker; the recorded intent is answered with RESULT_OK and a file
        // Uri, as if a photo had been chosen.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.waitForText("Reject this impression?")
        // The confirm button shares the opener's label; onLast picks the dialog's.
        rule.onAllNodesWithText("Reject Impression").onLast().performClick()
    }

    @Test
    fun rejectImpressionOfACaseDeletedMeanwhileShowsTheError() {
        val case = newClientCase()
        signInAs(Account.STAFF)
        rule.showCase(case)
        // Deletes the case row behind the open screen, so the reject write fails on a foreign key
        // and its error text is displayed.
        runBlocking { SupabaseClientProvider.client.from("cases").delete { filter { eq("id", case.id) } } }
        rejectWith(File.createTempFile("defect", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) })
        rule.waitForText("violates foreign key constraint", substring = true)
        // After the failure the button must be usable for another attempt.
        rule.onNodeWithText("Reject Impression").assertIsEnabled()
    }

    @Test
    fun rejectImpressionSendsPhotosToTheDoctorAndLocksStatus() {
        val case = newClientCase()
        val staff = signInAs(Account.STAFF)
        rule.showCase(case)
        val photo = File.createTempFile("defect", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

        rejectWith(photo)

        eventually { reload(case.id).status == "Impression Rejected" }
        // The photo goes out as a message from the staff member to the case's submitter; among
        // messages tied to this case there must be exactly one, holding the 4-byte file.
        val sent = runBlocking { SessionRepository.messagesRepository.loadThread(staff.id, case.submittedBy) }
            .filter { it.caseId == case.id }
        assertEquals(listOf(photo.name to 4L), sent.map { it.fileName to it.fileSize })
        // While the impression is rejected the status can't be picked and it can't be rejected again.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Impression Rejected") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Impression Rejected") and hasClickAction()).assertIsNotEnabled()
        rule.onNodeWithText("Reject Impression").assertDoesNotExist()
    }
}

/*
 * Runs the client actions on a case whose impression was rejected: accepting fitment
 * responsibility, cancelling the case, and sending a new impression. Each action is confirmed in a
 * dialog, then checked first against the stored case status and then against the status text on
 * screen.
 */
package com.gallazo.snapdragonlab.casedetail

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.ui.orders.fitmentAckStatement
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CaseDetailClientTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Rejects the impression through the repository right after submitting, which puts the case in
     * the state these client actions start from.
     */
    private fun rejectedCase() = newClientCase().also { runBlocking { cases.rejectImpression(it.id) } }

    @Test
    fun acceptFitmentResponsibilityThenCancelCase() {
        val case = rejectedCase()
        rule.showCase(case)
        // The signed-in client gets no Take Photo entry on this case.
        rule.onNodeWithText("Take Photo").assertDoesNotExist()

        rule.onNodeWithText("Accept Fitment Responsibility").performClick()
        rule.onNodeWithText("I Accept").performClick()
        eventually { reload(case.id).status == "Submitted" }
        // Reads fitment_statement as a raw JSON column straight from the table, so the stored text
        // can be compared with the app's acknowledgement statement.
        val row = runBlocking {
            SupabaseClientProvider.client.from("cases").select(Columns.raw("fitment_statement")) { filter { eq("id", case.id) } }
                .decodeSingle<JsonObject>()
        }
        assertEquals(fitmentAckStatement, row["fitment_statement"]!!.jsonPrimitive.content)
        rule.waitForText("Status: Submitted")
        rule.onNodeWithText("Accept Fitment Responsibility").assertDoesNotExist()

        rule.onNodeWithText("Cancel Case").performClick()
        rule.onNodeWithText("This cannot be undone.").assertExists()
        // The confirm button has the same label as the opener; the last matching node is taken as
        // the dialog's button.
        rule.onAllNodesWithText("Cancel Case").onLast().performClick()
        eventually { reload(case.id).status == "Cancelled" }
        rule.waitForText("Status: Cancelled")
        rule.onNodeWithText("Cancel Case").assertDoesNotExist()
    }

    @Test
    fun sendNewImpression() {
        val case = rejectedCase()
        rule.showCase(case)
        rule.onNodeWithText("Send New Impression").performClick()
        // Same label again, so onLast picks the confirming button in the dialog.
        rule.onAllNodesWithText("Send New Impression").onLast().performClick()
        eventually { reload(case.id).status == "Awaiting New Impression" }
        rule.waitForText("Status: Awaiting New Impression")
    }
}

/*
 * Checks the case list of OrdersScreen for staff and for a client, against cases created in the
 * shared database under a unique tag prefix. show loads profile names first, then sets the
 * content. The staff test covers search, badges, an inline status change with its history, the
 * Archived and Active filters and a case that appears live. The client test covers which cases a
 * client sees and cancelling an order after confirming. Searching by the tag keeps rows from other
 * runs out of the counts.
 */
package com.gallazo.snapdragonlab.orders

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.orders.OrdersScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OrdersScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * onNode needs exactly one matching node, so the search box must be the screen's only text
     * field.
     */
    private val search get() = rule.onNode(hasSetTextAction())
    /**
     * The patient line identifies a row; assertions on it also look at the row's other texts.
     */
    private fun row(ref: String) = rule.onNode(hasText("Patient: $ref"))

    private fun show(onOpenCase: (String) -> Unit = {}) {
        // The Dashboard, the start tab, loads the owner names that the rows show.
        runBlocking { SessionRepository.staffRepository.loadProfileNames() }
        rule.setContent { SnapDragonLabTheme { OrdersScreen(onNewCase = {}, onOpenCase = onOpenCase) } }
    }

    @Test
    fun staffRowsBadgesSearchStatusArchivedAndLiveRefresh() {
        val staff = signInAs(Account.STAFF)
        val t = tag()
        val yesterday = LocalDate.now().minusDays(1).toString()
        // The row is expected to read "Submitted by: Bright Smile Dental", taken from this
        // clientId rather than from the staff owner.
        val late = newCase(staff.id, "$t-L", yesterday, clientId = "00000000-0000-4000-b000-000000000001")
        newCase(staff.id, "$t-T", LocalDate.now().toString())
        // Due yesterday but then made Delivered and archived, so under Archived it must show
        // without the Late badge.
        val done = newCase(staff.id, "$t-D", yesterday)
        runBlocking {
            // One uploaded file gives the "1 file" badge.
            repo.uploadCaseFile(late.id, staff.id, "a.txt", byteArrayOf(1))
            repo.updateStatus(done.id, "Delivered")
            repo.updateArchived(done.id, true)
        }
        var opened: String? = null
        show { opened = it }

        // A scanner's trailing Enter is dropped from the search; only the matching rows stay.
        search.performTextInput("$t\n")
        rule.waitForText("Patient: $t-L")
        // Only the L and T rows match, because D is archived and left out of the active list.
        rule.onAllNodes(hasText("Patient: ", substring = true)).assertCountEquals(2)
        // Late: due before today and not final; New: created today.
        row("$t-L").assert(hasText("Late") and hasText("New") and hasText("1 file") and hasText("Submitted by: Bright Smile Dental"))
        row("$t-T").assert(hasText("New") and !hasText("Late") and hasText("Submitted by: Sam Staff"))

        // The "Submitted" text inside the L row is its status control; clicking it offers the
        // statuses, and Milling is picked next.
        rule.onNode(hasText("Submitted") and hasAnyAncestor(hasText("Patient: $t-L"))).performClick()
        rule.onNodeWithText("Milling").performClick()
        // Stored, and recorded in the case's status history (written just after the status).
        eventually { reload(late.id).status == "Milling" && runBlocking { repo.loadCaseStatusHistory(late.id) }.any { it.status == "Milling" } }
        // Waits up to 20 seconds for the L row itself to show Milling.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Milling") and hasAnyAncestor(hasText("Patient: $t-L"))).fetchSemanticsNodes().isNotEmpty() }
        row("$t-L").performClick()
        assertEquals(late.id, opened)

        rule.onNodeWithText("Archived").performClick()
        rule.waitForText("Patient: $t-D")
        row("$t-D").assert(!hasText("Late"))
        // The active case L is not listed under Archived.
        rule.onAllNodesWithText("Patient: $t-L").assertCountEquals(0)
        rule.onNodeWithText("Active").performClick()
        rule.waitForText("Patient: $t-L")

        // Live refresh: a case stored elsewhere shows up without any user action.
        newCase(staff.id, "$t-R")
        rule.waitForText("Patient: $t-R")
        // Prefixing zz leaves no stored reference that contains the query.
        search.performTextReplacement("zz$t")
        rule.waitForText("No cases match your search.")
    }

    @Test
    fun clientSeesOwnCasesAndCancelsAfterConfirming() {
        val client = signInAs(Account.CLIENT)
        val t = tag()
        val case = newCase(client.id, "$t-C")
        show()
        rule.waitForText("Patient: $t-C")
        // Clients get no Archived filter.
        rule.onNodeWithText("Archived").assertDoesNotExist()
        // Another account's case (seed PT-003) is not listed; the seed's PT-001 is old and not late.
        search.performTextInput("PT-003")
        rule.waitForText("No cases match your search.")
        search.performTextReplacement("PT-001")
        rule.waitForText("Patient: PT-001")
        row("PT-001").assert(!hasText("New") and !hasText("Late"))

        // Narrowing to this run's case leaves a single Cancel Order button.
        search.performTextReplacement(t)
        rule.waitForText("Cancel Order")
        rule.onNodeWithText("Cancel Order").performClick()
        // Answering No closes the dialog and leaves the case as it was.
        rule.onNodeWithText("No").performClick()
        rule.onNodeWithText("Are you sure you want to cancel this order?").assertDoesNotExist()
        rule.onNodeWithText("Cancel Order").performClick()
        rule.onNodeWithText("Are you sure you want to cancel this order?").assertExists()
        rule.onNodeWithText("Yes, Cancel").performClick()
        eventually { reload(case.id).status == "Cancelled" }
        rule.waitForText("Cancelled")
        // A cancelled case no longer offers Cancel Order.
        rule.onNodeWithText("Cancel Order").assertDoesNotExist()
    }
}

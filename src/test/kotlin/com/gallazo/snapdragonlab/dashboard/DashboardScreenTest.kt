/*
 * Tests the dashboard against the live backend from the admin and client views: monthly totals,
 * clinic stats, filters, the removable-only setting, the status calendar, paging and live inserts.
 * Each test submits its own cases tagged with a random ref, so assertions look only at rows this
 * run created. Cases are submitted as the client, then the admin signs in. Helpers scroll the lazy
 * list to a node before asserting on it, and a case click only stores its id in opened for
 * comparison.
 */
package com.gallazo.snapdragonlab.dashboard

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.NewCaseOrder
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.dashboard.DashboardScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DashboardScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * A getter, so the repository is fetched from the session on every use.
     */
    private val repo get() = SessionRepository.casesRepository
    /**
     * JUnit makes a new instance for each test, so every test gets its own ref.
     */
    private val ref = "DB-" + UUID.randomUUID().toString().take(8)
    private var opened: String? = null

    /**
     * By default a Fixed crown/bridge case due in five days with no clinic.
     */
    private fun submit(by: StaffProfile, patient: String, caseClass: String = "Fixed", type: String = "Crown / Bridge",
                       due: LocalDate = LocalDate.now().plusDays(5), clientId: String? = null): CaseOrder = runBlocking {
        repo.submitCase(NewCaseOrder(
            submittedBy = by.id, patientRef = patient, caseType = type, caseClass = caseClass, rush = false,
            toothNumbers = listOf(8), dueDate = due.toString(), impressionType = "Digital Scan",
            retentionRequested = false, clientId = clientId,
        ))
    }

    private fun show() = rule.setContent { SnapDragonLabTheme { DashboardScreen(onCaseClick = { opened = it }) } }

    private fun scrollTo(node: SemanticsMatcher) =
        rule.waitUntil(20_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(node) }.isSuccess }

    /** Whether the dashboard list holds a node with this text (scrolling through it). */
    private fun shown(text: String) = runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess

    private fun pick(button: String, item: String) {
        scrollTo(hasText(button))
        rule.onNodeWithText(button).performClick()
        // Restricting the match to the popup keeps the same text elsewhere on screen from being
        // clicked.
        rule.onNode(hasText(item) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
    }

    /**
     * Takes the first text node containing prefix and parses the rest as an integer; -1 means no
     * such node or no number yet. Example: "Cases this month: 3" with prefix "Cases this month: "
     * gives 3.
     */
    private fun count(prefix: String): Int = rule.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes()
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.first()?.text?.removePrefix(prefix)?.toIntOrNull() } ?: -1

    @Test
    fun staffTotalsClinicStatsStatusChangeAndOpen() {
        val me = signInAs(Account.CLIENT)
        val clinic = runBlocking { repo.createClient("Clinic-$ref") }
        val case = submit(me, ref, clientId = clinic.id)
        signInAs(Account.ADMIN)
        show()
        // Waits for the totals to load before checking the delivered label.
        rule.waitUntil(20_000) { count("Cases this month: ") >= 1 }
        rule.onNodeWithText("Delivered this month: ", substring = true).assertExists()
        // The clinic has one case, so its stat reads ": 1".
        scrollTo(hasText("Clinic-$ref: 1"))
        rule.onNodeWithText("Clinic-$ref: 1").performClick()  // filters the cases to this clinic
        scrollTo(hasText("Patient: $ref"))
        pick("Status: Submitted", "In Design")
        eventually { runBlocking { repo.loadCaseById(case.id) }.status == "In Design" }
        rule.waitForText("Status: In Design")
        rule.onNodeWithText("Patient: $ref").performClick()
        assertEquals(case.id, opened)
    }

    @Test
    fun filtersNarrowTheActiveCases() {
        val me = signInAs(Account.CLIENT)
        val clinic = runBlocking { repo.createClient("Clinic-$ref") }
        val fixed = submit(me, "$ref-F", due = LocalDate.now().minusDays(1), clientId = clinic.id)
        submit(me, "$ref-R", "Removable", "Night Guard", clientId = clinic.id)
        val admin = signInAs(Account.ADMIN)
        // Assigns only the fixed case, so the Unassigned filter separates the two; client names
        // are then reloaded after the clinic was created.
        runBlocking { repo.updateAssignedTo(fixed.id, admin.id); SessionRepository.staffRepository.loadClientNames() }
        show()
        // Waits until the presence of the fixed (f) and removable (r) rows matches the expected
        // pair.
        fun rows(f: Boolean, r: Boolean) = rule.waitUntil(20_000) { shown("Patient: $ref-F") == f && shown("Patient: $ref-R") == r }
        pick("Client: All", "Clinic-$ref")
        rows(f = true, r = true)
        pick("Case class: All", "Removable"); rows(f = false, r = true)
        // Each filter goes back to All before the next, so only one narrows the list at a time.
        pick("Case class: Removable", "All")
        pick("Case type: All", "Crown / Bridge"); rows(f = true, r = false)
        pick("Case type: Crown / Bridge", "All")
        // The fixed case was assigned above, so only the removable one is unassigned.
        pick("Assignee: All", "Unassigned"); rows(f = false, r = true)
        pick("Assignee: Unassigned", "All")
        scrollTo(hasText("Late only"))
        // Only the fixed case is due yesterday, so late-only keeps it alone.
        rule.onNodeWithText("Late only").performClick(); rows(f = true, r = false)
        // A status replaces late-only.
        pick("Status: All", "Submitted"); rows(f = true, r = true)
    }

    @Test
    fun removableOnlySettingHidesFixedCases() {
        val me = signInAs(Account.CLIENT)
        submit(me, "$ref-F")
        submit(me, "$ref-R", "Removable", "Night Guard")
        signInAs(Account.ADMIN)
        show()
        rule.waitUntil(20_000) { shown("Patient: $ref-F") }
        try {
            // The setting changes while the screen is shown, so the list must update without
            // reopening; finally restores it for later tests.
            SessionRepository.setRemovableOnlyFilter(true)
            rule.waitUntil(20_000) { !shown("Patient: $ref-F") && shown("Patient: $ref-R") }
        } finally {
            SessionRepository.setRemovableOnlyFilter(false)
        }
    }

    @Test
    fun statusCalendarNavigatesAndOpensCasesFromDayDetails() {
        val me = signInAs(Account.CLIENT)
        // The case is due on the 15th of next month, so the calendar must be moved forward to
        // reach its due day.
        val next = YearMonth.now().plusMonths(1)
        val case = submit(me, ref, due = next.atDay(15))
        signInAs(Account.ADMIN)
        show()
        val title = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
        rule.waitForText(YearMonth.now().format(title))
        rule.onNodeWithContentDescription("Next month").performClick()
        rule.waitForText(next.format(title))
        scrollTo(hasText("15") and hasClickAction())  // clickable once a case is due that day
        rule.onNode(hasText("15") and hasClickAction()).performClick()
        // A due case's card in the day details reads "Due · Submitted".
        val dueCard = hasText("Patient: $ref") and hasText("Due · Submitted")
        scrollTo(dueCard)
        rule.onNode(dueCard).performClick()
        assertEquals(case.id, opened)

        opened = null
        scrollTo(hasText(next.format(title)))
        rule.onNodeWithContentDescription("Previous month").performClick()
        rule.waitForText(YearMonth.now().format(title))
        // Going back to the current month, today's cell opens the entry for the case's submission.
        val today = hasText(LocalDate.now().dayOfMonth.toString()) and hasClickAction()
        scrollTo(today)
        rule.onNode(today).performClick()
        val historyCard = hasText("Patient: $ref") and hasText("Submitted · ", substring = true)
        scrollTo(historyCard)
        rule.onNode(historyCard).performClick()
        assertEquals(case.id, opened)
    }

    @Test
    fun loadMoreShowsTheRowsPastTheFirstPage() {
        val me = signInAs(Account.CLIENT)
        val clinic = runBlocking { repo.createClient("Clinic-$ref") }
        // Sixteen cases are more than the first page shows, so one needs Load more; once
        // everything is loaded, the button goes away.
        repeat(16) { submit(me, "$ref-$it", clientId = clinic.id) }
        signInAs(Account.ADMIN)
        runBlocking { SessionRepository.staffRepository.loadClientNames() }
        show()
        pick("Client: All", "Clinic-$ref")
        rule.waitUntil(20_000) { shown("Load more") }
        assertFalse(shown("Patient: $ref-0"))  // the oldest is the 16th
        rule.onNodeWithText("Load more").performClick()
        rule.waitUntil(20_000) { shown("Patient: $ref-0") }
        assertFalse(shown("Load more"))
    }

    @Test
    fun clientSeesOnlyOwnCasesWithoutClinicStats() {
        val admin = signInAs(Account.ADMIN)
        submit(admin, "$ref-A")
        val me = signInAs(Account.CLIENT)
        submit(me, "$ref-C")
        show()
        // The totals load for the client too, but the clinic stats block must be absent.
        rule.waitUntil(20_000) { count("Cases this month: ") >= 1 }
        rule.onNodeWithText("Clinics this month").assertDoesNotExist()
        rule.waitUntil(20_000) { shown("Patient: $ref-C") }
        // The admin's case must not be listed for the client.
        assertFalse(shown("Patient: $ref-A"))
        shown("Patient: $ref-C")
        // useUnmergedTree also checks inner nodes: the client must have no clickable status
        // picker.
        rule.onAllNodes(hasText("Status: Submitted") and hasClickAction(), useUnmergedTree = true).assertCountEquals(0)
    }

    @Test
    fun aCaseInsertedElsewhereAppearsLive() {
        val admin = signInAs(Account.ADMIN)
        // A delivered case makes the delivered total at least one, so the stats are known to be
        // loaded before the baseline is read.
        runBlocking { repo.updateStatus(submit(admin, "$ref-D").id, "Delivered") }
        show()
        rule.waitUntil(20_000) { count("Delivered this month: ") >= 1 }
        val before = count("Cases this month: ")
        // Waits until the dashboard's realtime channel is subscribed; an earlier insert could pass
        // before the screen listens.
        eventually {
            SupabaseClientProvider.client.realtime.subscriptions["realtime:dashboard-cases-live"]
                ?.status?.value == RealtimeChannel.Status.SUBSCRIBED
        }
        // Inserted through the repository, not the screen, so only the live update can bring it
        // onto the list.
        submit(admin, "$ref-N")
        rule.waitUntil(20_000) { count("Cases this month: ") > before }
        rule.waitUntil(20_000) { shown("Patient: $ref-N") }
    }
}

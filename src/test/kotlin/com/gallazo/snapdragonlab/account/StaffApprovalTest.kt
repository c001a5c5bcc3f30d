/*
 * Drives the staff approval screen as the admin against the live backend, checking every edit by
 * re-reading the pending account's staff row, and checks that a refused write leaves an error for
 * its row. The first test runs approval, role, messaging visibility, specialty, driver flag and
 * name/phone edits in order. Each step waits for the database and then for the screen before the
 * next, because later lookups depend on earlier state: the second toggle in the row only appears
 * after the role change. The finally block writes every field back.
 */
package com.gallazo.snapdragonlab.account

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.account.StaffApprovalScreen
import com.gallazo.snapdragonlab.ui.account.StaffApprovalViewModel
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Id of the seeded pending account; it is also that row's list item key, which inRow scrolls to.
 */
private const val PENDING_ID = "00000000-0000-4000-a000-000000000004"

/** Edits the pending account's row and puts every field back afterwards. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StaffApprovalTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The select runs inside the eventually block, so each attempt reads the current stored row;
     * decodeSingle needs exactly one row with this id.
     */
    private fun saved(check: (StaffProfile) -> Boolean) = eventually {
        check(runBlocking {
            SupabaseClientProvider.client.from("staff").select { filter { eq("id", PENDING_ID) } }.decodeSingle<StaffProfile>()
        })
    }

    /** The [nth] node matching [m] below the pending account's e-mail, i.e. in its row. */
    private fun inRow(m: SemanticsMatcher, nth: Int = 0): SemanticsNodeInteraction {
        // Scrolling by item key first makes sure the pending row is composed before node bounds
        // are read.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(PENDING_ID)
        val top = rule.onNodeWithText(Account.PENDING.email).fetchSemanticsNode().boundsInRoot.top
        val nodes = rule.onAllNodes(m).fetchSemanticsNodes()
        // Keeps only matches whose top lies below the e-mail's top, sorts them top-down and takes
        // the nth. Example: tops 100, 640 and 700 with the e-mail at 600 leave [640, 700], so nth
        // = 1 picks 700. An nth past the end throws.
        return rule.onAllNodes(m)[nodes.indices.filter { nodes[it].boundsInRoot.top > top }.sortedBy { nodes[it].boundsInRoot.top }[nth]]
    }

    private fun pick(menu: String, option: String) {
        // The menu may not be matchable yet, so the click is retried until it succeeds; the option
        // is then found by text anywhere, not through inRow.
        until { runCatching { inRow(hasText(menu)).performClick() }.isSuccess }
        rule.onNodeWithText(option).performClick()
    }

    /**
     * Each poll first runs pending main-looper tasks, so callbacks and recompositions land before
     * the condition is checked; waitUntil fails after 20 s.
     */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun adminApprovesAndEditsAStaffRow() {
        signInAs(Account.ADMIN)
        try {
            rule.setContent { SnapDragonLabTheme { StaffApprovalScreen(onBack = {}) } }
            // Scrolls to each seed account's e-mail, retrying until it is loaded, so every row
            // exists before counts are taken.
            for (account in Account.values()) until {
                runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(account.email)) }.isSuccess
            }
            rule.onNodeWithText("PENDING", substring = true).assertExists()
            inRow(hasText("Approve")).performClick()
            saved { it.approved }
            // Once this row is approved no Approve button is left; after revoking, exactly one
            // comes back.
            until { count("Approve") == 0 }
            rule.onNodeWithText("PENDING", substring = true).assertDoesNotExist()
            inRow(hasText("Revoke Access")).performClick()
            saved { !it.approved }
            until { count("Approve") == 1 }

            // Baseline for the other rows; the role change must add exactly one messaging toggle,
            // and reverting must remove it.
            val userHides = count("Hide from messaging")
            pick("Role: User", "Approved Staff")
            saved { it.role == "Approved Staff" }
            until { count("Hide from messaging") == userHides + 1 }
            // Index 1 is the second toggle below the e-mail; the first one is the driver switch
            // used further down.
            inRow(isToggleable(), 1).performClick()
            saved { it.hiddenFromMessaging }
            pick("Role: Approved Staff", "User")
            saved { it.role == "User" }
            until { count("Hide from messaging") == userHides }

            pick("Specialty: None", "Removable")
            saved { it.specialty == "Removable" }
            pick("Specialty: Removable", "None")
            saved { it.specialty == null }

            inRow(isToggleable()).performClick()
            saved { it.isDriver }

            // The name field still holds the seeded name, so it is matched by that text.
            rule.onNode(hasText("Pat Pending")).performTextReplacement("Pat Renamed")
            inRow(hasText("Phone")).performTextReplacement("555-0177")
            inRow(hasText("SAVE")).performClick()
            saved { it.name == "Pat Renamed" && it.phone == "555-0177" }
        } finally {
            // Runs even after a failed assertion: puts the seed row back to unapproved User, with
            // no specialty, driver or hidden flag, and the original name with no phone.
            runBlocking {
                with(SessionRepository.staffRepository) {
                    setApproved(PENDING_ID, false); setRole(PENDING_ID, "User"); setSpecialty(PENDING_ID, null)
                    setDriver(PENDING_ID, false); setHiddenFromMessaging(PENDING_ID, false)
                    setNamePhone(PENDING_ID, "Pat Pending", null)
                }
            }
        }
    }

    @Test
    fun aRejectedSaveShowsOnItsRow() {
        val admin = signInAs(Account.ADMIN)
        // A view model with no screen; only its saveErrors map is read.
        val vm = StaffApprovalViewModel()
        // Each save goes to a row id the database can't read, so the write is refused.
        val saves = listOf<(StaffProfile) -> Unit>(
            vm::toggleApproval, { vm.updateRole(it, "User") }, { vm.updateSpecialty(it, "Fixed") },
            { vm.updateDriver(it, true) }, { vm.updateHiddenFromMessaging(it, true) },
        )
        // Each save uses its own row id, so one refusal's error can't satisfy another's check;
        // each error is awaited before the next save.
        saves.forEachIndexed { i, save ->
            val row = admin.copy(id = "refused-row-$i")
            save(row)
            eventually { vm.saveErrors.value[row.id] != null }
        }
    }
}

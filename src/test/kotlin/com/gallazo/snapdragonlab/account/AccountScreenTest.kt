/*
 * Drives AccountScreen under Robolectric against the running backend, with seed accounts signed in
 * through SessionRepository. The tests check which rows each role sees, run a clock-in and
 * clock-out round trip whose length is forced by backdating the stored clock_in, walk time-off
 * date checks through to a saved request, and flip the shared removable-only setting. Each
 * `finally` closes any shift left open or puts the setting back, so later tests start from the
 * same backend and session state.
 */
package com.gallazo.snapdragonlab.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.account.AccountScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A getter, so each use reads whatever payroll repository SessionRepository holds at that
     * moment.
     */
    private val payroll get() = SessionRepository.payrollRepository

    /**
     * Both navigation callbacks are no-ops here; only the first test records them.
     */
    private fun show(profile: StaffProfile) = rule.setContent { SnapDragonLabTheme { AccountScreen(profile, {}, {}) } }

    /**
     * Scrolling first lets rows below the visible part of the configured screen size be found and
     * clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    @Test
    fun profileShownAndRoleBranches() {
        // Held in Compose state so that signing in as another account later recomposes the same
        // screen with the new profile.
        var profile by mutableStateOf(signInAs(Account.ADMIN))
        // Each callback appends a marker, so the final string shows both which ones fired and in
        // what order.
        var opened = ""
        rule.setContent {
            SnapDragonLabTheme { AccountScreen(profile, { opened += "edit;" }, { opened += "staff;" }) }
        }
        listOf("Signed In As", "Ada Admin", "admin@snapdragonlab.test", "Role: Administrator", "Time Clock",
            "Time Off", "Version 2.4", "Sign Out", "Check for Updates").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Location Tracking").assertDoesNotExist()
        click("Edit Profile")
        click("Staff Approvals")
        assertEquals("edit;staff;", opened)
        profile = signInAs(Account.CLIENT)
        // Waits because the client profile reaches the screen only through recomposition.
        rule.waitForText("Role: User")
        // For the client role the staff-only rows are absent altogether, not just disabled.
        listOf("Staff Approvals", "Time Clock", "Time Off").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun timeClockOpensAndClosesShiftAndListsHours() {
        val me = signInAs(Account.ADMIN)
        try {
            show(me)
            rule.waitForText("Not clocked in.")
            click("Clock In")
            rule.waitForText("Clocked in since", substring = true)
            // Fails with a NullPointerException if clocking in created no open entry.
            val entry = runBlocking { payroll.loadOpenTimeEntry(me.id) }!!
            // A shift of k hundredths of an hour, so its row is told apart from earlier ones.
            val k = (1..99).random()
            runBlocking {
                // One hundredth of an hour is 36 seconds, so moving clock_in back k*36 seconds
                // makes the shift k hundredths long; with k = 7 it is moved back 252 seconds and
                // listed as "0.07 hrs".
                SupabaseClientProvider.client.from("time_entries").update({
                    set("clock_in", Instant.now().minusSeconds(k * 36L).toString())
                }) { filter { eq("id", entry.id) } }
            }
            click("Clock Out")
            rule.waitForText("Not clocked in.")
            rule.waitForText("Recent Shifts")
            rule.waitForText("0.%02d hrs".format(k))
            // After clocking out, no open entry may remain for this staff member.
            assertNull(runBlocking { payroll.loadOpenTimeEntry(me.id) })
        } finally {
            // Closes any shift left open if an assertion failed, so the next test sees "Not
            // clocked in.".
            runBlocking { payroll.loadOpenTimeEntry(me.id)?.let { payroll.clockOut(it.id) } }
        }
    }

    @Test
    fun timeOffChecksDatesThenSubmits() {
        val me = signInAs(Account.ADMIN)
        show(me)
        // A random start within about 5000 days of a fixed base makes it unlikely that an earlier
        // run left a request with the same start date, which matters because the lookup below
        // takes the first match.
        val start = LocalDate.of(2040, 1, 1).plusDays((0..5000L).random())
        fun dates(from: String, to: String) {
            type("Start Date (YYYY-MM-DD)", from)
            type("End Date (YYYY-MM-DD)", to)
            click("Submit Request")
        }
        // A date that cannot exist must be reported as invalid before any range check.
        dates("2040-02-30", "$start")
        rule.waitForText("Enter valid dates (YYYY-MM-DD).")
        // An end one day before the start passes parsing but fails the ordering rule.
        dates("$start", "${start.minusDays(1)}")
        rule.waitForText("End date must be on or after the start date.")
        // Notes made only of spaces must be saved as a null reason, as asserted below.
        type("Notes", "   ")
        dates("$start", "${start.plusDays(2)}")
        rule.waitForText("Request submitted.")
        rule.waitForText("$start to ${start.plusDays(2)}")
        rule.onNodeWithText("My Requests").assertExists()
        // `first` throws if no request with this start date was saved.
        val mine = runBlocking { payroll.loadMyTimeOffRequests(me.id) }.first { it.startDate == "$start" }
        assertEquals("pending", mine.status)
        assertNull(mine.reason)
    }

    @Test
    fun removableOnlySwitchChangesSharedSetting() {
        // The filter lives in SessionRepository and outlives this test, so its value is kept and
        // restored in `finally`.
        val before = SessionRepository.removableOnlyFilter.value
        try {
            show(signInAs(Account.ADMIN))
            // `onNode` requires exactly one match, so this switch must be the only toggleable node
            // on the admin screen.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            assertEquals(!before, SessionRepository.removableOnlyFilter.value)
            // No scroll is needed the second time, because the switch is already in view.
            rule.onNode(isToggleable()).performClick()
            assertEquals(before, SessionRepository.removableOnlyFilter.value)
        } finally {
            SessionRepository.setRemovableOnlyFilter(before)
        }
    }
}

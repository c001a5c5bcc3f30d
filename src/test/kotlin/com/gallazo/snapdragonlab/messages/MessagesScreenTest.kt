/*
 * Exercises the contact list of MessagesScreen for different signed-in accounts. Seeded flags are
 * changed through staffRepository and restored in finally blocks, so later tests see the original
 * data even when an assertion fails. The first test hides one client from messaging, checks what
 * the admin sees, and checks that clicking a contact passes its id to onContactClick. The second
 * approves the pending account for its duration and compares the client's and the staff member's
 * lists.
 */
package com.gallazo.snapdragonlab.messages

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.messages.MessagesScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MessagesScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun contactsLeaveOutMeAndHiddenAndOpenThread() {
        signInAs(Account.ADMIN)
        val staff = SessionRepository.staffRepository
        runBlocking { staff.setHiddenFromMessaging(CLIENT_ID, true) }
        try {
            var opened: String? = null
            rule.setContent { SnapDragonLabTheme { MessagesScreen(onContactClick = { opened = it }) } }
            // Waiting for a contact that must appear shows the list has loaded, so the
            // assertDoesNotExist checks below cannot pass merely because loading is unfinished.
            rule.waitForText("Sam Staff")
            rule.onNodeWithText("Messages").assertExists()
            // The signed-in admin is left out of their own contact list.
            rule.onNodeWithText("Ada Admin").assertDoesNotExist()
            rule.onNodeWithText("Dr. Casey Client").assertDoesNotExist()
            rule.onNodeWithText("Sam Staff").performClick()
            assertEquals(STAFF_ID, opened)
        } finally {
            runBlocking { staff.setHiddenFromMessaging(CLIENT_ID, false) }
        }
    }

    /** Issue #13: a client messages staff and administrators only; staff see every client. */
    @Test
    fun aClientSeesNoOtherClient_whileStaffSeeBothClients() {
        signInAs(Account.ADMIN)
        val staff = SessionRepository.staffRepository
        // The account awaiting approval, approved, is a second client ("User").
        runBlocking { staff.setApproved(PENDING_ID, true) }
        try {
            signInAs(Account.CLIENT)
            rule.setContent { SnapDragonLabTheme { MessagesScreen(onContactClick = {}) } }
            rule.waitForText("Sam Staff")
            rule.onNodeWithText("Ada Admin").assertExists()
            rule.onNodeWithText("Pat Pending").assertDoesNotExist()
            // The content is not set again, so this relies on the screen reloading for the new
            // session; waiting for Pat Pending shows the staff list has arrived.
            signInAs(Account.STAFF)
            rule.waitForText("Pat Pending")
            rule.onNodeWithText("Dr. Casey Client").assertExists()
        } finally {
            runBlocking { staff.setApproved(PENDING_ID, false) }
        }
    }
}

/**
 * Ids of seeded accounts that the tests expect to be named Ada Admin, Sam Staff, Dr. Casey Client
 * and Pat Pending; ThreadScreenTest and MessageNotificationTest use them too.
 */
const val ADMIN_ID = "00000000-0000-4000-a000-000000000001"
const val STAFF_ID = "00000000-0000-4000-a000-000000000002"
const val CLIENT_ID = "00000000-0000-4000-a000-000000000003"
const val PENDING_ID = "00000000-0000-4000-a000-000000000004"

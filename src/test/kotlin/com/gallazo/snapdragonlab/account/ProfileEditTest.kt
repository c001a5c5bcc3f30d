/*
 * Tests ProfileEditScreen on the pending account: saving sends a picked photo to the avatars
 * storage bucket, updates the profile fields and refreshes the session profile, and the password
 * form is checked for mismatched and short input before a real change. Photo picking is simulated
 * by answering the activity-for-result intent the screen starts through the shadow activity. Each
 * test restores what it changed, the old profile fields in one and the seed password in the other,
 * so other tests can still sign in and find the seed profile.
 */
package com.gallazo.snapdragonlab.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.ProfileUpdate
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.account.ProfileEditScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.storage.storage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On the pending account, restored afterwards. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileEditTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Back navigation is a no-op; the tests stay on this screen.
     */
    private fun show(profile: StaffProfile) =
        rule.setContent { SnapDragonLabTheme { ProfileEditScreen(profile, onBack = {}) } }

    /**
     * `hasText` matches a field's label or its current contents, so the name field can be found by
     * the name it currently holds.
     */
    private fun type(field: String, text: String) =
        rule.onNode(hasText(field)).performScrollTo().performTextReplacement(text)

    @Test
    fun saveUploadsAvatarUpdatesRowAndRefreshesProfile() {
        // The profile as it was before editing, kept to restore every field in `finally`.
        val before = signInAs(Account.PENDING)
        try {
            show(before)
            rule.onNodeWithText("Pat Pending").assertExists()
            // Arbitrary bytes, compared one for one against the downloaded avatar.
            val bytes = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 4)
            val photo = File.createTempFile("avatar", ".jpg").apply { writeBytes(bytes) }
            // The click starts an activity for a result, which the shadow activity records instead
            // of launching.
            rule.onNodeWithText("Change Photo").performClick()
            val activity = shadowOf(rule.activity)
            // Answers that recorded request with success and a file URI, as a photo picker would.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            type("Pat Pending", "Pat Edited")
            type("Phone", "555-0144")
            type("City", "Springfield")
            rule.onNodeWithText("Save").performScrollTo().performClick()
            rule.waitForText("Profile saved.")
            // The pending account stays in PendingApproval, so the cast holds; its profile must
            // already show the saved values.
            val now = (SessionRepository.state.value as SessionState.PendingApproval).profile
            assertEquals(listOf("Pat Edited", "555-0144", "Springfield"), listOf(now.name, now.phone, now.city))
            // `avatarPath!!` fails if saving set no path; the download must return exactly the
            // uploaded bytes.
            assertArrayEquals(bytes, runBlocking { SupabaseClientProvider.client.storage.from("avatars").downloadPublic(now.avatarPath!!) })
        } finally {
            runBlocking {
                // Writes back the old fields, including the old avatar path, so the seed profile
                // is as before.
                SessionRepository.staffRepository.updateOwnProfile(before.id, with(before) {
                    ProfileUpdate(name, phone, addressLine1, city, state, zip, avatarPath)
                })
            }
        }
    }

    @Test
    fun changePasswordChecksThenChanges() {
        val me = signInAs(Account.PENDING)
        // Fourteen characters, which meets the minimum of 8 enforced below.
        val newPassword = "pending-pass-2"
        show(me)
        fun attempt(current: String, new: String, confirm: String) {
            type("Current Password", current)
            type("New Password", new)
            type("Confirm New Password", confirm)
            rule.onNodeWithText("Update Password").performScrollTo().performClick()
        }
        // "short" and "other" differ, so the mismatch message appears even though both are also
        // too short, which shows the match check comes first.
        attempt(Account.PENDING.password, "short", "other")
        rule.waitForText("New passwords don't match.")
        // Matching, but only 5 characters, so the length rule rejects it.
        attempt(Account.PENDING.password, "short", "short")
        rule.waitForText("New password must be at least 8 characters.")
        // Declared outside `try` so the result of the restore in `finally` can be checked
        // afterwards.
        var restored: Result<Unit>? = null
        try {
            attempt(Account.PENDING.password, newPassword, newPassword)
            rule.waitForText("Password changed.")
        } finally {
            // Runs even if the UI step failed, and uses the new password as the current one to put
            // the seed password back.
            restored = runBlocking { SessionRepository.changePassword(me.email, newPassword, Account.PENDING.password) }
        }
        // Changing it back with the new password proves the change took.
        assertTrue(restored!!.isSuccess)
    }
}

/*
 * Drives ThreadScreen as the staff account, mostly in the thread with the admin, and checks each
 * result both on screen and in the rows returned by loadThread. openThread builds the view model
 * from a SavedStateHandle holding contactId, the way navigation would supply it. pickFile answers
 * the attach picker with a three-byte content Uri registered on the shadow content resolver. Every
 * body and file name carries a random tag, so checks against the shared database find only this
 * run's rows.
 */
package com.gallazo.snapdragonlab.messages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.NewDirectMessage
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.messages.ThreadScreen
import com.gallazo.snapdragonlab.ui.messages.ThreadViewModel
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.util.UUID

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ThreadScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so every use reads the repository of the session current at that moment rather
     * than at construction.
     */
    private val repo get() = SessionRepository.messagesRepository
    private val tag = UUID.randomUUID().toString().take(8)

    /** Staff opens the thread with the administrator (or with [contactId]). */
    private fun openThread(contactId: String = ADMIN_ID) {
        signInAs(Account.STAFF)
        rule.setContent {
            SnapDragonLabTheme {
                ThreadScreen(onBack = {}, viewModel = viewModel { ThreadViewModel(SavedStateHandle(mapOf("contactId" to contactId))) })
            }
        }
        // Only the admin's name is known in advance; with any other contactId the caller waits for
        // its own condition.
        if (contactId == ADMIN_ID) rule.waitForText("Ada Admin")
    }

    /** Picks a 3-byte file through the "Attach file" picker; returns its name once shown. */
    private fun pickFile(): String {
        val name = "scan-$tag.stl"
        val uri = Uri.parse("content://msgtest/$name")
        // Registered before the click so the stream is ready when the screen opens the Uri from
        // the picker result.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        rule.onNodeWithContentDescription("Attach file").performClick()
        val activity = shadowOf(rule.activity)
        // Takes the intent the attach click started and answers it as if the user had chosen the
        // file, delivering the Uri to the screen's result callback.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForText(name)
        return name
    }

    private fun thread() = runBlocking { repo.loadThread(STAFF_ID, ADMIN_ID) }

    @Test
    fun showsThreadMarksReadAndSends() {
        val theirs = "from admin $tag"
        runBlocking { repo.sendMessage(NewDirectMessage(ADMIN_ID, STAFF_ID, theirs)) }
        openThread()
        rule.waitForText(theirs)
        // Opening the thread should set readAt on the incoming message; it is polled because the
        // update happens in the background.
        eventually { thread().single { it.body == theirs }.readAt != null }
        val mine = "from staff $tag"
        rule.onNodeWithText("Message").performTextInput(mine)
        rule.onNodeWithText("Send").performClick()
        rule.waitForText(mine)
        // The older message's top edge must be above the newer one's, so the thread runs oldest
        // first.
        assertTrue(rule.onNodeWithText(theirs).getBoundsInRoot().top < rule.onNodeWithText(mine).getBoundsInRoot().top)
        assertEquals(STAFF_ID, thread().single { it.body == mine }.senderId)
    }

    @Test
    fun attachesSendsAndOpensFile() {
        openThread()
        val name = pickFile()
        rule.onNodeWithContentDescription("Remove attachment").assertExists()
        rule.onNodeWithText("Send").performClick()
        // A stored row with this name, a size of 3 and a URL shows the upload and the insert both
        // finished.
        eventually { thread().any { it.fileName == name && it.fileSize == 3L && it.fileUrl != null } }
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
        val activity = shadowOf(rule.activity)
        var view: Intent? = null
        eventually {
            // Drains the started activities and keeps the first view intent; any other started
            // intents are discarded along the way.
            view = generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            view != null
        }
        // The Uri doubles as the failure message, so a failed run shows what was opened; the link
        // must carry a token query parameter.
        assertTrue(view!!.dataString!!, view!!.dataString!!.contains("token="))
    }

    @Test
    fun sendNeedsTextOrFileAndRemoveDropsTheFile() {
        openThread()
        rule.onNodeWithText("Send").assertIsNotEnabled()
        // Whitespace only still counts as no text.
        rule.onNodeWithText("Message").performTextInput("   ")
        rule.onNodeWithText("Send").assertIsNotEnabled()
        val name = pickFile()
        rule.onNodeWithText("Send").assertIsEnabled()
        rule.onNodeWithContentDescription("Remove attachment").performClick()
        rule.onNodeWithText(name).assertDoesNotExist()
        rule.onNodeWithText("Send").assertIsNotEnabled()
    }

    @Test
    fun aFailedSendShowsTheErrorAndKeepsTextAndFile() {
        // A contact whose account no longer exists: the database refuses the message.
        openThread(UUID.randomUUID().toString())
        val text = "kept $tag"
        rule.onNodeWithText("Message").performTextInput(text)
        val name = pickFile()
        rule.onNodeWithText("Send").performClick()
        // The error comes back from the failed insert; the checks below show that neither the text
        // nor the file was cleared and that Send stays usable for a retry.
        rule.waitForText("violates foreign key constraint", substring = true)
        rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText(name).assertExists()
        rule.onNodeWithText("Send").assertIsEnabled()
    }

    @Test
    fun newMessageAppearsLive() {
        // Read before openThread so awaitJoined waits for the channel this screen subscribes, not
        // a stale one with the same topic.
        val old = SupabaseClientProvider.client.realtime.subscriptions[TOPIC]
        openThread()
        awaitJoined(TOPIC, old)
        val live = "live $tag"
        runBlocking { repo.sendMessage(NewDirectMessage(ADMIN_ID, STAFF_ID, live)) }
        rule.waitForText(live)
    }

    private companion object {
        /**
         * The key the thread screen's realtime channel is expected under in the subscriptions map,
         * built from the admin contact's id.
         */
        const val TOPIC = "realtime:messages-thread-$ADMIN_ID"
    }
}

/** Waits until a channel of that topic other than [old] has joined. */
fun awaitJoined(topic: String, old: RealtimeChannel?) = eventually {
    // A channel counts only when present, not the very object passed as old, and SUBSCRIBED;
    // identity is compared because a replacement channel has the same topic.
    val ch = SupabaseClientProvider.client.realtime.subscriptions[topic]
    ch != null && ch !== old && ch.status.value == RealtimeChannel.Status.SUBSCRIBED
}

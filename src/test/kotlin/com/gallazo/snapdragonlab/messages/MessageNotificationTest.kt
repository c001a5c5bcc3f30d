/*
 * Checks that a message sent to the signed-in staff account raises a notification titled with the
 * sender's name, and that the staff's own message does not. The test grants the notification
 * permission and remembers the channel already stored under the staff notify topic. It then signs
 * in and waits for a new channel to join before sending, so the inserts reach a live subscription.
 * Both messages carry a random tag, and the check reads the notifications recorded by the shadow
 * NotificationManager.
 */
package com.gallazo.snapdragonlab.messages

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.NewDirectMessage
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MessageNotificationTest {
    @Test
    fun messageToMeIsNotifiedWithSenderNameMineIsNot() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val topic = "realtime:messages-notify-$STAFF_ID"
        // Read before sign-in so awaitJoined can tell the channel this sign-in opens from one left
        // over by an earlier test.
        val old = SupabaseClientProvider.client.realtime.subscriptions[topic]
        signInAs(Account.STAFF)
        awaitJoined(topic, old)
        val tag = UUID.randomUUID().toString().take(8)
        runBlocking {
            SessionRepository.messagesRepository.sendMessage(NewDirectMessage(STAFF_ID, ADMIN_ID, "mine $tag"))
            SessionRepository.messagesRepository.sendMessage(NewDirectMessage(ADMIN_ID, STAFF_ID, "to me $tag"))
        }
        val shadow = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Matches on the exact body text, so notifications from earlier runs with other tags never
        // count.
        fun posted(body: String) = shadow.allNotifications.filter { it.extras.getString(Notification.EXTRA_TEXT) == body }
        eventually { posted("to me $tag").isNotEmpty() }
        assertEquals("Ada Admin", posted("to me $tag").single().extras.getString(Notification.EXTRA_TITLE))
        // The own message was sent first, so by the time the incoming one has shown up it had the
        // same chance to be notified.
        assertEquals(0, posted("mine $tag").size)
    }
}

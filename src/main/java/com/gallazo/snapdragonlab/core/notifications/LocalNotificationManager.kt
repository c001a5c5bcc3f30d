/*
 * Posts local Android notifications for direct messages inserted into the public messages table,
 * using a Supabase realtime channel named for the user. init stores the application context and
 * creates the high-importance channel that every notification uses, so it has to run before notify
 * can post anything. startListening replaces any earlier listener: stopListening cancels the
 * stored job and leaves the old channel, then listen waits for that channel name to be free, opens
 * a new channel and collects insert events. Each matching insert gets a sender title and is posted
 * as one notification keyed by the message id.
 */
package com.gallazo.snapdragonlab.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.gallazo.snapdragonlab.core.realtime.awaitChannelGone
import com.gallazo.snapdragonlab.core.realtime.leaveOnce
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.DirectMessage
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.Serializable

object LocalNotificationManager {

    private const val CHANNEL_ID = "messages"
    /**
     * Holds the current listener's job; listen overwrites the launched job with the collection job
     * once the flow has started.
     */
    private var listenJob: Job? = null
    private var activeChannel: RealtimeChannel? = null
    /**
     * Application context kept by init; while it is null, notify returns without posting.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        // Creating a channel with an existing id does not add a second one, so repeated init calls
        // keep a single messages channel.
        val channel = NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    fun startListening(scope: CoroutineScope, myId: String) {
        stopListening()
        // A channel of this name left by an earlier listener must be gone before a new one is made
        // (awaitChannelGone), so the listener is set up in a coroutine.
        listenJob = scope.launch { listen(this, myId) }
    }

    private suspend fun listen(scope: CoroutineScope, myId: String) {
        SupabaseClientProvider.client.realtime.awaitChannelGone("messages-notify-$myId")
        val ch = SupabaseClientProvider.client.realtime.channel("messages-notify-$myId")
        // Stored so stopListening can leave this channel later.
        activeChannel = ch

        listenJob = ch
            .postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "messages"
            }
            .filterIsInstance<PostgresAction.Insert>()
            .onEach { action ->
                val message = runCatching { action.decodeRecord<DirectMessage>() }
                    .getOrNull() ?: return@onEach

                // Only notify for messages addressed to us that we did not send ourselves
                if (message.recipientId == myId && message.senderId != myId) {
                    notify(message)
                }
            }
            .launchIn(scope)

        // Subscribing starts only after postgresChangeFlow has registered the messages table
        // listener on the channel.
        scope.launch {
            ch.subscribe()
        }
    }

    fun stopListening() {
        listenJob?.cancel()
        listenJob = null
        // activeChannel is cleared before the leave is launched, so a second stopListening call
        // finds null and launches no further leave for the same channel. The leave runs in its own
        // IO scope, so cancelling the listener's scope does not cancel it.
        activeChannel?.let { ch ->
            activeChannel = null
            CoroutineScope(Dispatchers.IO).launch { ch.leaveOnce() }
        }
    }

    private suspend fun notify(message: DirectMessage) {
        // Returns silently when init was never called.
        val context = appContext ?: return
        // Cached profile name first, then the staff table, then a generic title
        val senderName = SessionRepository.staffRepository.profileNameById.value[message.senderId]
            ?: runCatching {
                val row = SupabaseClientProvider.client.from("staff")
                    .select(Columns.raw("name, email")) {
                        filter { eq("id", message.senderId) }
                    }
                    .decodeList<SenderNameRow>()
                    .first()
                // A null or blank name falls back to the email; for example, a name made only of
                // spaces gives the email as the title.
                row.name?.takeIf { it.isNotBlank() } ?: row.email
            }.getOrNull()
            ?: "New Message"

        // On API 33 and later, posting needs the runtime POST_NOTIFICATIONS grant. Without it the
        // message is dropped, after the sender lookup has already run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(senderName)
            .setContentText(message.body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The message id's hash is the notification id, so a repeated insert event for the same
        // message replaces its notification instead of adding another.
        NotificationManagerCompat.from(context).notify(message.id.hashCode(), notification)
    }

    /**
     * Row shape for the staff lookup. email has no default, so a row without it fails to decode.
     */
    @Serializable
    private data class SenderNameRow(
        val name: String? = null,
        val email: String
    )
}

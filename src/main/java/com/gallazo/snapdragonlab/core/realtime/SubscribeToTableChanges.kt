package com.gallazo.snapdragonlab.core.realtime

import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Joins the realtime channel [channelName] for every change to [table] (schema public) and calls
 * [onChange] for each one, in this scope. The channel is left when the scope ends.
 */
fun CoroutineScope.subscribeToTableChanges(channelName: String, table: String, onChange: () -> Unit) {
    val scope = this
    val realtime = SupabaseClientProvider.client.realtime
    launch {
        // realtime.channel() hands back a channel of the same name that an earlier scope left
        // joined, and a change flow added after joining receives nothing, so that one goes first.
        realtime.awaitChannelGone(channelName)
        val channel = realtime.channel(channelName)
        // The change flow is registered before subscribing; the channel only delivers changes
        // registered before subscribe.
        channel.postgresChangeFlow<PostgresAction>(schema = "public") { this.table = table }
            .onEach { onChange() }
            .launchIn(scope)
        scope.coroutineContext[Job]?.invokeOnCompletion {
            // The scope is gone, so leaving runs in its own scope. A channel already replaced by a
            // newer one of the same name was left then. The server's close removes it from the
            // client (see awaitChannelGone).
            CoroutineScope(Dispatchers.IO).launch {
                if (realtime.subscriptions[channel.topic] === channel) channel.leaveOnce()
            }
        }
        runCatching { channel.subscribe() }
    }
}

/**
 * Returns once no channel named [channelName] is left on the client, leaving it first if it is
 * joined. The server answers a leave with a close that the client routes by name and that closes
 * whichever channel of that name it holds then, so a new channel of the name is made only after
 * that close has removed the old one. Waits in real time (Dispatchers.IO), whatever the caller's
 * dispatcher.
 */
internal suspend fun Realtime.awaitChannelGone(channelName: String) = withContext(Dispatchers.IO) {
    val topic = "realtime:$channelName"
    val old = subscriptions[topic] ?: return@withContext
    val joined = old.status.value != RealtimeChannel.Status.UNSUBSCRIBED
    old.leaveOnce()
    // The close comes right after the reply to the leave; a channel that never joined gets none.
    withTimeoutOrNull(if (joined) 2_000 else 500) { while (subscriptions[topic] === old) delay(20) }
    // No close came (never joined, or offline): dropped here.
    if (subscriptions[topic] === old) runCatching { removeChannel(old) }
}

private val leaving = Mutex()

/**
 * Leaves this channel unless it is leaving already. Each leave brings back its own close, so a
 * channel left twice would close a newer channel of its name; the check runs one at a time.
 */
internal suspend fun RealtimeChannel.leaveOnce() = leaving.withLock {
    if (status.value == RealtimeChannel.Status.SUBSCRIBED || status.value == RealtimeChannel.Status.SUBSCRIBING) {
        runCatching { unsubscribe() }
    }
}

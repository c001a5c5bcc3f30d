package com.gallazo.snapdragonlab.core.realtime

import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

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
        realtime.subscriptions["realtime:$channelName"]?.let { runCatching { realtime.removeChannel(it) } }
        val channel = realtime.channel(channelName)
        // The change flow is registered before subscribing; the channel only delivers changes
        // registered before subscribe.
        channel.postgresChangeFlow<PostgresAction>(schema = "public") { this.table = table }
            .onEach { onChange() }
            .launchIn(scope)
        scope.coroutineContext[Job]?.invokeOnCompletion {
            // The scope is gone, so leaving runs in its own scope. A channel already replaced by a
            // newer one of the same name was left then.
            CoroutineScope(Dispatchers.IO).launch {
                if (realtime.subscriptions[channel.topic] === channel) {
                    runCatching { realtime.removeChannel(channel) }
                }
            }
        }
        runCatching { channel.subscribe() }
    }
}

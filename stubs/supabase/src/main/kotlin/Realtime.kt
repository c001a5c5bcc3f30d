// Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
// Realtime.kt: /realtime/v1/websocket, Phoenix-channel messages (vsn 1.0.0 JSON): join with postgres_changes,
// heartbeat, access_token, leave; the inserts, updates and deletes made through /rest/v1 go to matching channels.
package supabasestub

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class RealtimeHub(private val db: Db) {
    /** One postgres_changes registration of a joined channel; [config] is echoed back with its id. */
    class Listener(val id: Long, val config: JsonObject) {
        private fun str(k: String) = config[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        val schema = str("schema") ?: "public"
        val table = str("table")
        val event = str("event") ?: "*"
        val filter = str("filter")
    }

    private val nextId = AtomicLong(1)

    /** session -> topic -> listeners */
    private val sessions = ConcurrentHashMap<DefaultWebSocketServerSession, ConcurrentHashMap<String, List<Listener>>>()

    private fun message(topic: String, event: String, payload: JsonElement, ref: String?) =
        JsonObject(mapOf("topic" to JsonPrimitive(topic), "event" to JsonPrimitive(event), "payload" to payload, "ref" to JsonPrimitive(ref))).toString()

    private fun reply(topic: String, ref: String?, response: JsonObject = JsonObject(emptyMap())) =
        message(topic, "phx_reply", jsonObj("status" to "ok", "response" to response), ref)

    /** Realtime's filter `column=op.value` (eq, neq, lt, lte, gt, gte, in) against a row. */
    private fun matches(filter: String?, record: JsonObject): Boolean {
        if (filter.isNullOrBlank()) return true
        val col = filter.substringBefore('=')
        val op = filter.substringAfter('=').substringBefore('.')
        val value = filter.substringAfter('=').substringAfter('.')
        val actual = record[col]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        val cmp = { actual?.let { a -> a.toDoubleOrNull()?.let { d -> value.toDoubleOrNull()?.let { d.compareTo(it) } } ?: a.compareTo(value) } }
        return when (op) {
            "eq" -> actual == value
            "neq" -> actual != value
            "lt" -> (cmp() ?: return false) < 0
            "lte" -> (cmp() ?: return false) <= 0
            "gt" -> (cmp() ?: return false) > 0
            "gte" -> (cmp() ?: return false) >= 0
            "in" -> actual in value.removePrefix("(").removeSuffix(")").split(',').map { it.trim().trim('"') }
            else -> false
        }
    }

    /** Sends each change to every joined channel with a listener for its table and event. */
    suspend fun publish(changes: List<RestApi.Change>) {
        for (change in changes) {
            val record = change.record?.let { Json.parseToJsonElement(it).jsonObject }
            val old = change.old?.let { Json.parseToJsonElement(it).jsonObject }
            val t = db.tables[change.table] ?: continue
            val columns = JsonArray(t.columns.keys.map { jsonObj("name" to it, "type" to t.udtNames[it]) })
            // commit_timestamp is the time of publishing, not of the commit. old_record carries
            // the whole old row for updates and deletes, whereas Supabase Realtime sends only the
            // primary-key columns unless the table has REPLICA IDENTITY FULL.
            val data = jsonObj(
                "schema" to "public", "table" to change.table, "commit_timestamp" to Instant.now().toString(),
                "type" to change.type, "eventType" to change.type, "columns" to columns, "errors" to null,
                "record" to (record ?: JsonObject(emptyMap())), "old_record" to (old ?: JsonObject(emptyMap()))
            )
            for ((session, topics) in sessions) for ((topic, listeners) in topics) {
                val ids = listeners.filter {
                    // Only listeners on schema public can match, and no row-level security check
                    // is made. Supabase Realtime serves other schemas and applies RLS using the
                    // socket's access token.
                    it.schema == "public" && (it.table == null || it.table == change.table) &&
                        (it.event == "*" || it.event == change.type) && matches(it.filter, record ?: old!!)
                }.map { it.id }
                if (ids.isEmpty()) continue
                runCatching {
                    session.send(Frame.Text(message(topic, "postgres_changes", jsonObj("ids" to ids, "data" to data), null)))
                }
            }
        }
    }

    fun routes(r: Route, settings: Settings) = r.webSocket("/realtime/v1/websocket") {
        if (call.request.queryParameters["apikey"] != settings.anonKey && call.request.headers["apikey"] != settings.anonKey) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Invalid API key"))
            return@webSocket
        }
        val topics = ConcurrentHashMap<String, List<Listener>>()
        sessions[this] = topics
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val msg = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                val topic = msg["topic"]?.jsonPrimitive?.content ?: continue
                val ref = msg["ref"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
                val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
                // access_token only gets an ok reply, and broadcast and presence messages are
                // neither relayed nor tracked, unlike Supabase Realtime, which re-authorizes on a
                // new token and forwards broadcasts to other subscribers.
                when (msg["event"]?.jsonPrimitive?.content) {
                    "heartbeat" -> send(Frame.Text(reply(topic, ref)))
                    "phx_join" -> {
                        val config = payload["config"] as? JsonObject
                        val changes = (config?.get("postgres_changes") as? JsonArray).orEmpty().map { it.jsonObject }
                        val listeners = changes.map { Listener(nextId.getAndIncrement(), it) }
                        topics[topic] = listeners
                        val echoed = JsonArray(listeners.map { JsonObject(it.config + ("id" to JsonPrimitive(it.id))) })
                        send(Frame.Text(reply(topic, ref, jsonObj("postgres_changes" to echoed))))
                    }
                    "phx_leave" -> {
                        topics.remove(topic)
                        send(Frame.Text(reply(topic, ref)))
                        send(Frame.Text(message(topic, "phx_close", JsonObject(emptyMap()), ref)))
                    }
                    else -> if (ref != null) send(Frame.Text(reply(topic, ref)))
                }
            }
        } finally {
            sessions.remove(this)
        }
    }
}

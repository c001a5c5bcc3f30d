// Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
// Main.kt: settings, the Ktor server and its routes.
package supabasestub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.postgresql.util.PSQLException
import java.io.File
import java.sql.SQLException

/** Settings: arguments `--port N --db JDBC_URL --data DIR`, else SUPABASE_STUB_* variables, else the defaults. */
class Settings(private val args: Array<String>) {
    private fun arg(name: String) = args.indexOf("--$name").takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val port = (arg("port") ?: System.getenv("SUPABASE_STUB_PORT"))?.toInt() ?: 54321
    val dbUrl = arg("db") ?: System.getenv("SUPABASE_STUB_DB_URL")
        ?: "jdbc:postgresql://127.0.0.1:54329/snapdragonlab?user=postgres"
    val dataDir = File(arg("data") ?: System.getenv("SUPABASE_STUB_DATA") ?: "/tmp/supabase-stub-data")
    val anonKey = System.getenv("SUPABASE_STUB_ANON_KEY") ?: "snapdragonlab-local-anon-key"
    val jwtSecret = System.getenv("SUPABASE_STUB_JWT_SECRET") ?: "snapdragonlab-local-jwt-secret"
}

/** An error reply with its JSON body, in the shape the matching Supabase service uses. */
class ApiError(val status: HttpStatusCode, val body: JsonElement) : Exception(body.toString())

suspend fun ApplicationCall.respondJson(text: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(text, ContentType.Application.Json, status)

/** Every route except public and signed downloads needs the anon key (apikey header or query). */
fun ApplicationCall.requireApiKey(settings: Settings) {
    val key = request.headers["apikey"] ?: request.queryParameters["apikey"]
    if (key != settings.anonKey) throw ApiError(
        HttpStatusCode.Unauthorized,
        jsonObj("message" to "Invalid API key", "hint" to "Double check your Supabase `anon` or `service_role` API key.")
    )
}

fun main(args: Array<String>) {
    val settings = Settings(args)
    val db = Db(settings.dbUrl)
    db.loadSchema()
    val realtime = RealtimeHub(db)
    val auth = AuthApi(db, settings)
    val rest = RestApi(db, realtime)
    val storage = StorageApi(db, settings, auth)
    settings.dataDir.mkdirs()
    embeddedServer(CIO, port = settings.port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            auth.routes(this)
            rest.routes(this, settings)
            storage.routes(this)
            realtime.routes(this, settings)
        }
    }.start(wait = true)
}

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun jsonObj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })

/** Runs a route's body; ApiErrors become their reply, database errors a PostgREST-style error. */
suspend fun ApplicationCall.handle(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: ApiError) {
        respondJson(e.body.toString(), e.status)
    } catch (e: SQLException) {
        val state = e.sqlState ?: "XX000"
        val status = when {
            state == "23505" || state == "23503" -> HttpStatusCode.Conflict
            state.startsWith("22") || state.startsWith("23") || state.startsWith("42") -> HttpStatusCode.BadRequest
            else -> HttpStatusCode.InternalServerError
        }
        val pe = (e as? PSQLException)?.serverErrorMessage
        respondJson(
            jsonObj("code" to state, "message" to (pe?.message ?: e.message), "details" to pe?.detail, "hint" to pe?.hint).toString(),
            status
        )
    }
}

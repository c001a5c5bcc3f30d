// Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
// Storage.kt: /storage/v1 (upload, public, authenticated and signed downloads, signed URLs, delete); files on disk,
// object rows in storage.objects, buckets in storage.buckets.
package supabasestub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.net.URLEncoder

class StorageApi(private val db: Db, private val settings: Settings, private val auth: AuthApi) {
    private val root = File(settings.dataDir, "storage")

    private fun err(status: HttpStatusCode, error: String, message: String) =
        ApiError(status, jsonObj("statusCode" to status.value.toString(), "error" to error, "message" to message))

    private fun ApplicationCall.objectPath(): Pair<String, String> {
        val bucket = parameters["bucket"]!!
        val path = parameters.getAll("path").orEmpty().joinToString("/")
        if (path.isEmpty() || path.split('/').any { it == ".." || it == "." || it.isEmpty() }) {
            throw err(HttpStatusCode.BadRequest, "InvalidKey", "Invalid key: $path")
        }
        return bucket to path
    }

    private fun file(bucket: String, path: String) = File(File(root, bucket), path)

    /** The bucket's public flag; 404 when there is no such bucket. */
    private suspend fun bucketIsPublic(bucket: String): Boolean =
        db.tx { it.queryStrings("select public::text from storage.buckets where id = ?", listOf(bucket)) }
            .firstOrNull()?.get(0)?.toBoolean() ?: throw err(HttpStatusCode.NotFound, "Bucket not found", "Bucket not found")

    private suspend fun upload(call: ApplicationCall, update: Boolean) {
        call.requireApiKey(settings)
        val (bucket, path) = call.objectPath()
        bucketIsPublic(bucket)
        val upsert = update || call.request.headers["x-upsert"] == "true"
        val bytes = call.receive<ByteArray>()
        val mime = call.request.contentType().withoutParameters().toString().takeIf { it != "*/*" } ?: "application/octet-stream"
        val id = db.tx { c ->
            c.queryStrings(
                """insert into storage.objects (bucket_id, name, size, mimetype) values (?, ?, ?::bigint, ?)
                   on conflict (bucket_id, name) do update set size = excluded.size, mimetype = excluded.mimetype, updated_at = now()
                   where ?::boolean returning id::text""",
                listOf(bucket, path, bytes.size.toString(), mime, upsert.toString())
            ).firstOrNull()?.get(0)
        } ?: throw err(HttpStatusCode.Conflict, "Duplicate", "The resource already exists")
        file(bucket, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        call.respondJson(jsonObj("Key" to "$bucket/$path", "Id" to id).toString())
    }

    private suspend fun download(call: ApplicationCall, bucket: String, path: String) {
        val mime = db.tx { it.queryStrings("select mimetype from storage.objects where bucket_id = ? and name = ?", listOf(bucket, path)) }
            .firstOrNull()?.get(0)
        val f = file(bucket, path)
        if (mime == null || !f.isFile) throw err(HttpStatusCode.NotFound, "not_found", "Object not found")
        call.respondBytes(f.readBytes(), runCatching { ContentType.parse(mime) }.getOrDefault(ContentType.Application.OctetStream))
    }

    private fun signToken(bucket: String, path: String, expiresIn: Long): String {
        val now = System.currentTimeMillis() / 1000
        return auth.sign(jsonObj("url" to "$bucket/$path", "iat" to now, "exp" to now + expiresIn))
    }

    private fun signedUrl(bucket: String, path: String, expiresIn: Long) =
        "/object/sign/$bucket/" + path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") } +
            "?token=" + signToken(bucket, path, expiresIn)

    private fun ApplicationCall.expiresIn(body: kotlinx.serialization.json.JsonObject) =
        body["expiresIn"]?.jsonPrimitive?.longOrNull ?: throw err(HttpStatusCode.BadRequest, "InvalidRequest", "expiresIn is required")

    fun routes(r: Route) = r.run {
        post("/storage/v1/object/sign/{bucket}/{path...}") {
            call.handle {
                call.requireApiKey(settings)
                val (bucket, path) = call.objectPath()
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                val exists = db.tx { it.queryStrings("select id from storage.objects where bucket_id = ? and name = ?", listOf(bucket, path)) }
                if (exists.isEmpty()) throw err(HttpStatusCode.NotFound, "not_found", "Object not found")
                call.respondJson(jsonObj("signedURL" to signedUrl(bucket, path, call.expiresIn(body))).toString())
            }
        }
        post("/storage/v1/object/sign/{bucket}") {
            call.handle {
                call.requireApiKey(settings)
                val bucket = call.parameters["bucket"]!!
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                val expires = call.expiresIn(body)
                val paths = body["paths"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                // A path counts as signable here only if an object row exists in the bucket, with
                // no per-caller check. Supabase Storage also applies the row-level security
                // policies on storage.objects for the caller's JWT, so an existing object the
                // caller may not read gets the error entry there but a signed URL here.
                val known = db.tx { c -> paths.filter { c.queryStrings("select id from storage.objects where bucket_id = ? and name = ?", listOf(bucket, it)).isNotEmpty() } }
                call.respondJson(JsonArray(paths.map { p ->
                    if (p in known) jsonObj("error" to null, "path" to p, "signedURL" to signedUrl(bucket, p, expires))
                    else jsonObj("error" to "Either the object does not exist or you do not have access to it", "path" to p, "signedURL" to null)
                }).toString())
            }
        }
        get("/storage/v1/object/sign/{bucket}/{path...}") {
            call.handle {
                val (bucket, path) = call.objectPath()
                val claims = call.request.queryParameters["token"]?.let(auth::verify)
                if (claims?.get("url")?.jsonPrimitive?.content != "$bucket/$path") {
                    throw err(HttpStatusCode.BadRequest, "InvalidSignature", "Invalid signature or expired token")
                }
                download(call, bucket, path)
            }
        }
        get("/storage/v1/object/public/{bucket}/{path...}") {
            call.handle {
                val (bucket, path) = call.objectPath()
                if (!bucketIsPublic(bucket)) throw err(HttpStatusCode.BadRequest, "not_found", "Object not found")
                download(call, bucket, path)
            }
        }
        get("/storage/v1/object/authenticated/{bucket}/{path...}") {
            call.handle { call.requireApiKey(settings); call.objectPath().let { (b, p) -> download(call, b, p) } }
        }
        get("/storage/v1/object/{bucket}/{path...}") {
            call.handle { call.requireApiKey(settings); call.objectPath().let { (b, p) -> download(call, b, p) } }
        }
        post("/storage/v1/object/{bucket}/{path...}") { call.handle { upload(call, false) } }
        put("/storage/v1/object/{bucket}/{path...}") { call.handle { upload(call, true) } }
        delete("/storage/v1/object/{bucket}") {
            call.handle {
                call.requireApiKey(settings)
                val bucket = call.parameters["bucket"]!!
                val prefixes = Json.parseToJsonElement(call.receiveText()).jsonObject["prefixes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                val deleted = db.tx { c ->
                    prefixes.flatMap { p ->
                        c.queryStrings(
                            """delete from storage.objects where bucket_id = ? and name = ?
                               returning json_build_object('name', name, 'bucket_id', bucket_id, 'id', id)::text""", listOf(bucket, p)
                        )
                    }
                }
                deleted.forEach { row ->
                    val name = Json.parseToJsonElement(row[0]!!).jsonObject["name"]!!.jsonPrimitive.content
                    file(bucket, name).delete()
                }
                call.respondJson(deleted.joinToString(",", "[", "]") { it[0]!! })
            }
        }
    }
}

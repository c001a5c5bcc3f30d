// Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
// Auth.kt: /auth/v1 (password and refresh-token grants, get and update the user, logout) on the auth.users table.
package supabasestub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.sql.Connection
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AuthApi(private val db: Db, private val settings: Settings) {
    private val expiresIn = 3600L
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun hmac(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(settings.jwtSecret.toByteArray(), "HmacSHA256"))
        return b64.encodeToString(mac.doFinal(data.toByteArray()))
    }

    /** A JWT (HS256) over [claims]. */
    fun sign(claims: JsonObject): String {
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(claims.toString().toByteArray())
        return head + "." + hmac(head)
    }

    /** The claims of [token] when its signature holds and it has not expired, else null. */
    fun verify(token: String): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3 || hmac(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
            ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        return claims.takeIf { exp > System.currentTimeMillis() / 1000 }
    }

    /** The claims of the call's Bearer token, if it is a valid user token. */
    fun bearerClaims(call: ApplicationCall): JsonObject? =
        call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.let(::verify)

    private fun authError(status: HttpStatusCode, code: String, msg: String) = ApiError(
        status, jsonObj("code" to status.value, "error_code" to code, "msg" to msg, "error" to code, "error_description" to msg)
    )

    private fun userJson(c: Connection, id: String): String =
        c.queryStrings(
            """select json_build_object('id', id, 'aud', 'authenticated', 'role', 'authenticated', 'email', email,
                 'email_confirmed_at', created_at, 'confirmed_at', created_at, 'created_at', created_at,
                 'updated_at', updated_at, 'last_sign_in_at', last_sign_in_at,
                 'app_metadata', json_build_object('provider', 'email', 'providers', json_build_array('email')),
                 'user_metadata', user_metadata, 'identities', '[]'::json)::text
               from auth.users where id = ?::uuid""", listOf(id)
        ).firstOrNull()?.get(0) ?: throw authError(HttpStatusCode.NotFound, "user_not_found", "User not found")

    /** Issues a session for [userId]: access token, a new refresh token, and the user. */
    private fun session(c: Connection, userId: String, sessionId: String?): String {
        val row = c.queryStrings(
            """insert into auth.refresh_tokens (token, user_id, session_id)
               values (encode(gen_random_bytes(24), 'hex'), ?::uuid, coalesce(?::uuid, gen_random_uuid()))
               returning token, session_id::text, (select email from auth.users where id = ?::uuid)""",
            listOf(userId, sessionId, userId)
        ).first()
        val now = System.currentTimeMillis() / 1000
        // The access token carries only these claims. GoTrue's tokens also include claims such as
        // app_metadata, user_metadata, aal and amr.
        val token = sign(
            jsonObj(
                "sub" to userId, "email" to row[2], "aud" to "authenticated", "role" to "authenticated",
                "session_id" to row[1], "iat" to now, "exp" to now + expiresIn
            )
        )
        return jsonObj(
            "access_token" to token, "token_type" to "bearer", "expires_in" to expiresIn, "expires_at" to now + expiresIn,
            "refresh_token" to row[0], "user" to Json.parseToJsonElement(userJson(c, userId))
        ).toString()
    }

    private suspend fun ApplicationCall.body(): JsonObject =
        receiveText().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }

    private fun JsonObject.str(key: String) = this[key]?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.jsonPrimitive?.content

    fun routes(r: Route) = r.run {
        post("/auth/v1/token") {
            call.handle {
                call.requireApiKey(settings)
                val body = call.body()
                // Only the password and refresh_token grants are handled. A refresh token is
                // revoked on its first use with no reuse window, so a second use fails at once,
                // whereas GoTrue accepts a reused token for a short interval.
                val reply = when (call.request.queryParameters["grant_type"]) {
                    "password" -> db.tx { c ->
                        val id = c.queryStrings(
                            """update auth.users set last_sign_in_at = now()
                               where email = lower(?) and encrypted_password = crypt(?, encrypted_password) returning id::text""",
                            listOf(body.str("email") ?: "", body.str("password") ?: "")
                        ).firstOrNull()?.get(0)
                            ?: throw authError(HttpStatusCode.BadRequest, "invalid_credentials", "Invalid login credentials")
                        session(c, id, null)
                    }
                    "refresh_token" -> db.tx { c ->
                        val row = c.queryStrings(
                            """update auth.refresh_tokens set revoked = true
                               where token = ? and not revoked returning user_id::text, session_id::text""",
                            listOf(body.str("refresh_token") ?: "")
                        ).firstOrNull() ?: throw authError(
                            HttpStatusCode.BadRequest, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"
                        )
                        session(c, row[0]!!, row[1])
                    }
                    else -> throw authError(HttpStatusCode.BadRequest, "validation_failed", "Unsupported grant type")
                }
                call.respondJson(reply)
            }
        }
        get("/auth/v1/user") {
            call.handle {
                call.requireApiKey(settings)
                val claims = bearerClaims(call) ?: throw authError(HttpStatusCode.Forbidden, "bad_jwt", "invalid JWT")
                call.respondJson(db.tx { userJson(it, claims.str("sub")!!) })
            }
        }
        put("/auth/v1/user") {
            call.handle {
                call.requireApiKey(settings)
                val claims = bearerClaims(call) ?: throw authError(HttpStatusCode.Forbidden, "bad_jwt", "invalid JWT")
                val body = call.body()
                val id = claims.str("sub")!!
                val password = body.str("password")
                if (password != null && password.length < 6) throw authError(
                    HttpStatusCode.UnprocessableEntity, "weak_password", "Password should be at least 6 characters."
                )
                // An email change takes effect immediately here. When email confirmation is on,
                // GoTrue keeps the old address until the new one is confirmed.
                call.respondJson(db.tx { c ->
                    c.queryStrings(
                        """update auth.users set updated_at = now(),
                             encrypted_password = coalesce(crypt(?, gen_salt('bf')), encrypted_password),
                             email = coalesce(lower(?), email),
                             user_metadata = user_metadata || coalesce(?::jsonb, '{}'::jsonb)
                           where id = ?::uuid returning id""",
                        listOf(password, body.str("email"), body["data"]?.toString(), id)
                    )
                    userJson(c, id)
                })
            }
        }
        post("/auth/v1/logout") {
            call.handle {
                call.requireApiKey(settings)
                val claims = bearerClaims(call) ?: throw authError(HttpStatusCode.Unauthorized, "bad_jwt", "invalid JWT")
                val scope = call.request.queryParameters["scope"] ?: "global"
                db.tx { c ->
                    c.queryStrings(
                        """update auth.refresh_tokens set revoked = true where user_id = ?::uuid and (
                             ? = 'global' or (? = 'local' and session_id = ?::uuid) or (? = 'others' and session_id <> ?::uuid))
                           returning token""",
                        listOf(claims.str("sub"), scope, scope, claims.str("session_id"), scope, claims.str("session_id"))
                    )
                }
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}

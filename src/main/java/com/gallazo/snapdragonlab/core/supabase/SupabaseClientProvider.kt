/*
 * Builds the shared Supabase client from the manifest meta-data that init reads. init must run
 * first, because both the lazily built client and the session store rely on what it sets.
 * DeviceSessionManager saves, loads and deletes the auth session as JSON under a single
 * preferences key.
 */
package com.gallazo.snapdragonlab.core.supabase

import android.content.Context
import android.content.pm.PackageManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.storage
import kotlinx.serialization.json.Json

/**
 * The one Supabase client of the app. Its URL and anon key come from the manifest meta-data
 * com.gallazo.snapdragonlab.SUPABASE_URL and com.gallazo.snapdragonlab.SUPABASE_ANON_KEY.
 */
object SupabaseClientProvider {

    private const val URL_KEY = "com.gallazo.snapdragonlab.SUPABASE_URL"
    private const val ANON_KEY_KEY = "com.gallazo.snapdragonlab.SUPABASE_ANON_KEY"

    private var appContext: Context? = null
    private var supabaseUrl: String? = null
    private var supabaseKey: String? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // A missing entry keeps the value from an earlier call instead of clearing it.
        supabaseUrl = meta?.getString(URL_KEY) ?: supabaseUrl
        supabaseKey = meta?.getString(ANON_KEY_KEY) ?: supabaseKey
    }

    /**
     * Built on first use; checkNotNull throws when init has not supplied both values, and later
     * init calls do not change a client that is already built.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(
            supabaseUrl = checkNotNull(supabaseUrl) { "$URL_KEY is not set" },
            supabaseKey = checkNotNull(supabaseKey) { "$ANON_KEY_KEY is not set" },
        ) {
            install(Auth) { sessionManager = DeviceSessionManager() }
            install(Postgrest)
            install(Storage)
            install(Realtime)
        }
    }

    /** Public URL of an object in the public `avatars` bucket. */
    fun publicAvatarUrl(avatarPath: String): String =
        client.storage.from("avatars").publicUrl(avatarPath)

    /**
     * Keeps the signed-in session in the app's SharedPreferences, so it comes back when the app
     * restarts on this device.
     */
    private class DeviceSessionManager : SessionManager {
        // Stored JSON with fields that UserSession does not have still decodes.
        private val json = Json { ignoreUnknownKeys = true }

        // Null before init: saves and deletes are dropped and loads return null.
        private fun prefs() =
            appContext?.getSharedPreferences("supabase_session", Context.MODE_PRIVATE)

        override suspend fun saveSession(session: UserSession) {
            prefs()?.edit()?.putString("session", json.encodeToString(UserSession.serializer(), session))?.apply()
        }

        override suspend fun loadSession(): UserSession? =
            prefs()?.getString("session", null)?.let {
                // Unreadable stored JSON counts as no session instead of throwing.
                runCatching { json.decodeFromString(UserSession.serializer(), it) }.getOrNull()
            }

        override suspend fun deleteSession() {
            prefs()?.edit()?.remove("session")?.apply()
        }
    }
}

package com.gallazo.snapdragonlab.data.repository

import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.Client
import com.gallazo.snapdragonlab.data.model.ProfileUpdate
import com.gallazo.snapdragonlab.data.model.StaffProfile
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads staff profiles and client names, and updates staff rows.
 */
class StaffRepository {

    private val client = SupabaseClientProvider.client

    private val _profileNameById = MutableStateFlow<Map<String, String>>(emptyMap())
    /** id -> display name (name, falling back to email). */
    val profileNameById: StateFlow<Map<String, String>> = _profileNameById.asStateFlow()

    private val _staff = MutableStateFlow<List<StaffProfile>>(emptyList())
    /** All staff profiles. */
    val staff: StateFlow<List<StaffProfile>> = _staff.asStateFlow()

    private val _clientNameById = MutableStateFlow<Map<String, String>>(emptyMap())
    val clientNameById: StateFlow<Map<String, String>> = _clientNameById.asStateFlow()

    suspend fun loadProfileNames() {
        // A failed staff read is ignored so the client names still load.
        try {
            val rows = client.from("staff").select().decodeList<StaffProfile>()
            // On failure both staff flows keep their previous values, not an empty list.
            _staff.value = rows
            // If two rows share an id, the later row wins.
            _profileNameById.value = rows.associate {
                // A blank name, even whitespace only, counts as missing, so the email is shown
                // instead.
                it.id to (it.name?.ifBlank { null } ?: it.email)
            }
        } catch (e: Exception) {
        }
        loadClientNames()
    }

    suspend fun loadClientNames() {
        try {
            val rows = client.from("clients").select().decodeList<Client>()
            // On failure the previous client map stays in place.
            _clientNameById.value = rows.associate { it.id to it.name }
        } catch (e: Exception) {
        }
    }

    /** Owner/committer label: client if linked, else free-text practice, else submitter. */
    fun ownerLabel(clientId: String?, practiceName: String?, submittedBy: String,
                   profileNameById: Map<String, String>, clientNameById: Map<String, String>): String {
        // A linked client id that is not in the map falls through to the practice name.
        clientId?.let { clientNameById[it]?.let { name -> return name } }
        // Only an empty string is skipped; a whitespace-only practice name is returned as is.
        practiceName?.takeIf { it.isNotEmpty() }?.let { return it }
        // An unknown submitter yields "—".
        return profileNameById[submittedBy] ?: "—"
    }

    /** Approves or unapproves a person. */
    suspend fun setApproved(personId: String, approved: Boolean) {
        client.from("staff").update({ set("approved", approved) }) { filter { eq("id", personId) } }
        // The staff flows refresh only after a successful write; a failed write reaches the caller.
        loadProfileNames()
    }

    /** Changes a person's role. */
    suspend fun setRole(personId: String, role: String) {
        client.from("staff").update({ set("role", role) }) { filter { eq("id", personId) } }
        loadProfileNames()
    }

    /** Saves a person's specialty. */
    suspend fun setSpecialty(personId: String, specialty: String?) {
        client.from("staff").update({ set("specialty", specialty) }) { filter { eq("id", personId) } }
        loadProfileNames()
    }

    /** Marks whether a person is a driver. */
    suspend fun setDriver(personId: String, isDriver: Boolean) {
        client.from("staff").update({ set("is_driver", isDriver) }) { filter { eq("id", personId) } }
        loadProfileNames()
    }

    /** Hides or unhides a person from messaging. */
    suspend fun setHiddenFromMessaging(personId: String, hidden: Boolean) {
        client.from("staff").update({ set("hidden_from_messaging", hidden) }) { filter { eq("id", personId) } }
        loadProfileNames()
    }

    /** Turns location tracking on or off for this user. */
    suspend fun setLocationTrackingEnabled(myId: String, enabled: Boolean) {
        // Like the setters above, errors reach the caller, but the staff flows are not reloaded.
        client.from("staff").update({ set("location_tracking_enabled", enabled) }) {
            filter { eq("id", myId) }
        }
    }

    suspend fun setNamePhone(personId: String, name: String?, phone: String?) {
        client.from("staff").update({
            set("name", name); set("phone", phone)
        }) { filter { eq("id", personId) } }
        loadProfileNames()
    }

    /** Edits your own profile. */
    suspend fun updateOwnProfile(myId: String, update: ProfileUpdate) {
        // Errors reach the caller and the cached staff flows are not refreshed.
        client.from("staff").update(update) { filter { eq("id", myId) } }
    }

    /** Uploads an avatar image to Storage; returns the object path. */
    suspend fun uploadAvatar(myId: String, bytes: ByteArray): String {
        // The millisecond timestamp gives each upload a new path under the user's folder, since
        // upsert is off and reusing a path would fail.
        val path = "$myId/${System.currentTimeMillis()}.jpg"
        client.storage.from("avatars").upload(path, bytes) { upsert = false }
        return path
    }
}

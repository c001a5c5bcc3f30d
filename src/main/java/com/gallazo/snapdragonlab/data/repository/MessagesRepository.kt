package com.gallazo.snapdragonlab.data.repository

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.DirectMessage
import com.gallazo.snapdragonlab.data.model.NewDirectMessage
import com.gallazo.snapdragonlab.data.model.StaffProfile
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import java.time.Instant
import kotlin.time.Duration.Companion.hours

/**
 * Direct messages between staff profiles, their contacts, and their files in the private
 * `message-files` bucket.
 */
class MessagesRepository {

    private val client = SupabaseClientProvider.client

    /** The staff profile of a contact, or null when there is none. */
    suspend fun loadContact(contactId: String): StaffProfile? =
        client.from("staff").select {
            filter { eq("id", contactId) }
        }.decodeList<StaffProfile>().firstOrNull()

    /**
     * The people I can message: approved accounts other than me, not hidden from messaging.
     * A client (not staff or administrator) sees only staff and administrators.
     */
    suspend fun loadContacts(myId: String): List<StaffProfile> {
        val staffOnly = !SessionRepository.state.value.isStaffOrAdmin
        return client.from("staff").select {
            filter {
                neq("id", myId)
                eq("approved", true)
                eq("hidden_from_messaging", false)
                if (staffOnly) isIn("role", listOf("Approved Staff", "Administrator"))
            }
            order("name", Order.ASCENDING)
        }.decodeList()
    }

    /** Messages between me and the contact in both directions, oldest first. */
    suspend fun loadThread(myId: String, contactId: String): List<DirectMessage> =
        client.from("messages").select {
            filter {
                or {
                    and { eq("sender_id", myId); eq("recipient_id", contactId) }
                    and { eq("sender_id", contactId); eq("recipient_id", myId) }
                }
            }
            order("created_at", Order.ASCENDING)
        }.decodeList()

    suspend fun markRead(messageIds: List<String>) {
        client.from("messages").update({ set("read_at", Instant.now().toString()) }) {
            filter { isIn("id", messageIds) }
        }
    }

    /** Uploads a file to the message-files bucket; returns the object path. */
    suspend fun uploadMessageFile(myId: String, fileName: String, bytes: ByteArray): String {
        val path = "$myId/${System.currentTimeMillis()}_$fileName"
        client.storage.from("message-files").upload(path, bytes) { upsert = false }
        return path
    }

    suspend fun sendMessage(message: NewDirectMessage) {
        client.from("messages").insert(message)
    }

    /** A signed URL (valid one hour) for a file in the message-files bucket. */
    suspend fun createSignedUrl(path: String): String? =
        client.storage.from("message-files").createSignedUrl(path, 1.hours)
}

/*
 * Holds the state for one direct-message thread with a single contact, whose id comes from the
 * saved state. Creating it starts three things: loading the contact's profile, loading the thread,
 * and subscribing to realtime changes on the messages table, where every change reloads the
 * thread. Load and send work only while the session is Approved, because the signed-in profile id
 * is both the sender and the reader. A successful send calls load again, so the list, the read
 * marks and the error all come from that reload.
 */
package com.gallazo.snapdragonlab.ui.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallazo.snapdragonlab.core.realtime.subscribeToTableChanges
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.data.model.DirectMessage
import com.gallazo.snapdragonlab.data.model.NewDirectMessage
import com.gallazo.snapdragonlab.data.model.StaffProfile
import kotlinx.coroutines.launch

class ThreadViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * checkNotNull throws if the saved state has no contactId, so the view model cannot be built
     * without one.
     */
    private val contactId: String = checkNotNull(savedStateHandle["contactId"])

    var contact by mutableStateOf<StaffProfile?>(null)
        private set

    var messages by mutableStateOf<List<DirectMessage>>(emptyList())
        private set

    var isSending by mutableStateOf(false)
        private set

    var draft by mutableStateOf("")
        private set

    var pendingFileName by mutableStateOf<String?>(null)
        private set

    /** Why the last load or send failed; null after a send or load that worked. */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * The bytes are not Compose state; only pendingFileName is observed, and attachFile,
     * clearAttachment and send always set the two together.
     */
    private var pendingFileBytes: ByteArray? = null

    private var subscribed = false

    init {
        viewModelScope.launch {
            // contact stays null until this call returns, separately from the thread load below.
            contact = SessionRepository.messagesRepository.loadContact(contactId)
        }
        load()
        subscribeRealtime()
    }

    private fun subscribeRealtime() {
        // The flag lets this subscription be made at most once per instance.
        if (subscribed) return
        subscribed = true
        // The channel name carries contactId, but any change to the messages table triggers a full
        // reload of this thread.
        viewModelScope.subscribeToTableChanges("messages-thread-$contactId", "messages") {
            load()
        }
    }

    /**
     * Any session state other than Approved yields null, and load and send then return without
     * doing anything or setting error.
     */
    private fun getMyId(): String? {
        val state = SessionRepository.state.value
        return if (state is SessionState.Approved) state.profile.id else null
    }

    fun load() {
        val myId = getMyId() ?: return
        viewModelScope.launch {
            try {
                messages = SessionRepository.messagesRepository
                    .loadThread(myId, contactId)
                // Mark unread messages from contact as read
                val unreads = messages.filter { it.recipientId == myId && it.readAt == null }.map { it.id }
                if (unreads.isNotEmpty()) {
                    SessionRepository.messagesRepository.markRead(unreads)
                }
                error = null
            } catch (e: Exception) {
                // messages may already hold the new thread here if only markRead threw.
                error = e.message ?: "Couldn't load messages"
            }
        }
    }

    fun updateDraft(value: String) {
        draft = value
    }

    fun attachFile(name: String, bytes: ByteArray) {
        pendingFileName = name
        pendingFileBytes = bytes
    }

    fun clearAttachment() {
        pendingFileName = null
        pendingFileBytes = null
    }

    fun send() {
        val myId = getMyId() ?: return
        val text = draft.trim()
        // Draft and attachment are copied and cleared before the coroutine starts, so the inputs
        // empty at once and a second tap cannot resend the same file. If upload or send throws,
        // the error is shown and the cleared values are put back for a retry.
        if (text.isEmpty() && pendingFileBytes == null) return
        val fileBytes = pendingFileBytes
        val fileName = pendingFileName
        draft = ""
        pendingFileBytes = null
        pendingFileName = null
        isSending = true
        viewModelScope.launch {
            try {
                var fileUrl: String? = null
                var sentFileName: String? = null
                var fileSize: Long? = null
                // Without both name and bytes the message is sent with no file fields.
                if (fileBytes != null && fileName != null) {
                    fileUrl = SessionRepository.messagesRepository
                        .uploadMessageFile(myId, fileName, fileBytes)
                    sentFileName = fileName
                    // fileSize is the byte count, so a 2048-byte attachment is sent as 2048.
                    fileSize = fileBytes.size.toLong()
                }
                SessionRepository.messagesRepository.sendMessage(
                    NewDirectMessage(
                        senderId = myId,
                        recipientId = contactId,
                        body = text,
                        fileUrl = fileUrl,
                        fileName = sentFileName,
                        fileSize = fileSize
                    )
                )
                // load starts its own coroutine, so the finally block below may clear isSending
                // before the refreshed list arrives.
                load()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't send the message"
                // The text is put back only if the user has not typed a new draft while the send
                // was running, and the attachment is restored only if none was attached in the
                // meantime.
                if (draft.isEmpty()) draft = text
                if (pendingFileBytes == null) { pendingFileBytes = fileBytes; pendingFileName = fileName }
            }
            finally {
                isSending = false
            }
        }
    }

    suspend fun createSignedUrl(path: String): String? {
        return try {
            // Any failure becomes null, so the caller cannot tell why no URL came back.
            SessionRepository.messagesRepository.createSignedUrl(path)
        } catch (_: Exception) {
            null
        }
    }
}

/*
 * Shows one direct-message conversation and lets the user reply with text, a file, or both.
 * ThreadViewModel owns the contact, messages, draft, pending attachment, sending flag and error
 * text; this screen only reads them and forwards actions to attachFile, clearAttachment,
 * updateDraft, send and createSignedUrl. A picked file is read fully into memory before being
 * handed to the view model. An attachment in the thread is opened by asking the view model for a
 * signed URL and starting a view intent on it.
 */
package com.gallazo.snapdragonlab.ui.messages

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.data.model.DirectMessage
import com.gallazo.snapdragonlab.ui.account.AvatarThumbnail
import com.gallazo.snapdragonlab.ui.orders.queryFileName
import kotlinx.coroutines.launch

/**
 * One conversation: the messages with the contact, oldest first, and the composer with its
 * optional attachment. The view model marks the contact's unread messages read on each load.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(onBack: () -> Unit, viewModel: ThreadViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by SessionRepository.state.collectAsState()
    // This id decides which bubbles count as mine, and it is null outside the Approved state.
    val myId = (state as? SessionState.Approved)?.profile?.id
    val contact = viewModel.contact
    val listState = rememberLazyListState()

    // GetContent returns null when the picker is cancelled, and nothing is attached then.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The read runs in the composition's coroutine scope, which is cancelled when the screen
        // leaves composition.
        scope.launch {
            // Prefers the display name from queryFileName, then the URI's last path segment, then
            // the literal "file".
            val name = queryFileName(context, uri) ?: uri.lastPathSegment ?: "file"
            // The whole file becomes one byte array. When the resolver gives no stream, nothing is
            // attached.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) viewModel.attachFile(name, bytes)
        }
    }

    // Keeps the newest message in view.
    LaunchedEffect(viewModel.messages.size) {
        // Keyed on the count, so it fires when messages are added or removed but not when one
        // changes in place. It jumps without animation: with 5 messages it scrolls to index 4.
        if (viewModel.messages.isNotEmpty()) listState.scrollToItem(viewModel.messages.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (contact != null) AvatarThumbnail(contact.avatarPath, 32.dp)
                        // The title is empty until the contact loads. After that it shows the
                        // name, or the email when the name is null or blank.
                        Text(contact?.let { it.name?.ifBlank { null } ?: it.email } ?: "")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the list all the height not taken by the attachment row, error text
            // and composer, which stay at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keyed by message id, so existing bubbles stay stable as new messages are
                // appended.
                items(viewModel.messages, key = { it.id }) { message ->
                    MessageBubble(
                        message = message,
                        isMine = message.senderId == myId,
                        onOpenFile = { path ->
                            scope.launch {
                                // Nothing opens when no signed URL comes back.
                                viewModel.createSignedUrl(path)?.let { url ->
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            }
                        },
                    )
                }
            }
            // The attachment row appears only while a file is pending, and its close button
            // removes the file through clearAttachment.
            viewModel.pendingFileName?.let { name ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AttachFile, contentDescription = null)
                    Text(name, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.clearAttachment() }) {
                        Icon(Icons.Filled.Close, contentDescription = "Remove attachment")
                    }
                }
            }
            // The view model's error text sits just above the composer and stays until the view
            // model clears it.
            viewModel.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 8.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { pickFile.launch("*/*") }) {
                    Icon(Icons.Filled.AttachFile, contentDescription = "Attach file")
                }
                OutlinedTextField(
                    value = viewModel.draft,
                    onValueChange = { viewModel.updateDraft(it) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                )
                // Send is enabled only when no send is running and there is either non-blank text
                // or a pending file. A file with an empty draft can therefore be sent alone.
                Button(
                    onClick = { viewModel.send() },
                    enabled = !viewModel.isSending &&
                        (viewModel.draft.isNotBlank() || viewModel.pendingFileName != null),
                    modifier = Modifier.padding(start = 8.dp),
                ) {
                    Text("Send")
                }
            }
        }
    }
}

/** A message; my own sit on the right in the primary container colour. */
@Composable
private fun MessageBubble(message: DirectMessage, isMine: Boolean, onOpenFile: (String) -> Unit) {
    // Alignment alone sets which side a bubble sits on.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        // widthIn caps a bubble at 280 dp, so long text wraps instead of spanning the row.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .padding(10.dp),
        ) {
            // An empty body draws no text, so a message that only has a file shows just its
            // attachment row.
            if (message.body.isNotEmpty()) Text(message.body)
            // The fileUrl value is passed as a path to onOpenFile, which the screen turns into a
            // signed URL before opening it.
            message.fileUrl?.let { path ->
                Row(
                    modifier = Modifier.clickable { onOpenFile(path) }.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AttachFile, contentDescription = null)
                    // A message with no fileName shows the link as "Attachment".
                    Text(message.fileName ?: "Attachment", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

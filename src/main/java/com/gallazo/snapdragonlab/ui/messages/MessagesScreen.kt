/*
 * Lists the signed-in user's message contacts, loads them once the session holds an approved
 * profile, and opens a thread for the tapped person. contacts starts as null, meaning not yet
 * loaded, and becomes a list once the load finishes, or an empty list if it fails. The scaffold
 * body uses that value to choose between a blank box, a "No contacts yet" message and the contact
 * list.
 */
package com.gallazo.snapdragonlab.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.ui.account.AvatarThumbnail

/**
 * The people the signed-in user can message; a tap opens the thread with that person.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(onContactClick: (contactId: String) -> Unit) {
    val state by SessionRepository.state.collectAsState()
    // Any session state other than Approved gives a null id. The effect then loads nothing and the
    // blank box stays on screen.
    val myId = (state as? SessionState.Approved)?.profile?.id
    var contacts by remember { mutableStateOf<List<StaffProfile>?>(null) }
    // Keyed on myId, so a change of signed-in profile loads that profile's contacts.
    LaunchedEffect(myId) {
        if (myId == null) return@LaunchedEffect
        // A failed load shows the empty list rather than spinning forever.
        contacts = runCatching { SessionRepository.messagesRepository.loadContacts(myId) }
            .getOrDefault(emptyList())
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Messages") }) }) { padding ->
        val list = contacts
        when {
            list == null -> Box(Modifier.fillMaxSize().padding(padding))
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No contacts yet")
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keyed by profile id, so rows keep their identity when the list is replaced.
                items(list, key = { it.id }) { person ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onContactClick(person.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        AvatarThumbnail(person.avatarPath, 40.dp)
                        // The email is shown when the name is null or blank.
                        Text(person.name?.ifBlank { null } ?: person.email, style = MaterialTheme.typography.bodyLarge)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

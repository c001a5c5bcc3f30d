/*
 * Renders a centered waiting screen for accounts not yet approved, with an icon, a heading, a
 * message and a sign-out button. The only action is signing out, which runs
 * SessionRepository.signOut in a coroutine scope remembered by this composable.
 */
package com.gallazo.snapdragonlab.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.ui.theme.BrandTeal
import kotlinx.coroutines.launch

/**
 * Shown to users whose account has not been approved yet, with a sign-out button.
 */
@Composable
fun PendingApprovalScreen() {
    // The scope survives recomposition and is cancelled when this screen leaves composition, which
    // would also cancel a sign-out still running.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the heading
        // text carries the meaning.
        Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(44.dp), tint = BrandTeal)
        Text("Approval Pending", style = MaterialTheme.typography.titleLarge)
        Text(
            "Your account is created but hasn't been approved yet. Once an administrator approves " +
                "you, you'll be able to message staff and place orders.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp),
        )
        // The screen does not navigate after sign-out, so leaving it depends on whatever observes
        // the session state.
        OutlinedButton(
            onClick = { scope.launch { SessionRepository.signOut() } },
            modifier = Modifier.padding(top = 18.dp),
        ) { Text("Sign out") }
    }
}

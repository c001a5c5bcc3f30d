/*
 * Picks the top-level screen from the session state that SessionRepository publishes: a spinner,
 * sign-in, pending approval, or the main tabs for an approved profile. Only the approved branch
 * also composes the update dialog, which reads a separate update flow from the same repository.
 * Every button in that dialog, and dismissing it, clears that update through the repository.
 */
package com.gallazo.snapdragonlab.ui.root

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.data.model.AppRelease
import com.gallazo.snapdragonlab.ui.auth.AuthScreen
import com.gallazo.snapdragonlab.ui.auth.PendingApprovalScreen
import com.gallazo.snapdragonlab.ui.navigation.MainTabScaffold

@Composable
fun RootScreen() {
    val state by SessionRepository.state.collectAsState()
    // Binding to current lets the Approved branch smart-cast and read profile, which the delegated
    // state property cannot do.
    when (val current = state) {
        is SessionState.Loading -> LoadingScreen()
        is SessionState.LoggedOut -> AuthScreen()
        is SessionState.PendingApproval -> PendingApprovalScreen()
        is SessionState.Approved -> {
            MainTabScaffold(current.profile)
            // Placed after the scaffold so the dialog draws over the tabs.
            AppUpdateDialog()
        }
    }
}

@Composable
private fun AppUpdateDialog() {
    val availableUpdate: AppRelease? by SessionRepository.availableUpdate.collectAsState()
    val context = LocalContext.current
    // With no release the function returns before building the dialog, so nothing shows until the
    // flow emits a non-null release.
    val release = availableUpdate ?: return
    // Download opens apkUrl through an ACTION_VIEW intent and then clears the update, while Later
    // and outside dismissal only clear it. Non-null release notes follow the version line after a
    // blank line.
    AlertDialog(
        onDismissRequest = { SessionRepository.dismissAvailableUpdate() },
        confirmButton = {
            TextButton(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)))
                    SessionRepository.dismissAvailableUpdate()
                },
            ) { Text("Download") }
        },
        dismissButton = {
            TextButton(onClick = { SessionRepository.dismissAvailableUpdate() }) { Text("Later") }
        },
        title = { Text("Update available") },
        text = {
            Text(
                "Version ${release.versionName} is available." +
                    (release.releaseNotes?.let { "\n\n$it" } ?: ""),
            )
        },
    )
}

@Composable
private fun LoadingScreen() {
    // Fills the screen so the spinner sits centred.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

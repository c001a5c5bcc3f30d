/*
 * Builds the sign-in screen, which shows one of three views: a login form, a form to request an
 * invitation, or a confirmation that a request was sent. AuthScreen reads flags from AuthViewModel
 * to pick the view, and passes the model's collected error message to whichever form is shown.
 * Each form keeps its field text in local remembered state and hands it to a model call (login or
 * sendRequest) only when its button is pressed. LoginForm also watches SessionRepository for an
 * idle sign-out, so it can explain why the user is back at this screen.
 */
package com.gallazo.snapdragonlab.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gallazo.snapdragonlab.core.session.SessionRepository

/**
 * The default viewModel() call scopes the AuthViewModel to the current ViewModelStoreOwner, so the
 * model's flags survive recomposition.
 */
@Composable
fun AuthScreen(model: AuthViewModel = viewModel()) {
    // The error is collected once here and handed to both forms, so a message left over from one
    // form would still show after switching to the other.
    val authError by model.authError.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("SnapDragon Dental Labs", style = MaterialTheme.typography.headlineSmall)
        Text("Staff & client sign in", style = MaterialTheme.typography.bodyMedium)

        // requestSent is checked first, so the confirmation wins even if showRequestForm is still
        // true. When the branch changes, the forms leave composition and their remembered field
        // text is thrown away.
        if (model.requestSent) {
            RequestSent(onBack = { model.backToLogin() })
        } else if (model.showRequestForm) {
            RequestForm(model, authError)
        } else {
            LoginForm(model, authError)
        }
    }
}

@Composable
private fun LoginForm(model: AuthViewModel, authError: String?) {
    // This is a global flow on SessionRepository rather than on the model, so the notice depends
    // only on that repository's state.
    val idleLoggedOut by SessionRepository.idleLoggedOut.collectAsState()
    // Typed text is held only here and reaches the model only through login(), so the model never
    // sees keystrokes one by one.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    if (idleLoggedOut) {
        Text(
            "You were signed out automatically after 15 minutes of inactivity to protect patient information. Please log in again.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    OutlinedTextField(
        value = email, onValueChange = { email = it }, label = { Text("Email") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    OutlinedTextField(
        value = password, onValueChange = { password = it }, label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )

    authError?.let {
        Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }

    // The button stays disabled while either field is empty or a request is in flight, which keeps
    // a second tap from starting a duplicate login. Email is checked only for being non-empty, not
    // for its format.
    Button(
        onClick = { model.login(email, password) },
        enabled = email.isNotEmpty() && password.isNotEmpty() && !model.isSubmitting,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // While submitting, a spinner replaces the label, and the button keeps its width because
        // fillMaxWidth is applied.
        if (model.isSubmitting) CircularProgressIndicator(modifier = Modifier.size(20.dp))
        else Text("Log In")
    }

    HorizontalDivider(modifier = Modifier.fillMaxWidth())
    Text("Accounts are by invitation only.", style = MaterialTheme.typography.bodySmall)
    TextButton(onClick = { model.openRequestForm() }) { Text("Request an Invitation") }
}

@Composable
private fun RequestForm(model: AuthViewModel, authError: String?) {
    // These fields start empty each time the request form enters composition, because the
    // remembered state was dropped when the form left.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var practice by remember { mutableStateOf("") }

    Text("Request an invitation", style = MaterialTheme.typography.titleMedium)
    Text(
        "Tell us who you are and an administrator will follow up with an invitation.",
        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Full name") },
        modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    OutlinedTextField(value = practice, onValueChange = { practice = it }, label = { Text("Practice / lab (optional)") },
        modifier = Modifier.fillMaxWidth())

    authError?.let {
        Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }

    // The trailing lambda clears all three fields and is handed to sendRequest, which decides if
    // and when to call it. The practice field is left out of the enabled check because it is
    // optional.
    Button(
        onClick = { model.sendRequest(name, email, practice) { name = ""; email = ""; practice = "" } },
        enabled = name.isNotEmpty() && email.isNotEmpty() && !model.isSubmitting,
        modifier = Modifier.fillMaxWidth(),
    ) {
        if (model.isSubmitting) CircularProgressIndicator(modifier = Modifier.size(20.dp))
        else Text("Send Request")
    }
    // Cancel calls the model directly and is not disabled while submitting.
    OutlinedButton(onClick = { model.cancelRequestForm() }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
}

@Composable
private fun RequestSent(onBack: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("✓ Request sent", style = MaterialTheme.typography.titleMedium)
        Text(
            "If your email is eligible, an administrator will be in touch with an invitation. You can check back and log in once you've created your account.",
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
        )
        // The confirmation view only receives a callback, so it holds no reference to the model.
        TextButton(onClick = onBack) { Text("Back to Log In") }
    }
}

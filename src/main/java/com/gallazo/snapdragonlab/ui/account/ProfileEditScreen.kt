/*
 * Edits the signed-in user's own profile and password on one scrolling screen. The text fields
 * start from the given profile and are then held as local Compose state, and a picked image is
 * read into memory as bytes. Save hands the current field values and those bytes to
 * ProfileEditViewModel.save. Update Password hands the profile's email and the three password
 * fields to changePassword. The screen only shows the view model's busy flags, error messages and
 * success flags; it checks none of the input itself.
 */
package com.gallazo.snapdragonlab.ui.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.gallazo.snapdragonlab.data.model.StaffProfile

/**
 * Edits the signed-in user's own profile (name, phone, address, avatar) and changes the password.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    profile: StaffProfile,
    onBack: () -> Unit,
    viewModel: ProfileEditViewModel = viewModel(),
) {
    // The context is needed for the content resolver that reads the picked image.
    val context = LocalContext.current
    // remember has no key, so these values are seeded from profile only on the first composition,
    // and a later profile change does not reset them. Null fields start as "".
    var name by remember { mutableStateOf(profile.name ?: "") }
    var phone by remember { mutableStateOf(profile.phone ?: "") }
    var addressLine1 by remember { mutableStateOf(profile.addressLine1 ?: "") }
    var city by remember { mutableStateOf(profile.city ?: "") }
    var state by remember { mutableStateOf(profile.state ?: "") }
    var zip by remember { mutableStateOf(profile.zip ?: "") }
    // The picked image's bytes; null keeps the current avatar.
    var avatarBytes by remember { mutableStateOf<ByteArray?>(null) }

    // Password fields always start empty and are never filled from the profile.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // GetContent returns null when the user cancels, which leaves the earlier choice in place.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The whole image is read into memory. If the stream cannot be opened, the bytes
            // become null, and the preview goes back to the current avatar.
            avatarBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The avatar preview and the picker button share this row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A local copy is needed because a delegated state property cannot be smart-cast
                // to non-null.
                val picked = avatarBytes
                if (picked != null) {
                    // The picked bytes are previewed directly, before anything is uploaded.
                    AsyncImage(
                        model = picked,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp).clip(CircleShape),
                    )
                } else {
                    // With nothing picked, the saved avatar path is shown.
                    AvatarThumbnail(avatarPath = profile.avatarPath, size = 72.dp)
                }
                // The picker is limited to image MIME types.
                OutlinedButton(onClick = { avatarPicker.launch("image/*") }) {
                    Text("Change Photo")
                }
            }
            // The edited text is kept as typed, blanks included, until Save passes it on.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            // The phone keyboard type is only a keyboard hint; any text can still be entered.
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            // There is one address line here, matching addressLine1.
            OutlinedTextField(
                value = addressLine1,
                onValueChange = { addressLine1 = it },
                label = { Text("Address") },
                modifier = Modifier.fillMaxWidth(),
            )
            // City is edited as free text.
            OutlinedTextField(
                value = city,
                onValueChange = { city = it },
                label = { Text("City") },
                modifier = Modifier.fillMaxWidth(),
            )
            // State is edited as free text.
            OutlinedTextField(
                value = state,
                onValueChange = { state = it },
                label = { Text("State") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The ZIP is held as text, so leading zeros are kept.
            OutlinedTextField(
                value = zip,
                onValueChange = { zip = it },
                label = { Text("ZIP") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabling the button while isSaving is true prevents a second save from starting
            // during the first.
            Button(
                onClick = { viewModel.save(name, phone, addressLine1, city, state, zip, avatarBytes) },
                enabled = !viewModel.isSaving,
                modifier = Modifier.padding(top = 12.dp),
            ) {
                // The label reflects the view model's saving flag.
                Text(if (viewModel.isSaving) "Saving…" else "Save")
            }
            // The profile error shows only while the view model holds one.
            viewModel.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The success text depends on the view model's flag, not on this screen.
            if (viewModel.saveSucceeded) {
                Text("Profile saved.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }

            // Password change below is separate from the profile save and has its own state.
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
            // Heading for the password section.
            Text("Change Password", style = MaterialTheme.typography.labelLarge)
            // Masked entry; the value lives only in this composable's state.
            OutlinedTextField(
                value = currentPassword,
                onValueChange = { currentPassword = it },
                label = { Text("Current Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The new password is not compared with the confirmation here; all three values are
            // passed on.
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = { Text("New Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The confirmation is passed to the view model unchanged.
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                label = { Text("Confirm New Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The email comes from the profile passed in, since the screen has no field to edit
            // it.
            Button(
                onClick = {
                    viewModel.changePassword(
                        email = profile.email,
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                    )
                },
                enabled = !viewModel.isChangingPassword,
                modifier = Modifier.padding(top = 12.dp),
            ) {
                // The label follows isChangingPassword, which also disables the button.
                Text(if (viewModel.isChangingPassword) "Updating…" else "Update Password")
            }
            // Password errors are shown apart from profile errors, so each section reports its own
            // failure.
            viewModel.passwordError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The success text appears only while the view model's passwordSuccess flag is set.
            if (viewModel.passwordSuccess) {
                Text("Password changed.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

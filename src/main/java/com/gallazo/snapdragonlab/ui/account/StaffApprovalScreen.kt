/*
 * Renders an admin list of staff profiles. Each row lets the user edit name and phone, pick a role
 * and a specialty, set the driver and messaging-visibility switches, and approve or revoke access.
 * The screen collects the view model's staff list and its per-profile save errors as Compose
 * state. Each row sends its edits back through callbacks bound to that profile. The name and phone
 * fields keep local drafts that go out only when SAVE is pressed, while the other controls call
 * the view model at once and display whatever the current profile holds.
 */
package com.gallazo.snapdragonlab.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.ui.components.DropdownSelector

/**
 * Role strings are passed unchanged to updateRole, and the row compares the current role against
 * "User" to decide whether to show the messaging switch.
 */
private val roles = listOf("User", "Approved Staff", "Administrator", "VIEW-ALL")
/**
 * "None" exists only in the UI: picking it sends null to updateSpecialty, and a null specialty is
 * shown as "None".
 */
private val specialties = listOf("None", "Fixed", "Removable", "Both")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffApprovalScreen(
    onBack: () -> Unit,
    viewModel: StaffApprovalViewModel = viewModel()
) {
    // Every new emission from the view model recomposes the list, so the rows always reflect the
    // latest profile values.
    val staff by viewModel.staff.collectAsState()
    // Errors are looked up by profile id, so a profile with no entry gets null and shows no error
    // text.
    val saveErrors by viewModel.saveErrors.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Staff") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            // Keying by id keeps each row's remembered text fields tied to the same profile when
            // the list reorders. Ids must be unique, because LazyColumn throws on duplicate keys.
            items(staff, key = { it.id }) { profile ->
                StaffRow(
                    profile = profile,
                    saveError = saveErrors[profile.id],
                    onToggleApproval = { viewModel.toggleApproval(profile) },
                    onRoleChange = { viewModel.updateRole(profile, it) },
                    onSpecialtyChange = { viewModel.updateSpecialty(profile, it.takeIf { s -> s != "None" }) },
                    onDriverChange = { viewModel.updateDriver(profile, it) },
                    onHiddenFromMessagingChange = { viewModel.updateHiddenFromMessaging(profile, it) },
                    onSaveNamePhone = { name, phone -> viewModel.updateNamePhone(profile, name, phone) }
                )
                // A divider is added after every row, including the last one.
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            }
        }
    }
}

@Composable
private fun StaffRow(
    profile: StaffProfile,
    saveError: String?,
    onToggleApproval: () -> Unit,
    onRoleChange: (String) -> Unit,
    onSpecialtyChange: (String) -> Unit,
    onDriverChange: (Boolean) -> Unit,
    onHiddenFromMessagingChange: (Boolean) -> Unit,
    onSaveNamePhone: (String?, String?) -> Unit
) {
    // The draft resets only when the row shows a different profile id. If the view model changes
    // the name while the id stays the same, the field keeps the old draft. A null name starts as
    // an empty field.
    var nameField by remember(profile.id) { mutableStateOf(profile.name ?: "") }
    var phoneField by remember(profile.id) { mutableStateOf(profile.phone ?: "") }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The PENDING tag marks profiles that are not yet approved.
            if (!profile.approved) {
                Text("PENDING  ", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
            }
            Text(profile.email, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(
            value = nameField,
            onValueChange = { nameField = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") }
        )
        OutlinedTextField(
            value = phoneField,
            onValueChange = { phoneField = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // Shows the last save error reported for this profile, if there is one.
        saveError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        // Blank drafts are sent as null. For example, a phone of "   " becomes null, so clearing a
        // field asks the view model to store no value.
        OutlinedButton(
            onClick = {
                onSaveNamePhone(
                    nameField.takeIf { s -> s.isNotBlank() },
                    phoneField.takeIf { s -> s.isNotBlank() }
                )
            },
            modifier = Modifier.padding(top = 4.dp)
        ) { Text("SAVE") }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The button label reads profile.role rather than the last pick, so it changes only
            // after the view model emits an updated profile.
            DropdownSelector(
                options = roles,
                label = { it },
                onSelected = onRoleChange,
                trigger = { open ->
                    OutlinedButton(onClick = open) { Text("Role: ${profile.role}") }
                }
            )
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            DropdownSelector(
                options = specialties,
                label = { it },
                onSelected = onSpecialtyChange,
                trigger = { open ->
                    OutlinedButton(onClick = open) { Text("Specialty: ${profile.specialty ?: "None"}") }
                }
            )
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Driver")
            Switch(checked = profile.isDriver, onCheckedChange = onDriverChange)
        }
        // For the "User" role the switch is hidden, but the profile's hiddenFromMessaging value is
        // left unchanged.
        if (profile.role != "User") {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Hide from messaging")
                Switch(
                    checked = profile.hiddenFromMessaging,
                    onCheckedChange = onHiddenFromMessagingChange
                )
            }
        }
        // One button handles both directions: it is error-coloured and revokes access when the
        // profile is approved, and primary-coloured and approves otherwise.
        Button(
            onClick = onToggleApproval,
            modifier = Modifier.padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (profile.approved)
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.primary
            )
        ) {
            Text(if (profile.approved) "Revoke Access" else "Approve")
        }
    }
}

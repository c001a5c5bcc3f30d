/*
 * Builds the account tab for a signed-in staff profile: identity and address, an edit action,
 * admin-only approvals, an update check, a dashboard filter switch and sign-out. Approved staff
 * and administrators also get a time clock and a time-off form, and drivers among them get a
 * location opt-in. Each section keeps its own remembered state and coroutine scope. Slow work runs
 * in launched coroutines that receive the MutableState holders themselves, so they can write
 * results back after the click handler returns. The time clock's effect starts or stops the
 * location foreground service from the open shift, the driver flag, the saved opt-in and the
 * granted permissions.
 */
package com.gallazo.snapdragonlab.ui.account

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.gallazo.snapdragonlab.core.location.LocationForegroundService
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.data.model.TimeEntry
import com.gallazo.snapdragonlab.data.model.TimeOffRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun AccountScreen(
    profile: StaffProfile,
    onEditProfile: () -> Unit,
    onStaffApprovals: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when AccountScreen leaves composition,
    // including a pending update check or sign-out.
    val scope = rememberCoroutineScope()

    // Both role checks are exact string matches, so any other role string, or the same word in
    // another case, hides the admin and time sections.
    val isAdmin = profile.role == "Administrator"
    val canSeeTime = profile.role == "Approved Staff" || profile.role == "Administrator"
    // The holder is kept as a val next to the delegated var because only the holder itself, not a
    // delegated property, can be passed to checkForUpdate.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    var checkingForUpdates by isCheckingUpdate
    val updateCheckMessage = remember { mutableStateOf<String?>(null) }
    var updateResultMessage by updateCheckMessage

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Signed In As", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarThumbnail(avatarPath = profile.avatarPath, size = 48.dp)
            Column {
                Text(profile.name ?: "—", style = MaterialTheme.typography.bodyLarge)
                Text(profile.email, style = MaterialTheme.typography.bodySmall)
            }
        }
        Text("Role: ${profile.role}", style = MaterialTheme.typography.bodyMedium)
        // A null result means every address part was null or empty, and then the address line is
        // left out entirely.
        val address = formattedAddress(profile)
        if (address != null) {
            Text("Address: $address", style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedButton(onClick = onEditProfile, modifier = Modifier.padding(top = 12.dp)) {
            Text("Edit Profile")
        }

        if (isAdmin) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
            Surface(onClick = onStaffApprovals) { Text("Staff Approvals") }
        }

        // canSeeTime is also true for administrators, so an administrator sees both the approvals
        // entry and the time sections.
        if (canSeeTime) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
            Text("Time Clock", style = MaterialTheme.typography.labelLarge)
            // The driver flag and saved opt-in are passed in so the clock's effect can decide
            // whether the location service should run for an open shift.
            TimeClockSection(
                staffId = profile.id,
                isDriver = profile.isDriver,
                locationTrackingEnabled = profile.locationTrackingEnabled,
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
            Text("Time Off", style = MaterialTheme.typography.labelLarge)
            TimeOffSection(staffId = profile.id)

            // Only drivers get the location tracking toggle.
            if (profile.isDriver) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
                Text("Location Tracking", style = MaterialTheme.typography.labelLarge)
                LocationTrackingSection(
                    staffId = profile.id,
                    locationTrackingEnabled = profile.locationTrackingEnabled,
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        Text("Version 2.4", style = MaterialTheme.typography.bodySmall)
        // The flag is set before launching so the button disables on this frame and a second tap
        // cannot start another check; the old message is cleared so it does not linger during the
        // new check.
        OutlinedButton(
            onClick = {
                checkingForUpdates = true
                updateResultMessage = null
                scope.launch {
                    // The holders are passed rather than their values, so the coroutine works on
                    // the same state this screen reads on recomposition.
                    checkForUpdate(updateCheckMessage, isCheckingUpdate)
                }
            },
            enabled = !checkingForUpdates,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Text(if (checkingForUpdates) "Checking…" else "Check for Updates")
        }
        updateResultMessage?.let {
            Text(it, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        // collectAsState subscribes to the repository's StateFlow, so the switch shows the shared
        // value and only moves after setRemovableOnlyFilter changes that flow, not on the tap
        // itself.
        val removableOnly by SessionRepository.removableOnlyFilter.collectAsState()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Removable Cases Only",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    "Filters the Dashboard to just this station's removable cases.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = removableOnly,
                onCheckedChange = { SessionRepository.setRemovableOnlyFilter(it) },
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        // The launch uses this screen's scope, so leaving composition cancels a sign-out still in
        // progress.
        Button(onClick = { scope.launch { signOut() } }) {
            Text("Sign Out")
        }
    }
}

@Composable
private fun TimeClockSection(
    staffId: String,
    isDriver: Boolean = false,
    locationTrackingEnabled: Boolean = false,
) {
    // The MutableState holders below are kept as vals beside their delegated vars so
    // toggleTimeClock can receive and write them from its coroutine.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val openEntryState = remember { mutableStateOf<TimeEntry?>(null) }
    var openEntry by openEntryState
    var recentShifts by remember { mutableStateOf<List<TimeEntry>>(emptyList()) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val reloadTokenState = remember { mutableStateOf(0) }
    val reloadToken by reloadTokenState

    // Reloads the shift state, then starts or stops the location service so it
    // matches whether a shift is open and the saved opt-in.
    LaunchedEffect(reloadToken, locationTrackingEnabled) {
        // If loading fails, openEntry keeps its previous value, so the service decision below uses
        // the last known entry.
        try {
            openEntry = SessionRepository.payrollRepository.loadOpenTimeEntry(staffId)
            recentShifts = SessionRepository.payrollRepository.loadRecentShifts(staffId)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect, on a key change or when leaving composition,
            // is not shown as an error message.
            throw e
        } catch (e: Exception) {
            // Shown, so a shift state that failed to load is not taken for "Not clocked in."
            errorMessage = e.message
        }
        // Copied to a local so the null check smart-casts; the delegated property cannot be
        // smart-cast.
        val entry = openEntry
        // For example, a driver with the opt-in saved but background location denied on API 29+
        // gets false here and the service is stopped.
        val shouldTrack = entry != null && isDriver && locationTrackingEnabled &&
            hasLocationPermissions(context)
        // entry != null is repeated because the smart cast does not flow through the Boolean
        // shouldTrack.
        if (shouldTrack && entry != null) {
            LocationForegroundService.start(context, staffId, entry.id)
        } else {
            // Every pass that should not track calls stop, even if the service was never started.
            LocationForegroundService.stop(context)
        }
    }

    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        val entry = openEntry
        if (entry != null) {
            // clockIn is parsed as an ISO-8601 instant and shown in the device's default time
            // zone; a string Instant.parse rejects throws during composition.
            Text(
                "Clocked in since ${shiftDateTimeFormatter.format(Instant.parse(entry.clockIn))}",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text("Not clocked in.", style = MaterialTheme.typography.bodyMedium)
        }
        // busy is set before launching so the button disables immediately and cannot start a
        // second toggle while one is running.
        Button(
            onClick = {
                busy = true
                errorMessage = null
                scope.launch {
                    toggleTimeClock(context, staffId, openEntryState, reloadTokenState, errorMessageState, busyState)
                }
            },
            enabled = !busy,
            colors = if (entry != null) {
                ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            } else {
                ButtonDefaults.buttonColors()
            },
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Text(if (entry != null) "Clock Out" else "Clock In")
        }
        errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        if (recentShifts.isNotEmpty()) {
            Text(
                "Recent Shifts",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            )
            for (shift in recentShifts) {
                // Shifts without a clock-out, such as the one still open, are skipped in this
                // list.
                val shiftEnd = shift.clockOut ?: continue
                // Hours come from whole epoch seconds; for example, a shift from 08:00 to 16:30 is
                // 30600 s / 3600 = 8.5, shown as "8.50 hrs".
                val hours = (Instant.parse(shiftEnd).epochSecond - Instant.parse(shift.clockIn).epochSecond) / 3600.0
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(shiftDateFormatter.format(Instant.parse(shift.clockIn)), style = MaterialTheme.typography.bodySmall)
                    Text("%.2f hrs".format(hours), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Opt-in toggle for GPS tracking during shifts.
 *
 * Turning it on asks for fine location first and then, on API 29+, for
 * background location before the setting is saved.
 */
@Composable
private fun LocationTrackingSection(staffId: String, locationTrackingEnabled: Boolean) {
    val scope = rememberCoroutineScope()
    // Keyed on the parameter, so when the saved opt-in changes, the local switch state resets to
    // it.
    var enabled by remember(locationTrackingEnabled) { mutableStateOf(locationTrackingEnabled) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // enabled is set only after the save succeeds, so a failed save leaves the switch where it
    // was; busy is cleared in finally on both paths.
    fun persist(value: Boolean) {
        scope.launch {
            try {
                SessionRepository.staffRepository.setLocationTrackingEnabled(staffId, value)
                enabled = value
                // The time clock reads the saved opt-in from the session's profile.
                SessionRepository.refreshProfile()
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // Declared before the foreground launcher because that launcher's callback launches this one.
    val backgroundLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            persist(true)
        } else {
            busy = false
            error = "Background location wasn't granted. Location tracking needs \"Allow all the time\" to work while the app is backgrounded."
        }
    }

    // On grant the chain continues: API 29+ asks for background location next, older versions save
    // straight away.
    val foregroundLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            busy = false
            error = "Location permission wasn't granted."
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            persist(true)
        }
    }

    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(
            "While you're clocked in, SnapDragon Lab records your location roughly every 3 minutes so the lab can see active driver routes on a live map. Nothing is tracked while you're clocked out, and you can turn this off at any time.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Text(
                "Enable location tracking",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // checked follows enabled, which only changes after a save, so during the permission
            // prompts the switch keeps its old position and is disabled by busy.
            Switch(
                checked = enabled,
                enabled = !busy,
                onCheckedChange = { newValue ->
                    busy = true
                    error = null
                    if (newValue) {
                        // Turning on goes through the permission chain; turning off saves false
                        // directly and leaves granted permissions as they are.
                        foregroundLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    } else {
                        persist(false)
                    }
                },
            )
        }
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun TimeOffSection(staffId: String) {
    val scope = rememberCoroutineScope()
    // Dates are edited as plain text, starting at today's date in ISO yyyy-MM-dd form, and are
    // parsed only when submitting.
    var startDate by remember { mutableStateOf(LocalDate.now().toString()) }
    var endDate by remember { mutableStateOf(LocalDate.now().toString()) }
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    var myRequests by remember { mutableStateOf<List<TimeOffRequest>>(emptyList()) }
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val resultMessageState = remember { mutableStateOf<String?>(null) }
    var resultMessage by resultMessageState
    val reloadTokenState = remember { mutableStateOf(0) }
    val reloadToken by reloadTokenState

    // Loads once on entry and again on each reloadToken change; a failed load leaves the previous
    // list in place.
    LaunchedEffect(reloadToken) {
        try {
            myRequests = SessionRepository.payrollRepository.loadMyTimeOffRequests(staffId)
        } catch (e: Exception) {
            // Non-fatal
        }
    }

    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        OutlinedTextField(
            value = startDate,
            onValueChange = { startDate = it },
            label = { Text("Start Date (YYYY-MM-DD)") },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
        OutlinedTextField(
            value = endDate,
            onValueChange = { endDate = it },
            label = { Text("End Date (YYYY-MM-DD)") },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes") },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
        Button(
            onClick = {
                val start = runCatching { LocalDate.parse(startDate) }.getOrNull()
                val end = runCatching { LocalDate.parse(endDate) }.getOrNull()
                if (start == null || end == null) {
                    resultMessage = "Enter valid dates (YYYY-MM-DD)."
                    return@Button
                }
                if (end < start) {
                    resultMessage = "End date must be on or after the start date."
                    return@Button
                }
                submitting = true
                resultMessage = null
                scope.launch {
                    // The notes, message, reload token and submitting holders go to submitTimeOff
                    // so it can update them from its coroutine.
                    submitTimeOff(staffId, start, end, notesState, resultMessageState, reloadTokenState, submittingState)
                }
            },
            enabled = !submitting,
        ) {
            Text(if (submitting) "Submitting…" else "Submit Request")
        }
        resultMessage?.let {
            Text(
                it,
                color = if (it == "Request submitted.") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (myRequests.isNotEmpty()) {
            Text(
                "My Requests",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            )
            for (request in myRequests) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("${request.startDate} to ${request.endDate}", style = MaterialTheme.typography.bodySmall)
                    // Only the first character is uppercased, so "pending" shows as "Pending" and
                    // the rest of the status is unchanged.
                    Text(request.status.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Shows the staff avatar from its public URL, or a placeholder icon when no
 * avatar is set.
 */
@Composable
fun AvatarThumbnail(avatarPath: String?, size: Dp) {
    // Only null picks the icon; an empty path still goes through publicAvatarUrl to AsyncImage.
    if (avatarPath != null) {
        AsyncImage(
            model = SupabaseClientProvider.publicAvatarUrl(avatarPath),
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
    }
}

/**
 * True when fine location and, on API 29+, background location are granted.
 */
private fun hasLocationPermissions(context: Context): Boolean {
    val hasForeground = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    // Below API 29 the check short-circuits to true, matching the permission flow in
    // LocationTrackingSection.
    val hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    return hasForeground && hasBackground
}

/**
 * Single-line rendering of a staff profile's address parts, or null if all
 * four fields are missing or empty.
 */
private fun formattedAddress(profile: StaffProfile): String? {
    // listOfNotNull drops null parts and the filter drops empty ones, keeping the order; for
    // example "A", null, "", "B" gives "A, B". Strings of spaces are kept.
    val parts = listOfNotNull(
        profile.addressLine1,
        profile.city,
        profile.state,
        profile.zip,
    ).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    return parts.joinToString(", ")
}

/**
 * Created once per process with the zone fixed to the system default at that time, so a later
 * time-zone change is not reflected; DateTimeFormatter is immutable and can be shared across
 * threads.
 */
private val shiftDateFormatter =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())
private val shiftDateTimeFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withZone(ZoneId.systemDefault())

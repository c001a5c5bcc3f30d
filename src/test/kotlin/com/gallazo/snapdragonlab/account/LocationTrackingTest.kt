/*
 * Tests location tracking on the staff account: the permission prompts behind the tracking switch,
 * the foreground service that clocking in starts and that opting out or clocking out stops, and
 * the coordinates that service writes to driver_locations. An activity rule is used so that the
 * shadow activity can expose and answer permission requests, while the shadow application records
 * started and stopped service intents. Service intents are consumed from queues, so stale entries
 * are drained before each stop is checked. Both tests reset the tracking flag in `finally`, and
 * the first one also closes any open shift.
 */
package com.gallazo.snapdragonlab.account

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.location.LocationForegroundService
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.account.AccountScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LocationTrackingTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The application whose shadow grants permissions and records started and stopped services.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val payroll get() = SessionRepository.payrollRepository

    /** Shows the Account tab with the session's profile, as the tab scaffold does. */
    private fun show() = rule.setContent {
        // Collecting the session state means a refreshed profile recomposes the screen.
        val state by SessionRepository.state.collectAsState()
        // The cast requires an approved session, which the staff account is expected to have; any
        // other state throws.
        SnapDragonLabTheme { AccountScreen((state as SessionState.Approved).profile, {}, {}) }
    }

    /**
     * Each poll first idles the main looper so that posted work runs, then stores the value; it
     * returns the first non-null value and fails once the 20-second wait runs out.
     */
    private fun <T> waitFor(get: () -> T?): T {
        var v: T? = null
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); v = get(); v != null }
        return v!!
    }

    /**
     * Reads the flag straight from the staff table, so the check does not rely on the session's
     * cached profile.
     */
    private fun trackingSaved(id: String) = runBlocking {
        SupabaseClientProvider.client.from("staff").select { filter { eq("id", id) } }.decodeSingle<StaffProfile>().locationTrackingEnabled
    }

    @Test
    fun clockInStartsServiceThatRecordsAndClockOutStopsIt() {
        // Granting both permissions up front lets clocking in start the service without any
        // prompt.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val staffId = signInAs(Account.STAFF).id
        try {
            runBlocking {
                // The flag is saved and the profile refreshed before the screen is shown, so the
                // screen starts with tracking on.
                SessionRepository.staffRepository.setLocationTrackingEnabled(staffId, true)
                SessionRepository.refreshProfile()
            }
            show()
            rule.waitForText("Not clocked in.")
            rule.onNodeWithText("Clock In").performScrollTo().performClick()
            // `nextStartedService` removes the intent from the shadow's queue, so it is read only
            // once here.
            val started = waitFor { shadowOf(app).nextStartedService }
            val entry = runBlocking { payroll.loadOpenTimeEntry(staffId) }!!
            // The intent must name the service class and carry the staff id and the open entry's
            // id as extras.
            assertEquals(listOf(LocationForegroundService::class.java.name, staffId, entry.id),
                listOf(started.component?.className, started.getStringExtra("staff_id"), started.getStringExtra("time_entry_id")))

            // The simulated fix's coordinates are the ones the saved row must carry below.
            val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.25; longitude = -74.5; time = System.currentTimeMillis() }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            // Robolectric does not run a service just because an intent was recorded, so the
            // service is built from the captured intent and taken through create and one start
            // command.
            val service = Robolectric.buildService(LocationForegroundService::class.java, started).create().startCommand(0, 1)
            try {
                // Queries the table until a row for this time entry shows up; an empty list is
                // turned into null so that polling continues.
                val rows = waitFor {
                    runBlocking {
                        SupabaseClientProvider.client.from("driver_locations").select { filter { eq("time_entry_id", entry.id) } }
                            .decodeList<JsonObject>().takeIf { it.isNotEmpty() }
                    }
                }
                assertEquals(listOf(40.25, -74.5), listOf("lat", "lng").map { rows[0][it]!!.jsonPrimitive.double })
            } finally {
                // Destroying in `finally` ends the service's lifecycle even if the coordinate
                // check fails.
                service.destroy()
            }

            // Opting out while the shift is open stops the service at once.
            while (shadowOf(app).nextStoppedService != null) Unit
            // The queue was just drained, so the next stopped service can only come from this
            // switch click; the first toggleable node is the tracking switch.
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            assertEquals(LocationForegroundService::class.java.name, waitFor { shadowOf(app).nextStoppedService }.component?.className)

            // Drains again, so the stop read after clocking out belongs to that action.
            while (shadowOf(app).nextStoppedService != null) Unit
            rule.onNodeWithText("Clock Out").performScrollTo().performClick()
            rule.waitForText("Not clocked in.")
            // Read once without polling, after the screen already shows the shift as closed.
            assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        } finally {
            runBlocking {
                // Closes any shift still open and turns tracking off, so the staff row goes back
                // to its seed state.
                payroll.loadOpenTimeEntry(staffId)?.let { payroll.clockOut(it.id) }
                SessionRepository.staffRepository.setLocationTrackingEnabled(staffId, false)
            }
        }
    }

    /** Answers the app's pending permission request for [permission] with a refusal. */
    private fun refuse(permission: String) {
        // Only a request that includes this permission is answered, so an earlier request for a
        // different permission is not taken by mistake.
        val request = waitFor { shadowOf(rule.activity).lastRequestedPermission?.takeIf { permission in it.requestedPermissions } }
        // Delivers the denial by calling the activity's result callback directly with the
        // request's own code.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
    }

    @Test
    fun trackingSwitchAsksFineThenBackgroundThenSaves() {
        val me = signInAs(Account.STAFF)
        try {
            show()
            // The first toggleable node is the tracking switch; the same node reference is reused
            // for every later click.
            val switch = rule.onAllNodes(isToggleable())[0]
            switch.performScrollTo().performClick()
            // Without fine location, the first click asks for it, and a refusal shows the message
            // below.
            refuse(ACCESS_FINE_LOCATION)
            rule.waitForText("Location permission wasn't granted.")

            // With fine location granted, the next click moves on to asking for background
            // location.
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            switch.performClick()
            refuse(ACCESS_BACKGROUND_LOCATION)
            rule.waitForText("Background location wasn't granted", substring = true)
            // A refused background request leaves the switch off.
            switch.assertIsOff()

            shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
            switch.performClick()
            // `takeIf { it }` turns false into null, so polling continues until the saved flag is
            // true.
            waitFor { trackingSaved(me.id).takeIf { it } }
            // `runCatching` turns a failed assertion into null, so the switch state is polled
            // until it shows on.
            waitFor { runCatching { switch.assertIsOn() }.getOrNull() }
            switch.performClick()
            waitFor { runCatching { switch.assertIsOff() }.getOrNull() }
            // Turning the switch off must also save false to the staff row.
            assertEquals(false, trackingSaved(me.id))
        } finally {
            // Resets the flag even when an assertion failed part way through.
            runBlocking { SessionRepository.staffRepository.setLocationTrackingEnabled(me.id, false) }
        }
    }
}

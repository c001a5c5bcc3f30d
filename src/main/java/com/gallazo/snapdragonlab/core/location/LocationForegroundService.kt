/*
 * Records a driver's position while the service runs. start() puts the staff and time entry ids in
 * the intent. onStartCommand checks them, goes foreground and registers a listener on each enabled
 * provider. It then starts a loop on the IO scope that inserts the newest last known position
 * every intervalMillis, the same interval the providers are asked for. onDestroy removes the
 * listener and cancels the scope.
 */
package com.gallazo.snapdragonlab.core.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.DriverLocationInsert
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service (type location) that runs while a driver with tracking enabled is clocked
 * in: it reads the device position through LocationManager every [intervalMillis] and inserts it
 * into driver_locations for the open time entry.
 */
class LocationForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope lives until
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running record loop, kept so that a new start can cancel it before launching its own.
     */
    private var recordJob: Job? = null

    // Keeps the providers' last known positions fresh; the loop below reads them.
    private val keepFreshListener = LocationListenerCompat { }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val staffId = intent?.getStringExtra(EXTRA_STAFF_ID)
        val timeEntryId = intent?.getStringExtra(EXTRA_TIME_ENTRY_ID)
        // Without both ids nothing can be recorded; START_NOT_STICKY keeps the system from
        // restarting the service without an intent.
        if (staffId == null || timeEntryId == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Location tracking", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Location tracking on")
            .setContentText("Your location is recorded while you're clocked in.")
            .setOngoing(true)
            .build()
        // A service started through startForegroundService must call startForeground; the location
        // type matches what the service records.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (hasLocationPermission()) {
            // getProviders(true) gives only enabled providers, and only the three in providers are
            // kept. Updates arrive on the main looper with no minimum distance, and the listener
            // ignores them; its registration only keeps getLastKnownLocation current.
            for (provider in locationManager.getProviders(true).filter { it in providers }) {
                locationManager.requestLocationUpdates(provider, intervalMillis, 0f, keepFreshListener, Looper.getMainLooper())
            }
        }

        // A new start (e.g. another shift) replaces the running loop.
        recordJob?.cancel()
        // Records at once, then waits: started at minute 0 with the 3-minute default, positions
        // are inserted at about minutes 0, 3 and 6, each later by the time the inserts took.
        recordJob = scope.launch {
            while (isActive) {
                recordLocation(locationManager, staffId, timeEntryId)
                delay(intervalMillis)
            }
        }
        // If the process is killed, the system restarts the service with the same intent, so both
        // ids come back.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(keepFreshListener)
        scope.cancel()
        super.onDestroy()
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Inserts the newest known position; nothing is recorded without permission or a position. */
    private suspend fun recordLocation(locationManager: LocationManager, staffId: String, timeEntryId: String) {
        // Checked each round, since permission can be revoked while the service runs.
        if (!hasLocationPermission()) return
        // A provider whose lookup throws or has no fix is skipped, and the newest fix wins: a
        // 5-minute-old GPS fix loses to a 30-second-old network fix.
        val location = providers
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return
        try {
            SupabaseClientProvider.client.from("driver_locations")
                .insert(DriverLocationInsert(staffId, timeEntryId, location.latitude, location.longitude))
        } catch (e: Exception) {
            // A failed insert is skipped; the next round tries again.
        }
    }

    companion object {
        private const val CHANNEL_ID = "location"
        private const val NOTIFICATION_ID = 3001
        private const val EXTRA_STAFF_ID = "staff_id"
        private const val EXTRA_TIME_ENTRY_ID = "time_entry_id"
        private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)

        /** Time between two recorded positions: roughly every 3 minutes. */
        internal var intervalMillis: Long = 3 * 60 * 1000L

        /**
         * Calling this again while the service runs delivers the new intent to the same instance,
         * whose onStartCommand replaces the loop.
         */
        fun start(context: Context, staffId: String, timeEntryId: String) {
            val intent = Intent(context, LocationForegroundService::class.java)
                .putExtra(EXTRA_STAFF_ID, staffId)
                .putExtra(EXTRA_TIME_ENTRY_ID, timeEntryId)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * stopService leads to onDestroy, which removes the listener and cancels the loop.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, LocationForegroundService::class.java))
        }
    }
}

/*
 * Clocks a staff member in when no entry is open, or clocks out the open entry and stops the
 * location foreground service. Success bumps a refresh counter, failure stores the exception
 * message, and the busy flag is reset either way.
 */
package com.gallazo.snapdragonlab.ui.account

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallazo.snapdragonlab.core.location.LocationForegroundService
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.TimeEntry

internal suspend fun toggleTimeClock(
    context: Context,
    staffId: String,
    openEntry: MutableState<TimeEntry?>,
    refreshTrigger: MutableState<Int>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>
) {
    try {
        val current = openEntry.value
        if (current == null) {
            SessionRepository.payrollRepository.clockIn(staffId)
        } else {
            SessionRepository.payrollRepository.clockOut(current.id)
            // This runs only after clockOut returns, so a failed clock-out leaves the service
            // running.
            LocationForegroundService.stop(context)
        }
        refreshTrigger.value = refreshTrigger.value + 1
    } catch (e: Exception) {
        errorMessage.value = e.message
    } finally {
        isBusy.value = false
    }
}

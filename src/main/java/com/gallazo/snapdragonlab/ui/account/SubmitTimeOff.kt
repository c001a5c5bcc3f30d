/*
 * Sends a time-off request for a staff member and reports the result through Compose state. On
 * success it clears the reason and bumps a refresh counter, and the submitting flag is reset
 * either way.
 */
package com.gallazo.snapdragonlab.ui.account

import androidx.compose.runtime.MutableState

import com.gallazo.snapdragonlab.core.session.SessionRepository

import java.time.LocalDate

internal suspend fun submitTimeOff(
    staffId: String,
    start: LocalDate,
    end: LocalDate,
    reason: MutableState<String>,
    message: MutableState<String?>,
    refreshTrigger: MutableState<Int>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        SessionRepository.payrollRepository.submitTimeOffRequest(
            staffId = staffId,
            startDate = start.toString(),
            endDate = end.toString(),
            reason = reason.value.trim().ifEmpty { null }
        )
        message.value = "Request submitted."
        reason.value = ""
        refreshTrigger.value = refreshTrigger.value + 1
    } catch (e: Exception) {
        message.value = e.message
    } finally {
        isSubmitting.value = false
    }
}

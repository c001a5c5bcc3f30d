package com.gallazo.snapdragonlab.data.model

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val dueDateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy")
private val createdAtFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a")

/**
 * The text shown for a case's status. The status is shown as stored; a Delivered case stays
 * "Delivered" whoever delivered it ([deliveredBy] is a staff id, not a name).
 */
fun statusLabel(status: String, deliveredBy: String?): String = status

/**
 * A yyyy-MM-dd due date as "May 1, 2025" (callers add their own "Due: " prefix); null when there is
 * no due date or it can't be parsed, so the caller omits the line.
 */
fun formattedDueDate(dueDate: String?): String? {
    if (dueDate.isNullOrBlank()) return null
    return try {
        LocalDate.parse(dueDate.take(10)).format(dueDateFormatter)
    } catch (e: Exception) {
        null
    }
}

/**
 * An ISO timestamp (e.g. "2025-05-01T14:30:00Z" or "...+00:00") as local date and time, e.g.
 * "May 1, 2025 2:30 PM" in the device's zone. Anything unparseable is returned as given.
 */
fun formattedCreatedAt(raw: String): String {
    val instant = try {
        Instant.parse(raw)
    } catch (e: Exception) {
        try { OffsetDateTime.parse(raw).toInstant() } catch (e: Exception) { return raw }
    }
    return createdAtFormatter.format(instant.atZone(ZoneId.systemDefault()))
}

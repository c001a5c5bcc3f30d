package com.gallazo.snapdragonlab.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.gallazo.snapdragonlab.data.model.CaseOrder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/** Statuses after which a case can no longer be late. */
private val finalStatuses = setOf("Cancelled", "Shipped", "Delivered")

/**
 * "Late" when the due date (yyyy-MM-dd) is before [todayStr] (the same string comparison as the
 * dashboard's late filter) and the case is not Cancelled, Shipped or Delivered; "New" when the case
 * was created on [todayStr] in the device's zone. Draws nothing when neither applies.
 */
@Composable
fun LateNewBadges(order: CaseOrder, todayStr: String) {
    val isLate = order.dueDate != null && order.dueDate < todayStr && order.status !in finalStatuses
    val isNew = createdLocalDate(order.createdAt) == todayStr
    if (isLate) Badge("Late", MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)
    if (isNew) Badge("New", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary)
}

@Composable
private fun Badge(text: String, container: Color, content: Color) {
    Surface(shape = MaterialTheme.shapes.small, color = container, modifier = Modifier.padding(start = 6.dp)) {
        Text(text, modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall, color = content)
    }
}

/** The local yyyy-MM-dd of an ISO timestamp, or null when it can't be parsed. */
private fun createdLocalDate(raw: String): String? {
    val instant = try {
        Instant.parse(raw)
    } catch (e: Exception) {
        try { OffsetDateTime.parse(raw).toInstant() } catch (e: Exception) { return null }
    }
    return instant.atZone(ZoneId.systemDefault()).toLocalDate().toString()
}

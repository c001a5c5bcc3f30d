/*
 * Draws a month calendar of case status changes and due dates, with a detail list for the tapped
 * day. StatusCalendarView groups history entries by the local day of their changedAt instant and
 * due cases by their parsed dueDate. It hands the grid lookup lambdas, and the grid lays out
 * Sunday-first week rows of DayCell. Tapping a day that has activity toggles selectedDay, which
 * shows CalendarDayDetail listing that day's due cases first and its history entries after. The
 * caller owns visibleMonth: the header only reports the new month through onMonthChange.
 */
package com.gallazo.snapdragonlab.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.CaseStatusHistoryEntry
import com.gallazo.snapdragonlab.data.model.formattedCreatedAt
import com.gallazo.snapdragonlab.data.model.statusLabel
import com.gallazo.snapdragonlab.ui.components.statusColors

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Sunday-first column headers, which must match the Sunday=0 offset computed in CalendarGrid.
 */
private val dowLabels = listOf("S", "M", "T", "W", "T", "F", "S")
/**
 * Fixes the legend order. "Due" is a legend-only entry that CalendarLegend paints with
 * dueDateColor instead of looking it up in statusColors.
 */
private val statusOrder: List<String> = listOf(
    "Pending Pickup", "Submitted", "HOLD", "Die Trim", "In Design", "Milling",
    "QC / Characterization", "Impression Rejected", "Awaiting New Impression",
    "Finished", "Shipped", "Delivered", "Cancelled", "Due",
)
/**
 * One color for every due-date marker: the cell border, the day number, the due dots, the legend
 * dot and the "Due" label in the detail list.
 */
val dueDateColor: Color = Color(0xFF9A2E1F)

@Composable
fun StatusCalendarView(
    entries: List<CaseStatusHistoryEntry>,
    dueCases: List<CaseOrder>,
    visibleMonth: YearMonth,
    onMonthChange: (YearMonth) -> Unit,
    onOpenCase: (String) -> Unit,
    profileNameById: Map<String, String>,
    clientNameById: Map<String, String>,
) {
    // Keyed on visibleMonth, so moving to another month clears the selection.
    var selectedDay by remember(visibleMonth) { mutableStateOf<LocalDate?>(null) }
    // Remembered once, so grouping and lookups keep using the zone read on first composition.
    val zone = remember { ZoneId.systemDefault() }
    val entriesByDay = remember(entries, zone) {
        // Days come from converting the UTC instant into the local zone, so a late-evening UTC
        // change can land on the next local day. An unparsable changedAt is grouped under a null
        // key, which the grid never asks for, so such entries never appear.
        entries.groupBy { e -> runCatching { Instant.parse(e.changedAt).atZone(zone).toLocalDate() }.getOrNull() }
    }
    val dueCasesByDay = remember(dueCases) {
        // A dueDate must be an ISO local date. Null or unparsable values fall under the null key
        // and are never shown.
        dueCases.groupBy { c -> c.dueDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } }
    }

    Column {
        CalendarHeader(visibleMonth, onMonthChange)
        CalendarGrid(
            month = visibleMonth,
            entriesForDay = { d -> entriesByDay[d].orEmpty() },
            dueCasesForDay = { d -> dueCasesByDay[d].orEmpty() },
            selectedDay = selectedDay,
            onDayClick = { d -> selectedDay = if (selectedDay == d) null else d },
        )
        CalendarLegend()
        // The detail reads the same grouped maps as the grid, so its lists match the dots drawn
        // for that day.
        selectedDay?.let { day ->
            CalendarDayDetail(
                dueCases = dueCasesByDay[day].orEmpty(),
                entries = entriesByDay[day].orEmpty(),
                onOpenCase = onOpenCase,
                profileNameById = profileNameById,
                clientNameById = clientNameById,
            )
        }
    }
}

@Composable
private fun CalendarHeader(month: YearMonth, onMonthChange: (YearMonth) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The month name uses the full style in the device's default locale.
        Text(
            text = "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        // Prev, Today and Next only report a month. The view redraws once the caller passes it
        // back as visibleMonth.
        IconButton(onClick = { onMonthChange(month.minusMonths(1)) }) {
            previousMonthIcon()
        }
        TextButton(onClick = { onMonthChange(YearMonth.now()) }, content = todayButtonContent)
        IconButton(onClick = { onMonthChange(month.plusMonths(1)) }) {
            nextMonthIcon()
        }
    }
}

@Composable
private fun CalendarGrid(
    month: YearMonth,
    entriesForDay: (LocalDate) -> List<CaseStatusHistoryEntry>,
    dueCasesForDay: (LocalDate) -> List<CaseOrder>,
    selectedDay: LocalDate?,
    onDayClick: (LocalDate) -> Unit,
) {
    val firstDayOfMonth = month.atDay(1)
    // DayOfWeek.value runs from Monday=1 to Sunday=7, so taking it mod 7 gives Sunday=0. A month
    // starting on Wednesday (value 3) gets three leading blank cells.
    val startOffset = firstDayOfMonth.dayOfWeek.value % 7 // Sun=0 .. Sat=6
    val daysInMonth = month.lengthOfMonth()
    // Leading nulls mark blank cells, followed by one date for each day of the month.
    val cells = (List(startOffset) { null } + (1..daysInMonth).map { month.atDay(it) })
    val today = LocalDate.now()

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gridWidth = maxWidth
        // A cell is one seventh of the width, clamped to 40–112 dp. A 360 dp width gives about
        // 51.4 dp; a 1000 dp width would give about 142.9 dp, which clamps to 112.
        val cellSize = (gridWidth / 7f).coerceIn(40.dp, 112.dp)
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth()) {
                dowLabels.forEach { label ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text(label, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Splits the cells into weeks. An offset of 3 plus 31 days makes 34 cells, so five
            // rows with only six cells in the last.
            cells.chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    week.forEach { day ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            if (day == null) {
                                // A same-size empty box keeps blank cells as tall as dated ones.
                                Box(modifier = Modifier.size(cellSize))
                            } else {
                                DayCell(
                                    date = day,
                                    cellSize = cellSize,
                                    dayEntries = entriesForDay(day),
                                    dayDueCases = dueCasesForDay(day),
                                    isToday = day == today,
                                    isSelected = day == selectedDay,
                                    onClick = { onDayClick(day) },
                                )
                            }
                        }
                    }
                    // Pads a short last week with weighted empty boxes so its cells stay under the
                    // right weekday headers.
                    repeat(7 - week.size) { Box(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    date: LocalDate,
    cellSize: Dp,
    dayEntries: List<CaseStatusHistoryEntry>,
    dayDueCases: List<CaseOrder>,
    isToday: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val hasDue = dayDueCases.isNotEmpty()
    // Scale is relative to the 40 dp minimum cell and stops at 2.8, which the 112 dp maximum cell
    // reaches exactly. A 51.4 dp cell gives a scale of about 1.29, which makes 6.4 dp dots.
    val scale = (cellSize.value / 40f).coerceIn(1f, 2.8f)
    val dotSize = 5.dp * scale
    val dotSpacing = 2.dp * scale
    // Selected and due days both get the thicker border.
    val borderWidth = if (isSelected || hasDue) 2.dp else 1.dp
    // Selection outranks a due date for the border color.
    val borderColor = when {
        isSelected -> MaterialTheme.colorScheme.primary
        hasDue -> dueDateColor
        else -> MaterialTheme.colorScheme.outlineVariant
    }
    Column(
        modifier = Modifier
            .size(cellSize)
            .padding(1.dp)
            .border(borderWidth, borderColor, RoundedCornerShape(4.dp))
            .clickable(enabled = dayEntries.isNotEmpty() || hasDue, onClick = onClick)
            .padding(top = 4.dp * scale),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Due-date color outranks the today highlight for the day number.
        val numColor = if (hasDue) dueDateColor else if (isToday) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = date.dayOfMonth.toString(),
            color = numColor,
            fontSize = (12f * scale).sp,
            fontWeight = if (isToday || hasDue) FontWeight.Bold else FontWeight.Normal,
        )
        Row(
            modifier = Modifier.padding(top = dotSpacing),
            horizontalArrangement = Arrangement.spacedBy(dotSpacing),
        ) {
            // At most four status dots plus four due dots, so a row never holds more than eight
            // dots however busy the day.
            dayEntries.take(4).forEach { e ->
                Box(modifier = Modifier.size(dotSize).background(statusColors[e.status] ?: Color.Gray, CircleShape))
            }
            dayDueCases.take(4).forEach { _ ->
                Box(modifier = Modifier.size(dotSize).background(dueDateColor, CircleShape))
            }
        }
    }
}

@Composable
private fun CalendarLegend() {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        // Three legend items per row. The 14 entries make four full rows and a fifth with two.
        statusOrder.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                row.forEach { status ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Statuses missing from statusColors fall back to gray, as the dots in
                        // DayCell and the detail list do.
                        val dotColor = if (status == "Due") dueDateColor else statusColors[status] ?: Color.Gray
                        Box(modifier = Modifier.size(6.dp).background(dotColor, CircleShape))
                        Text(
                            text = status,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CalendarDayDetail(
    dueCases: List<CaseOrder>,
    entries: List<CaseStatusHistoryEntry>,
    onOpenCase: (String) -> Unit,
    profileNameById: Map<String, String>,
    clientNameById: Map<String, String>,
) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        // Due cases come first, and index parity picks the alternating card shading.
        dueCases.forEachIndexed { index, c ->
            val owner = SessionRepository.staffRepository.ownerLabel(c.clientId, c.practiceName, c.submittedBy, profileNameById, clientNameById)
            CaseCard(
                caseType = c.caseType,
                caseClass = c.caseClass,
                orderNumber = c.orderNumber,
                originalOrderNumber = c.originalOrderNumber,
                patientRef = c.patientRef,
                practiceName = owner,
                isOdd = index % 2 == 1,
                onClick = { onOpenCase(c.id) },
            ) {
                Text("Due · ${statusLabel(c.status, c.deliveredBy)}", color = dueDateColor, style = MaterialTheme.typography.labelSmall)
            }
        }
        entries.forEachIndexed { index, e ->
            val c = e.caseInfo
            val owner = SessionRepository.staffRepository.ownerLabel(c.clientId, c.practiceName, c.submittedBy, profileNameById, clientNameById)
            CaseCard(
                caseType = c.caseType,
                caseClass = c.caseClass,
                orderNumber = c.orderNumber,
                originalOrderNumber = c.originalOrderNumber,
                patientRef = c.patientRef,
                practiceName = owner,
                isOdd = (dueCases.size + index) % 2 == 1,
                onClick = { onOpenCase(e.caseId) },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(8.dp).background(statusColors[e.status] ?: Color.Gray, CircleShape))
                    Text(
                        text = "${e.status} · ${timeOnly(e.changedAt)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Parses an ISO instant and formats it as a 12-hour time with an AM/PM marker in the system zone,
 * such as "3:05 PM". Any parse failure falls back to formattedCreatedAt on the raw string.
 */
private fun timeOnly(raw: String): String {
    return try {
        val instant = Instant.parse(raw)
        DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(instant)
    } catch (e: Exception) {
        formattedCreatedAt(raw)
    }
}

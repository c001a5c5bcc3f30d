/*
 * Supplies fixed contents for the calendar's month navigation: chevron icons for the previous and
 * next month with descriptions for accessibility, and the Today label.
 */
package com.gallazo.snapdragonlab.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button contents for the calendar month navigation

internal val previousMonthIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous month")
}

/**
 * Has a RowScope receiver, matching the content lambda of Material buttons.
 */
internal val todayButtonContent: @Composable RowScope.() -> Unit = {
    Text("Today")
}

internal val nextMonthIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronRight, contentDescription = "Next month")
}

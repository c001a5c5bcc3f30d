/*
 * Defines fixed composable lambdas for the dashboard's lazy list: a divider, three section headers
 * that share 16dp padding and the titleSmall style, and an empty slot. Because they are top-level
 * values, the same lambda instances are reused on every recomposition rather than being created at
 * each call site.
 */
package com.gallazo.snapdragonlab.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static list items and slots used by the dashboard screen

internal val dashboardDividerItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
}

internal val activeCasesHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Active Cases",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * Composable that emits nothing, for slots that take content but need none.
 */
internal val emptyDashboardSlot: @Composable () -> Unit = {}

internal val filterHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Filter",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleSmall
    )
}

internal val statusCalendarHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Status Calendar",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleSmall
    )
}

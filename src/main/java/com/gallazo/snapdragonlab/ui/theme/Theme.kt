package com.gallazo.snapdragonlab.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * SnapDragonLab dark theme, using the brand teal as primary and secondary color.
 */

val BrandTeal = Color(0xFF18727D)

/**
 * Other color roles keep Material 3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = BrandTeal,
    secondary = BrandTeal
)

@Composable
fun SnapDragonLabTheme(content: @Composable () -> Unit) {
    // Dark colors apply even when the system is in light mode.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content
    )
}

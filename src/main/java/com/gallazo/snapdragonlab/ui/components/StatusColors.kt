package com.gallazo.snapdragonlab.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Keys must match status strings exactly, including case ("HOLD") and spacing ("QC /
 * Characterization"). A status missing here makes the map lookup return null, so callers must
 * supply their own fallback colour.
 */
val statusColors = mapOf(
    "Pending Pickup"            to Color(0xFFB8752E),   // Amber brown
    "Submitted"                 to Color(0xFF3D4B49),   // Dark slate
    "HOLD"                      to Color(0xFFC9A227),   // Gold
    "Die Trim"                  to Color(0xFF6B4E71),   // Muted purple
    "In Design"                 to Color(0xFF18727D),   // Dark teal
    "Milling"                   to Color(0xFF2FC9C2),   // Turquoise
    "QC / Characterization"     to Color(0xFF2A5F52),   // Deep teal green
    "Model / Framework"         to Color(0xFF8A6F4E),   // Brown
    "Wax Rim / Bite Rim"        to Color(0xFFC08A4A),   // Tan
    "Try-In"                    to Color(0xFFA8577E),   // Mauve
    "Finishing"                 to Color(0xFF6B8F71),   // Sage green
    "Impression Rejected"       to Color(0xFFD14343),   // Red
    "Awaiting New Impression"   to Color(0xFF5C7A89),   // Slate blue-gray
    "Finished"                  to Color(0xFF4F8F3D),   // Green
    "Shipped"                   to Color(0xFF172423),   // Near black
    "Delivered"                 to Color(0xFF2C5AA0),   // Blue
    "Cancelled"                 to Color(0xFF9A2E1F)    // Dark red
)

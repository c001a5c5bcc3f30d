/*
 * Defines the five tabs as a sealed set, each pairing a navigation route string with its display
 * label, so a when over them can be exhaustive.
 */
package com.gallazo.snapdragonlab.ui.navigation

sealed class TabDestination(val route: String, val label: String) {
    data object Dashboard : TabDestination("dashboard", "Dashboard")
    data object Orders : TabDestination("orders", "Orders")
    data object Messages : TabDestination("messages", "Messages")
    data object Scan : TabDestination("scan", "Scan Pan")
    data object Account : TabDestination("account", "Account")
}

/*
 * Builds the app's main screen: a bottom tab bar and a navigation host that maps route strings to
 * screens. The tab list is chosen from the session's role state, and the bar highlights the tab
 * whose route appears in the current destination's hierarchy. Detail screens such as case_detail,
 * thread, new_case, profile_edit and staff_approval are pushed onto the same controller and leave
 * through popBackStack callbacks. A pending case ID held in SessionRepository becomes a navigation
 * once the graph has a back-stack entry, and is then cleared. Two helpers supply icons and labels,
 * and they switch the Scan tab's look on the same file-level flag the Scan route checks.
 */
package com.gallazo.snapdragonlab.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavType
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.data.model.StaffProfile
import com.gallazo.snapdragonlab.ui.account.AccountScreen
import com.gallazo.snapdragonlab.ui.account.ProfileEditScreen
import com.gallazo.snapdragonlab.ui.account.StaffApprovalScreen
import com.gallazo.snapdragonlab.ui.dashboard.DashboardScreen
import com.gallazo.snapdragonlab.ui.messages.MessagesScreen
import com.gallazo.snapdragonlab.ui.messages.ThreadScreen
import com.gallazo.snapdragonlab.ui.orders.CaseDetailScreen
import com.gallazo.snapdragonlab.ui.orders.NewCaseScreen
import com.gallazo.snapdragonlab.ui.orders.OrdersScreen
import com.gallazo.snapdragonlab.ui.scan.DeliveryScanScreen
import com.gallazo.snapdragonlab.ui.scan.PanScanScreen

/**
 * When true the Scan tab shows Deliver (QR) instead of Scan Pan (Wi-Fi).
 */
private val isFarsetF7Build: Boolean = false

/**
 * Main app shell: bottom tab bar wrapping a NavHost.
 *
 * Staff and admins get the Scan tab in addition to the common tabs.
 */
@Composable
fun MainTabScaffold(profile: StaffProfile) {
    // The bar and the NavHost share this one remembered controller, which keeps the highlighted
    // tab in step with the screen being shown.
    val navController = rememberNavController()
    // The session state is read as Compose state, so a role change recomposes the scaffold and
    // rebuilds the tab list.
    val isStaff = SessionRepository.state.collectAsState().value.isStaffOrAdmin

    // Only the bar's entries depend on the role: staff get five tabs with Scan fourth, and
    // everyone else gets four. The Scan route itself is registered in the NavHost below for every
    // user.
    val tabs = if (isStaff) {
        listOf(
            TabDestination.Dashboard,
            TabDestination.Messages,
            TabDestination.Orders,
            TabDestination.Scan,
            TabDestination.Account,
        )
    } else {
        listOf(
            TabDestination.Dashboard,
            TabDestination.Messages,
            TabDestination.Orders,
            TabDestination.Account,
        )
    }

    // Navigate to a pending deep-link case ID and clear it once consumed.
    val pendingCaseId by SessionRepository.pendingDeepLinkCaseId.collectAsState()
    // The effect is keyed on the ID, so it restarts whenever a new ID arrives, and a null ID makes
    // it return at once.
    LaunchedEffect(pendingCaseId) {
        val id = pendingCaseId ?: return@LaunchedEffect
        // The NavHost sets its graph and shows the Dashboard when it is first laid out, which may
        // come after this effect starts.
        navController.currentBackStackEntryFlow.first()
        // For example, a pending ID of 42 becomes the route case_detail/42, which matches the
        // case_detail/{caseId} destination.
        navController.navigate("case_detail/$id")
        // Clearing the ID restarts the effect with null, which returns straight away, so the same
        // case is not opened a second time.
        SessionRepository.setPendingDeepLinkCaseId(null)
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The back-stack entry is observed inside the bar, so each navigation updates the
                // selected tab.
                val navBackStackEntry by navController.currentBackStackEntryAsState()
                val currentDestination = navBackStackEntry?.destination

                // A tab is selected when its route matches the destination or one of that
                // destination's parents. On a detail route such as thread/7 no tab matches, so no
                // tab is highlighted.
                tabs.forEach { tab ->
                    val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(tab.route) {
                                // Pop up to the start destination so back-stack stays flat
                                popUpTo(navController.graph.findStartDestination().id) {
                                    // The popped tab's stack is saved here so that restoreState
                                    // can bring it back when the user returns to that tab.
                                    saveState = true
                                }
                                // This stops a second copy of the tab's screen from being pushed
                                // when the user taps the tab already on top.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = tabIcon(tab),
                                contentDescription = tabLabel(tab),
                            )
                        },
                        label = {
                            Text(tabLabel(tab))
                        },
                    )
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = TabDestination.Dashboard.route,
            modifier = Modifier.padding(innerPadding),
        ) {
            // Dashboard is also the start destination, so a tab click always pops the stack back
            // down to this entry.
            composable(TabDestination.Dashboard.route) {
                DashboardScreen(
                    onCaseClick = { caseId -> navController.navigate("case_detail/$caseId") },
                )
            }
            composable(TabDestination.Messages.route) {
                MessagesScreen(
                    onContactClick = { contactId -> navController.navigate("thread/$contactId") },
                )
            }
            // contactId is typed as a string, so the ID passed by MessagesScreen fills the path
            // segment as it is.
            composable(
                route = "thread/{contactId}",
                arguments = listOf(navArgument("contactId") { type = NavType.StringType }),
            ) {
                ThreadScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(TabDestination.Orders.route) {
                OrdersScreen(
                    onNewCase  = { navController.navigate("new_case") },
                    onOpenCase = { id -> navController.navigate("case_detail/$id") },
                )
            }
            // Both callbacks pop the stack, so creating a case returns the user to the screen that
            // opened this one rather than to the new case.
            composable("new_case") {
                NewCaseScreen(
                    onBack     = { navController.popBackStack() },
                    onCaseCreated = { navController.popBackStack() },
                )
            }
            composable(TabDestination.Scan.route) {
                // The route branches on the file-level flag. tabIcon and tabLabel read the same
                // flag, so the tab's icon and label match the screen it opens.
                if (isFarsetF7Build) {
                    DeliveryScanScreen()
                } else {
                    PanScanScreen(
                        onOpenCase = { caseId -> navController.navigate("case_detail/$caseId") },
                    )
                }
            }
            // Besides in-app routes, this destination has a deep link whose URI pattern binds its
            // last path segment to caseId, so an incoming link can open a case directly.
            composable(
                route = "case_detail/{caseId}",
                arguments = listOf(navArgument("caseId") { type = NavType.StringType }),
                deepLinks = listOf(
                    navDeepLink { uriPattern = "https://cases.example/case/{caseId}" },
                ),
            ) {
                CaseDetailScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // The scaffold's profile parameter is passed unchanged to both the Account and
            // ProfileEdit screens.
            composable(TabDestination.Account.route) {
                AccountScreen(
                    profile          = profile,
                    onEditProfile    = { navController.navigate("profile_edit") },
                    onStaffApprovals = { navController.navigate("staff_approval") },
                )
            }
            composable("profile_edit") {
                ProfileEditScreen(
                    profile = profile,
                    onBack  = { navController.popBackStack() },
                )
            }
            composable("staff_approval") {
                StaffApprovalScreen(
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}

/**
 * The when has no else branch, so it must cover every TabDestination; adding a tab means adding a
 * branch here.
 */
private fun tabIcon(tab: TabDestination): ImageVector = when (tab) {
    TabDestination.Dashboard -> Icons.Filled.Home
    TabDestination.Messages  -> Icons.AutoMirrored.Filled.Chat
    TabDestination.Orders    -> Icons.Filled.LocalShipping
    TabDestination.Scan      -> if (isFarsetF7Build) Icons.Filled.QrCodeScanner else Icons.Filled.Wifi
    TabDestination.Account   -> Icons.Filled.AccountCircle
}

/**
 * Only the Scan tab's label is computed from the flag; every other tab shows its own label field.
 */
private fun tabLabel(tab: TabDestination): String =
    if (tab == TabDestination.Scan) {
        if (isFarsetF7Build) "Deliver" else "Scan Pan"
    } else {
        tab.label
    }

package com.torrerio.app.navigation

import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.torrerio.app.calling.CallAlerts
import com.torrerio.app.calling.CallService
import com.torrerio.app.feature.messages.SmsOpen
import com.torrerio.app.feature.messages.SmsUnread
import com.torrerio.app.ui.components.BottomNavTab
import com.torrerio.app.ui.components.DialChooserHost
import com.torrerio.app.ui.components.LocalOpenTimeZone
import com.torrerio.app.ui.components.NoticeHost
import com.torrerio.app.ui.components.PressMenuHost
import com.torrerio.app.ui.components.TorreRioBottomNav
import com.torrerio.app.ui.components.TAB_ROUTES
import com.torrerio.shared.platform.RecordCache
import com.torrerio.shared.repository.SmsRepository
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.session.SessionEvents
import org.koin.java.KoinJavaComponent

/** Root composable: the NavHost inside a scaffold whose bottom nav shows on
 *  the tab routes once past login. */
@Composable
fun TorreRioApp(startKeypad: Boolean) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // With startKeypad true, login is never on the stack, so the logged-out flow is skipped from
    // the start.
    val startDestination = if (startKeypad) "keypad" else "login"
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // Logged-out flow = "login" is still on the back stack.
    val loggedOutFlow = remember(backStack) {
        // getBackStackEntry throws when no entry has that route, so success means login is still
        // on the stack. This is recomputed on every back stack change. Before the NavHost has
        // set its graph (no entry yet) nothing can be navigated, so pending links wait as well.
        backStack == null || runCatching { navController.getBackStackEntry("login") }.isSuccess
    }
    val showNav = currentRoute in TAB_ROUTES && !loggedOutFlow

    // Session ended: stop the call service, clear alerts, unread count,
    // tokens and cache, and land on login with the whole graph popped.
    val sessionEnd by SessionEvents.ended.collectAsStateWithLifecycle()
    LaunchedEffect(sessionEnd) {
        // A null value means no session has ended. It also skips when login is already on the
        // stack, so a later emission does not clear everything and navigate a second time.
        if (sessionEnd == null || loggedOutFlow) return@LaunchedEffect
        CallService.stop(context)
        CallAlerts.clear(context)
        SmsUnread.clear()
        KoinJavaComponent.get<TokenStore>(TokenStore::class.java).clear()
        KoinJavaComponent.get<RecordCache>(RecordCache::class.java).clear()
        navController.navigate("login") {
            // Popping the whole graph inclusively leaves login as the only entry, so Back cannot
            // return to a signed-in screen.
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }

    // Indices 0 to 4 match the bottom nav order. Voicemail shares the Calls tab.
    val selectedTab = when (currentRoute) {
        "voicemail", "calls" -> BottomNavTab.CALLS
        "messages" -> BottomNavTab.MESSAGES
        "contacts" -> BottomNavTab.CONTACTS
        "settings" -> BottomNavTab.SETTINGS
        else -> 0 // no tab lights up
    }

    val missed by CallAlerts.missed.collectAsStateWithLifecycle()
    val voicemails by CallAlerts.voicemails.collectAsStateWithLifecycle()
    val smsUnread by SmsUnread.count.collectAsStateWithLifecycle()
    val smsOpen by SmsOpen.state.collectAsStateWithLifecycle()

    // Recount unread SMS on resume while the tab chrome is shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer lambda captures showNav, so the effect is keyed on it to re-register with the
    // current value.
    DisposableEffect(lifecycleOwner, showNav) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && showNav) {
                SmsUnread.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (showNav) SmsUnread.refresh()
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Ask once whether texting is open when the tab chrome shows, so the SMS badge can count.
    LaunchedEffect(showNav) {
        if (showNav) SmsOpen.refresh(KoinJavaComponent.get<SmsRepository>(SmsRepository::class.java), false)
    }

    // SMS deep link: open its thread once past login; cleared on consume so
    // it fires only once. Never consumed while logged out.
    val sms by AppLinks.sms.collectAsStateWithLifecycle()
    LaunchedEffect(sms, loggedOutFlow) {
        val link = sms ?: return@LaunchedEffect
        if (loggedOutFlow) return@LaunchedEffect
        // The link is cleared before navigating, so the effect restarting on this change or on
        // recomposition does not open the thread again.
        AppLinks.sms.value = null
        navController.navigate(Routes.conversation(link.peer, line = link.line)) {
            launchSingleTop = true
        }
    }

    // Recents deep link: switch to the Calls tab once past login, unless
    // already there.
    val recents by AppLinks.recents.collectAsStateWithLifecycle()
    LaunchedEffect(recents, loggedOutFlow) {
        if (recents != null && !loggedOutFlow && currentRoute != "calls") {
            tabTo(navController, "calls")
        }
    }

    Scaffold(
        bottomBar = {
            if (showNav) {
                TorreRioBottomNav(
                    selectedTab = selectedTab,
                    counts = mapOf(
                        BottomNavTab.CALLS to (missed.size + voicemails.size),
                        // SMS badge only counts while SmsOpen is on.
                        BottomNavTab.MESSAGES to if (smsOpen == true) smsUnread else 0,
                    ),
                    onTabSelected = { route -> tabTo(navController, route) },
                )
            }
        },
        // Drop the top inset; keep the side and bottom insets.
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets
            .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
    ) { innerPadding ->
        // Lets any screen open the time-zone picker as a single-top destination.
        val openTimeZone = remember(navController) {
            {
                navController.navigate("time_zone") {
                    launchSingleTop = true
                }
            }
        }
        CompositionLocalProvider(LocalOpenTimeZone provides openTimeZone) {
            TorreRioAppNavHost(navController, startDestination, innerPadding, context)
        }
    }
    // Global dial chooser overlay (only past login) and notices render once
    // here above the NavHost.
    if (!loggedOutFlow) DialChooserHost()
    NoticeHost()
    PressMenuHost()
}

/** Switches to tab [route], popping back to the keypad with saved state and
 *  restoring the tab's previous state. */
internal fun tabTo(navController: NavHostController, route: String) {
    navController.navigate(route) {
        // Keypad stays as the stack's base. Screens above it are popped with their state saved, so
        // restoreState can bring a tab back as it was left.
        popUpTo("keypad") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

// Goes to the keypad, removing login from the back stack.
internal fun NavHostController.toHomeClearingAuth() {
    navigate("keypad") {
        // Removing login inclusively makes loggedOutFlow false, which shows the bottom nav on tab
        // routes and lets pending deep links run.
        popUpTo("login") { inclusive = true }
        launchSingleTop = true
    }
}

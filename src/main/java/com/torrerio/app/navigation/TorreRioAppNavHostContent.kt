/*
 * Builds the app's single navigation graph, mapping each route string to the screen code that
 * draws it, with every screen getting the same NavHostController so it can navigate onward or pop
 * back. Screens are reached in three ways: an object built from the controller and then called
 * with the composable scope and back-stack entry, an object whose invoke is called with the entry
 * inside a with block, or a direct call that gets no entry. Routes with query placeholders declare
 * their arguments here, and those declarations decide what a screen reads when a caller leaves a
 * parameter out.
 */
package com.torrerio.app.navigation

import android.content.Context
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost

/**
 * App NavHost: every route of the app, with all screen transitions turned off.
 */
@Composable
internal fun TorreRioAppNavHost(
    navController: NavHostController,
    start: String,
    innerPadding: PaddingValues,
    ctx: Context,
) {
    // The start value must equal one of the route strings registered below, because NavHost
    // rejects a start destination that is missing from the graph. The innerPadding is applied once
    // here, so every screen is laid out inside the surrounding scaffold's insets without handling
    // them itself.
    NavHost(
        navController = navController,
        startDestination = start,
        modifier = Modifier.padding(innerPadding),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        // ---- onboarding ----
        composable("login") { AuthLoginRoute(navController, ctx)(this, it) }
        // The with block makes the constructed object the receiver, so invoke is called on it with
        // the back-stack entry, while the composable scope stays available as the outer receiver.
        composable("signup") { with(SignupDestination(navController)) { invoke(it) } }
        composable("forgot") { ForgotHintRoute(navController)(this, it) }
        composable("reset_sent") { ResetSentDestination(navController)(this, it) }
        composable("otp") { OtpDestination(navController)(this, it) }
        composable("complete_profile") { CompleteProfileDestination(navController)(this, it) }
        composable("choose") { PurchaseRoute(navController)(this, it) }

        composable("plans") { with(PlansComposable(navController)) { invoke(it) } }
        composable("shop") { with(ShopComposable(navController)) { invoke(it) } }
        composable("checkout") { CheckoutRoute(navController)(this, it) }
        composable("success") { SuccessRoute(navController)(this, it) }
        composable("pay_fail") { PayFailRoute(navController)(this, it) }

        composable("home") { HomeRoute(navController)(this, it) }
        // Called with only the controller, so this screen gets no back-stack entry and cannot read
        // route arguments.
        composable("calls") { CallsDestination(navController) }
        // The it inside tabTo is that lambda's own parameter, not the back-stack entry, so the
        // screen chooses what is forwarded to tabTo together with the controller.
        composable("messages") { SmsGateDestination(navController, tabTo = { tabTo(navController, it) }) }
        composable("contacts") { ContactsDestination(navController) }
        composable("keypad") { KeypadDestination(navController) }

        // This route builder is the only one here whose name starts with a lowercase letter, and
        // it is used in the same construct-then-call form as its neighbours.
        composable("numbers") { numbersDestination(navController)(this, it) }
        composable("usage") { UsageDestination(navController) }
        composable("language") { LanguageDestination(navController) }
        composable("time_zone") { with(TimeZoneDestination(navController)) { invoke(it) } }
        composable("ringtone") { with(RingtoneDestination(navController)) { invoke(it) } }
        composable("settings") { with(SettingsDestination(navController)) { invoke(it) } }
        composable("profile") { with(ProfileDestination(navController)) { invoke(it) } }
        composable("port_in") { PortInRoute(navController)(this, it) }
        // Both arguments are nullable with a null default, so a plain navigate to port_out with no
        // query string still matches, and the screen then receives null for leaseId and number
        // rather than an empty string.
        composable(
            "port_out?leaseId={leaseId}&number={number}",
            arguments = listOf(
                navArgument("leaseId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("number") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { PortOutRoute(navController)(this, it) }
        composable("voicemail") { VoicemailsRoute(navController)(this, it) }
        composable(
            "voice_settings?leaseId={leaseId}&number={number}",
            arguments = listOf(
                navArgument("leaseId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("number") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { VoiceSettingsRoute(navController)(this, it) }
        // The single leaseId argument follows the same nullable pattern, so call_fwd opened
        // without a query string gives the screen a null lease.
        composable(
            "call_fwd?leaseId={leaseId}",
            arguments = listOf(navArgument("leaseId") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { CallForwardingRoute(navController)(this, it) }
        composable("blocked") { BlockedNumbersRoute(navController)(this, it) }
        composable("intl_credit") { IntlCreditRoute(navController)(this, it) }

        // ---- contacts ----
        composable(
            "add_contact?phone={phone}",
            arguments = listOf(navArgument("phone") { type = NavType.StringType; defaultValue = "" }),
        ) { AddContactDestination(navController)(this, it) }
        // Each argument has a default, so a partial URI still matches; for example, navigating to
        // edit_contact?id=7 yields id 7, an empty name and number, and favorite false.
        composable(
            "edit_contact?id={id}&name={name}&number={number}&favorite={favorite}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("favorite") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { EditContactDestination(navController)(this, it) }
        composable(
            "contact_detail?id={id}&name={name}&number={number}&favorite={favorite}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("favorite") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { ContactDetailDestination(navController)(this, it) }
        // Here the back-stack entry is passed first and the controller second, the reverse of the
        // other direct calls, so both argument values are read from the entry.
        composable(
            "call_info?number={number}&at={at}",
            arguments = listOf(
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("at") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { CallInfoDestination(it, navController) }

        // ---- chat ----
        composable(
            "conversation?number={number}&name={name}&line={line}",
            arguments = listOf(
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("line") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { SmsGateDestination(it) { navController.popBackStack() } }
        // The to value is read straight from the entry's arguments, and orEmpty turns a missing
        // Bundle or key into an empty string before it reaches the screen.
        composable(
            "new_message?to={to}",
            arguments = listOf(navArgument("to") { type = NavType.StringType; defaultValue = "" }),
        ) { NewMessageContent(it.arguments?.getString("to").orEmpty(), navController) }

        // The remaining account, support and legal routes take no arguments, so each screen
        // depends only on the controller for navigation.
        composable("edit_profile") { EditProfileDestination(navController)(this, it) }
        composable("change_password") { ChangePasswordDestination(navController)(this, it) }
        composable("two_fa") { TwoFactorDestination(navController)(this, it) }
        composable("login_activity") { LoginActivityDestination(navController)(this, it) }
        composable("billing") { BillingDestination(navController)(this, it) }
        composable("upgrade") { UpgradeDestination(navController)(this, it) }
        composable("contact_support") { ContactSupportDestination(navController)(this, it) }
        composable("live_chat") { LiveChatRoute(navController)(this, it) }
        composable("rate") { RateRoute(navController)(this, it) }
        composable("share") { ShareRoute(navController)(this, it) }
        composable("terms") { TermsRoute(navController)(this, it) }
        composable("privacy") { PrivacyRoute(navController)(this, it) }
        composable("legal_notices") { LegalNoticesRoute(navController)(this, it) }
        composable("e911") { E911Route(navController)(this, it) }
        // The last two routes use the with-and-invoke form, so their objects are called with the
        // back-stack entry just like the plans and settings screens.
        composable("about") { with(AboutComposable(navController)) { invoke(it) } }
        composable("help") { with(HelpComposable(navController)) { invoke(it) } }

    }
}

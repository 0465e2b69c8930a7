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
    // The four None transitions cover both forward navigation and back pops, so no screen ever
    // animates in either direction. The start route must exactly match one of the route patterns
    // registered below.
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
        composable("login") { LoginScreen(navController, ctx) }
        composable("signup") { SignupScreen(navController) }
        composable("forgot") { ForgotScreen(navController) }
        composable("reset_sent") { ResetSentScreen(navController) }
        composable("otp") { OtpScreen(navController) }
        composable("complete_profile") { CompleteProfileScreen(navController) }
        composable("choose") { ChooseScreen(navController) }

        composable("plans") { PlansScreen(navController) }
        composable("shop") { ShopScreen(navController) }
        composable("checkout") { CheckoutScreen(navController) }
        composable("success") { SuccessScreen(navController) }
        composable("pay_fail") { PayFailScreen(navController) }

        composable("home") { HomeScreen(navController) }
        composable("calls") { CallsScreen(navController) }
        composable("messages") { MessagesScreen(navController) }
        composable("contacts") { ContactsScreen(navController) }
        composable("keypad") { KeypadScreen(navController) }

        // NumbersScreen is the only screen given no controller, so it cannot navigate away by
        // itself.
        composable("numbers") { NumbersScreen() }
        composable("usage") { UsageScreen(navController) }
        composable("language") { LanguageScreen(navController) }
        composable("time_zone") { TimeZoneScreen(navController) }
        composable("ringtone") { RingtoneScreen(navController) }
        composable("settings") { SettingsScreen(navController) }
        composable("profile") { ProfileScreen(navController) }
        composable("port_in") { PortInScreen(navController) }
        // Both arguments are nullable and default to null, so plain "port_out" also matches. The
        // screen then sees null, not an empty string, when a value is left out.
        composable(
            "port_out?leaseId={leaseId}&number={number}",
            arguments = listOf(
                navArgument("leaseId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("number") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { PortOutScreen(navController) }
        composable("voicemail") { VoicemailScreen(navController) }
        // Same optional leaseId and number arguments as port_out, so "voice_settings" with no
        // query is a valid route and both values arrive as null.
        composable(
            "voice_settings?leaseId={leaseId}&number={number}",
            arguments = listOf(
                navArgument("leaseId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("number") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { VoiceSettingsScreen(navController) }
        // Only leaseId is declared. Other query keys appended to this route are not declared
        // arguments of it.
        composable(
            "call_fwd?leaseId={leaseId}",
            arguments = listOf(navArgument("leaseId") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { CallForwardScreen(navController) }
        composable("blocked") { BlockedScreen(navController) }
        composable("intl_credit") { IntlCreditScreen(navController) }

        // ---- contacts ----
        composable(
            "add_contact?phone={phone}",
            arguments = listOf(navArgument("phone") { type = NavType.StringType; defaultValue = "" }),
        ) { AddContactScreen(navController) }
        // These arguments are non-null with empty-string defaults, so a missing id, name or number
        // arrives as "" rather than null. Callers must URI-encode name and number, because a raw
        // "&" or "=" would split the query.
        composable(
            "edit_contact?id={id}&name={name}&number={number}&favorite={favorite}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("favorite") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { EditContactScreen(navController) }
        // This route takes the same four arguments as edit_contact. A missing favorite reads as
        // false.
        composable(
            "contact_detail?id={id}&name={name}&number={number}&favorite={favorite}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("favorite") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { ContactDetailScreen(navController) }
        // "at" is declared as a string, so any timestamp is passed as text and parsing it is left
        // to the screen.
        composable(
            "call_info?number={number}&at={at}",
            arguments = listOf(
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("at") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { CallInfoScreen(navController) }

        // ---- chat ----
        composable(
            "conversation?number={number}&name={name}&line={line}",
            arguments = listOf(
                navArgument("number") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("line") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { ConversationScreen(navController) }
        // An empty "to" (the default) opens a message with no recipient filled in.
        composable(
            "new_message?to={to}",
            arguments = listOf(navArgument("to") { type = NavType.StringType; defaultValue = "" }),
        ) { NewMessageScreen(navController) }

        composable("edit_profile") { EditProfileScreen(navController) }
        composable("change_password") { ChangePasswordScreen(navController) }
        composable("two_fa") { TwoFaScreen(navController) }
        composable("login_activity") { LoginActivityScreen(navController) }
        composable("billing") { BillingScreen(navController) }
        composable("upgrade") { UpgradeScreen(navController) }
        composable("contact_support") { ContactSupportScreen(navController) }
        composable("live_chat") { LiveChatScreen(navController) }
        composable("rate") { RateScreen(navController) }
        composable("share") { ShareScreen(navController) }
        composable("terms") { TermsScreen(navController) }
        composable("privacy") { PrivacyScreen(navController) }
        composable("legal_notices") { LegalNoticesScreen(navController) }
        composable("e911") { E911Screen(navController) }
        composable("about") { AboutScreen(navController) }
        composable("help") { HelpScreen(navController) }

    }
}

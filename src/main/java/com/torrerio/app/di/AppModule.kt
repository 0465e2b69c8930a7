/*
 * Declares the Koin graph that builds the app's call engine and its screen view models. The call
 * engine is constructed from the Android context plus two dependencies resolved by type, and one
 * instance of it serves both the CallEngine and CallController types. Each view model is built
 * through constructor calls whose get() arguments Koin resolves by type at creation time, so every
 * parameter type must be defined in some loaded module. A missing definition surfaces when that
 * object is first requested, not when the module is loaded. Building the engine also needs Koin
 * started with an Android context registered.
 */
package com.torrerio.app.di

import com.torrerio.app.calling.CallEngine
import com.torrerio.app.feature.account.BillingViewModel
import com.torrerio.app.feature.account.ChangePasswordViewModel
import com.torrerio.app.feature.account.EditProfileViewModel
import com.torrerio.app.feature.account.LoginActivityViewModel
import com.torrerio.app.feature.account.TwoFactorViewModel
import com.torrerio.app.feature.account.UpgradeViewModel
import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.blocked.BlockedNumbersViewModel
import com.torrerio.app.feature.callfwd.CallForwardingViewModel
import com.torrerio.app.feature.contactdetail.BlockViewModel
import com.torrerio.app.feature.contactdetail.ContactFormViewModel
import com.torrerio.app.feature.contacts.ContactsViewModel
import com.torrerio.app.feature.conversation.ConversationViewModel
import com.torrerio.app.feature.dialer.DialerViewModel
import com.torrerio.app.feature.home.HomeViewModel
import com.torrerio.app.feature.intlcredit.IntlCreditViewModel
import com.torrerio.app.feature.messages.MessagesViewModel
import com.torrerio.app.feature.numbers.NumbersViewModel
import com.torrerio.app.feature.portin.PortInViewModel
import com.torrerio.app.feature.portout.PortOutViewModel
import com.torrerio.app.feature.profile.ProfileViewModel
import com.torrerio.app.feature.purchase.PurchaseViewModel
import com.torrerio.app.feature.settings.SettingsViewModel
import com.torrerio.app.feature.support.ContactSupportViewModel
import com.torrerio.app.feature.support.LiveChatViewModel
import com.torrerio.app.feature.support.RateViewModel
import com.torrerio.app.feature.support.ShareViewModel
import com.torrerio.app.feature.voicemail.VoicemailsViewModel
import com.torrerio.app.feature.voicesettings.VoiceSettingsViewModel
import com.torrerio.shared.state.CallController
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Application DI graph. ViewModels are `factory` (fresh instance per screen).
 */
val appModule = module {
    // The call engine is a singleton bound to the CallController contract, so resolving
    // CallController yields the same live instance.
    single { CallEngine(androidContext(), get(), get()) }
    // Koin singles are created lazily by default, so the engine is built only on the first request
    // for either type, and both types share that one instance afterwards.
    single<CallController> { get<CallEngine>() }

    // Each factory runs its lambda on every request, so a screen never inherits an earlier view
    // model's state, while singletons passed in through get() stay shared across those instances.
    factory { AuthFlowViewModel(get(), get(), get(), get()) }
    factory { PurchaseViewModel(get(), get()) }
    factory { HomeViewModel(get(), get()) }
    factory { NumbersViewModel(get()) }
    factory { MessagesViewModel(get(), get()) }
    factory { DialerViewModel(get(), get(), get()) }
    factory { ProfileViewModel(get(), get(), get(), get()) }
    factory { PortInViewModel(get()) }
    factory { PortOutViewModel(get()) }
    factory { VoiceSettingsViewModel(get(), get()) }
    factory { CallForwardingViewModel(get(), get()) }
    factory { BlockedNumbersViewModel(get()) }
    factory { IntlCreditViewModel(get()) }
    factory { SettingsViewModel(get(), get(), get(), get()) }
    factory { ContactsViewModel(get(), get()) }
    factory { VoicemailsViewModel(get(), get()) }
    factory { ContactFormViewModel(get()) }
    factory { BlockViewModel(get()) }
    factory { ConversationViewModel(get(), get(), get(), get()) }
    factory { ContactSupportViewModel(get(), get()) }
    factory { LiveChatViewModel(get(), get()) }
    factory { RateViewModel(get()) }
    factory { ShareViewModel(get(), get(), get()) }
    factory { EditProfileViewModel(get(), get()) }
    factory { ChangePasswordViewModel(get()) }
    factory { TwoFactorViewModel(get(), get()) }
    factory { LoginActivityViewModel(get()) }
    factory { BillingViewModel(get(), get()) }
    // To add a screen's view model, register it here with one get() per constructor parameter.
    factory { UpgradeViewModel(get(), get()) }
}

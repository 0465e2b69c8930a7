package com.torrerio.shared.di

import com.torrerio.shared.config.ApiConfig
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.LocalCache
import com.torrerio.shared.platform.RecordCache
import com.torrerio.shared.repository.AccountRepository
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberExtrasRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.PaymentsRepository
import com.torrerio.shared.repository.SipRepository
import com.torrerio.shared.repository.SmsRepository
import com.torrerio.shared.repository.SupportRepository
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.repository.VoiceRepository
import com.torrerio.shared.state.CallController
import com.torrerio.shared.state.NoopCallController
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The DI module for everything in `:shared`. It needs a platform [HttpClient],
 * a [TokenStore], and a [LocalCache] from the platform, which you supply as
 * modules of your own alongside these.
 */
fun sharedModule(baseUrl: String = ApiConfig.baseUrl): Module = module {
    single {
        // The token is fetched through a lambda, so each call reads the current value from the
        // TokenStore rather than one captured when this single is created.
        TorreRioApi(
            baseUrl = baseUrl,
            httpClient = get(),
            tokenProvider = { get<TokenStore>().token() },
        )
    }
    // Offline store keyed per signed-in user; the user id is read from the
    // TokenStore each time a key is needed.
    single {
        // The TokenStore is resolved once here, but currentUser() is called on every key lookup,
        // so records follow whichever user is signed in at that moment.
        val tokenStore = get<TokenStore>()
        RecordCache(store = get(), account = { tokenStore.currentUser()?.id })
    }
    single { AuthRepository(api = get(), store = get(), records = get()) }
    single { NumberRepository(api = get(), records = get()) }
    single { MessageRepository(api = get(), records = get()) }
    single { SipRepository(api = get()) }
    single { LineRepository(api = get(), records = get()) }
    single { ContactsRepository(api = get(), records = get()) }
    single { VoiceRepository(api = get(), records = get()) }
    single { SmsRepository(api = get(), records = get()) }
    single { AccountRepository(api = get()) }
    single { NumberExtrasRepository(api = get()) }
    single { PaymentsRepository(api = get()) }
    single { SupportRepository(api = get()) }
    // Bound to the CallController type with a call controller that does nothing.
    single<CallController> { NoopCallController() }
}

/*
 * Sets up the Android implementations of the HTTP client, settings, token store and local cache,
 * and loads them into Koin with the shared module, which gets the server address. After Koin
 * starts, string registration runs and the string and time-zone helpers are bound to the Settings
 * singleton that the container holds.
 */
package com.torrerio.shared.di

import android.content.Context
import com.torrerio.shared.config.ApiConfig
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.i18n.registerAllStrings
import com.torrerio.shared.platform.LocalCache
import com.torrerio.shared.platform.SettingsTokenStore
import com.torrerio.shared.repository.TokenStore
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.util.Locale
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module

/** Android 平台实现：HTTP 客户端、设置存储、令牌存储与本地缓存（缓存放在不备份的目录下）。 */
fun platformModule(): Module = module {
    single<HttpClient> { HttpClient(OkHttp) }
    single<Settings> {
        SharedPreferencesSettings(androidContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
    single<TokenStore> { SettingsTokenStore(get()) }
    // Cache files live in noBackupFilesDir/records, which Android leaves out of automatic backup.
    single<LocalCache> { FileLocalCache(File(androidContext().noBackupFilesDir, "records")) }
}

/**
 * Android 平台装配。把平台实现与共享模块装配进 Koin，并启动 Koin。
 *
 * @param baseUrl 服务端地址；不传即用内置地址。
 */
fun initKoin(context: Context, baseUrl: String = ApiConfig.baseUrl, appDeclaration: KoinAppDeclaration = {}): KoinApplication =
    startKoin {
        androidContext(context)
        modules(
            platformModule(),
            sharedModule(baseUrl),
        )
        // This runs after the default modules, so the caller's declaration can add to them or
        // override them.
        appDeclaration()
    }.also {
        registerAllStrings()
        // The device locale's language tag, such as zh-CN, is passed along with the Settings
        // singleton.
        Strings.bind(it.koin.get<Settings>(), Locale.getDefault().toLanguageTag())
        AppTimeZone.bind(it.koin.get<Settings>())
    }

private const val PREFS_NAME = "torrerio_secure"

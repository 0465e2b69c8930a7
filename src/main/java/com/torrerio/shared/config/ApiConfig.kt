package com.torrerio.shared.config

/**
 * 后端服务器地址。
 */
object ApiConfig {
    /**
     * Default for initKoin's baseUrl; callers may pass another server address. The JVM system
     * property `torrerio.api`, read on each access, overrides it (e.g. a local stand-in server).
     */
    val baseUrl: String get() = System.getProperty("torrerio.api") ?: "https://api.backend.example"
}

package com.torrerio.shared.config

/**
 * 后端服务器地址。
 */
object ApiConfig {
    /**
     * Default for initKoin's baseUrl; callers may pass another server address.
     */
    val baseUrl: String = "https://api.backend.example"
}

package com.torrerio.app.calling

/** Registration state. */
enum class RegState { OFF, CONNECTING, REGISTERED, FAILED }

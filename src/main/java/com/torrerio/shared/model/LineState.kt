package com.torrerio.shared.model

/** Line states. */
enum class LineState { ACTIVE, STORED, EXPIRED, SUSPENDED }

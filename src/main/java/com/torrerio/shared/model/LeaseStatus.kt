package com.torrerio.shared.model

/** Number-lease status. */
enum class LeaseStatus { RESERVED, ACTIVE, GRACE, SUSPENDED, ENDED, UNKNOWN }

/*
 * Enumerates the five fixed states a member can be in.
 */
package com.torrerio.shared.model

enum class MemberState { STANDBY, STORED, SUSPENDED, EXPIRED, MINUTES_OUT }

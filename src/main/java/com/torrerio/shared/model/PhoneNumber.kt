/*
 * Describes one leased number with its status, origin and plan; label and renewsOn default to
 * null.
 */
package com.torrerio.shared.model

data class PhoneNumber(
    val leaseId: String,
    val e164: String,
    val display: String,
    val areaCode: String,
    val status: LeaseStatus,
    val origin: NumberOrigin,
    val plan: String,
    val label: String? = null,
    val renewsOn: String? = null,
)

/*
 * One plan's labels and price, feature entries paired with booleans, and a popular flag.
 */
package com.torrerio.app.feature.account

internal data class UpPlan(
    val name: String,
    val displayName: String,
    val tagline: String,
    val price: String,
    val feats: List<Pair<String, Boolean>>,
    val popular: Boolean = false,
)

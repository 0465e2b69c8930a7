/*
 * Lists the three button looks, Blue, Ghost and Green, as a closed set.
 */
package com.torrerio.app.feature.onboarding.ui

enum class VButtonStyle { Blue, Ghost, Green }

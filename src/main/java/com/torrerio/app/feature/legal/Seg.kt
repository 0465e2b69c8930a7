/*
 * Declares three constants whose ordinals are PLAIN 0, BOLD 1, LINK 2.
 */
package com.torrerio.app.feature.legal

enum class Seg { PLAIN, BOLD, LINK }

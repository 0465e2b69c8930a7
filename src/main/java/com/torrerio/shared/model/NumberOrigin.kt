/*
 * Lists the three possible origins of a number, one of them UNKNOWN.
 */
package com.torrerio.shared.model

enum class NumberOrigin { SELECTED, PORT_IN, UNKNOWN }

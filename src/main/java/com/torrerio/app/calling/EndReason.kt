package com.torrerio.app.calling

/** Why a call ended. */
data class EndReason(val code: Int, val byRemote: Boolean, val detail: String = "")

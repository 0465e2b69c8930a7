package com.torrerio.shared.model

/** A contact with its phone [number]. */
data class Contact(
    val id: String,
    val name: String,
    val number: String,
    val favorite: Boolean = false,
    val photoUrl: String? = null,
)

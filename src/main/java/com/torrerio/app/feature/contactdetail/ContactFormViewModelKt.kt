@file:JvmName("ContactFormViewModelKt")

package com.torrerio.app.feature.contactdetail

/** Up to 2 initials from a full name (first two words' first letters; "JD" for "John Doe"). */
fun contactInitials(name: String): String {
    // A blank name gives "?", and extra spaces are ignored: " ann  lee " gives "AL".
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    return words.take(2).map { it.first().uppercaseChar() }.joinToString("")
}

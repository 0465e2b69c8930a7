package com.torrerio.app.feature.settings

import java.time.ZoneId

class ZoneChoice(
    val id: String,                 // tzdata id
    val zone: ZoneId,
    val name: String,
    val country: String?,
    val offset: Int,
    val popular: Boolean,
) {
    // Precomputed search haystack used by keystroke filtering.
    internal var words: List<String> = emptyList()
    internal var numbers: Set<String> = emptySet()

    // Match quality against a normalized (or numeric) query term:
    // 3 = exact word or offset hit, 2 = word prefix, 1 = word substring, 0 no match.
    fun score(term: String): Int {
        // A term with at least one digit and only digits, '+', '-' or ':' is checked only for an
        // exact hit in numbers, never against words.
        if (term.any(Char::isDigit) && term.all { it.isDigit() || it == '+' || it == '-' || it == ':' }) {
            return if (term in numbers) 3 else 0
        }
        var best = 0
        for (w in words) {
            val s = when {
                w == term -> 3
                w.startsWith(term) -> 2
                w.contains(term) -> 1
                else -> 0
            }
            if (s > best) {
                best = s
                // 3 is the highest score, so no later word can beat it.
                if (best == 3) break
            }
        }
        return best
    }
}

/*
 * Gives every row index a content type, which is always null.
 */
package com.torrerio.app.feature.numbers

import com.torrerio.shared.model.PhoneNumber

internal class ExistingTabContentType(private val items: List<PhoneNumber>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the row still throws when the index is outside the list.
        items[index]
        // No content type is assigned to the rows.
        return null
    }
}

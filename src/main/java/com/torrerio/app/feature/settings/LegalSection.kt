/*
 * Lists four legal rows: the 911 disclaimer, privacy policy, terms of use and legal notices. Each
 * row has its own icon and a two-colour gradient. Each tap is forwarded to the matching callback,
 * and none of the rows shows a value.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.torrerio.app.ui.components.gradientOf
import com.torrerio.app.ui.tr

internal class LegalSection(
    private val on911: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val onTerms: () -> Unit,
    private val onLegalNotices: () -> Unit,
) {

    @Composable
    fun Content(columnScope: ColumnScope) {
        // Each Color is built from a packed ARGB Long, and gradientOf combines the two colours of
        // each pair.
        ValueRow(tr("legal_911_disclaimer"), null, false, Icons.Filled.Warning, gradientOf(Color(4294948167L), Color(4293954048L)), null, on911)
        ValueRow(tr("legal_privacy_policy"), null, false, Icons.Filled.Lock, gradientOf(Color(4281908728L), Color(4278355143L)), null, onPrivacy)
        ValueRow(tr("legal_terms_of_use"), null, false, Icons.Filled.Description, gradientOf(Color(4281193663L), Color(4279080072L)), null, onTerms)
        // The final row is the only one here passing true as the third argument, the same as the
        // last row in DefaultGroupSection.
        ValueRow(tr("legal_notices"), null, true, Icons.Filled.Gavel, gradientOf(Color(4287931320L), Color(4284773515L)), null, onLegalNotices)
    }
}

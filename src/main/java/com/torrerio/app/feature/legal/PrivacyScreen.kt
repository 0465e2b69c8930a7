package com.torrerio.app.feature.legal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Pieces appear in list order. The spaces around the bold name live in the neighbouring PLAIN
 * pieces, so the BOLD and LINK pieces carry none.
 */
private val p1: @Composable () -> Unit =
    {
        LegalP(rich(
            "This Privacy Policy describes how " to Seg.PLAIN,
            "Corvane" to Seg.BOLD,
            " (\"Corvane,\" \"we,\" or \"us\") collects, uses, and shares your personal " +
                    "information when you use the Corvane app, the corvane.example website, and related services (the " +
                    "\"Services\"). Your use of the Services is also subject to our " to Seg.PLAIN,
            "Terms of Use" to Seg.LINK, "." to Seg.PLAIN,
        ))
    }

private val p8: @Composable () -> Unit =
    {
        LegalP("We use industry-standard technical and organizational measures, including encryption " +
                "in transit, to protect your information. No system is perfectly secure, and we cannot guarantee " +
                "absolute security; please use a strong, unique password.")
    }

/**
 * Each item pairs a lead word flagged true with its explanation flagged false. The 8dp spacer
 * separates the list from the paragraph after it.
 */
private val p9: @Composable () -> Unit =
    {
        LegalP("You can:")
        LegalLi(strong("Export" to true, " — request a copy of your data through the website where you manage your account." to false))
        LegalLi(strong("Delete" to true, " — request deletion of your account through the website where you manage your account. Deletion follows the retention rules in Section 4." to false))
        LegalLi(strong("Correct" to true, " — update your account information in the app, or ask us for help." to false))
        Spacer(Modifier.height(8.dp))
        LegalP("California residents may exercise rights under the CCPA/CPRA (to know, delete, and opt out " +
                "of sale — noting we do not sell personal data) through the website where you manage your account. We will " +
                "not discriminate against you for exercising your rights.")
    }

package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Section 16 liability limit, also all caps and unnumbered, passed as a single string.
 */
internal val termsScreenLambda16: @Composable () -> Unit = {
    LegalP("TO THE FULLEST EXTENT PERMITTED BY LAW, EXAMPLECO SHALL NOT BE LIABLE FOR ANY INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL, OR PUNITIVE DAMAGES, INCLUDING LOST PROFITS, ARISING OUT OF OR RELATING TO YOUR USE OF THE SERVICE, EVEN IF EXAMPLECO HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES.")
}

package com.torrerio.app.feature.conversation

import androidx.compose.runtime.Composable
import com.torrerio.app.ui.components.SheetHandle

/** The "New message" sheet drag handle. */
@Composable
fun NewMessageSheetHandle() {
    // This takes no parameters, so its look is set entirely by SheetHandle.
    SheetHandle()
}

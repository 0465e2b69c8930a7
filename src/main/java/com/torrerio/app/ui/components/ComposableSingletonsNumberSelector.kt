/*
 * Holds one shared composable lambda that draws only the sheet handle.
 */
package com.torrerio.app.ui.components

import androidx.compose.runtime.Composable

@Suppress("ktlint")
public object `ComposableSingletons$NumberSelectorKt` {
  internal val lambda_1: @Composable () -> Unit = @Composable {
    SheetHandle()
  }
  }

/*
 * Keeps one shared column-scoped composable lambda; its body is empty and emits nothing.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
public object `ComposableSingletons$NoticeKt` {
  internal val lambda_1: @Composable ColumnScope.() -> Unit = @Composable {
  }
  }

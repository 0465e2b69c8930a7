/*
 * Holds the Lite components' composable lambdas as shared single instances: two row-scoped ones
 * draw nothing, and one shows a progress spinner.
 */
package com.torrerio.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
public object `ComposableSingletons$LiteKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
  }

  internal val lambda_2: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    // Spinner is 30 dp across with a 3 dp stroke, drawn inside an animated-visibility scope.
    CircularProgressIndicator(modifier = Modifier.size(30.dp), color = Lite.blue, strokeWidth = 3.dp)
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = @Composable {
  }
  }

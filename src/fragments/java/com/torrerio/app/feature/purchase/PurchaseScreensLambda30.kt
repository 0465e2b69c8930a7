/*
 * Wraps one call of restartPurchaseScreenContent as a Function2 that Compose can invoke with a
 * Composer and an Int. Every screen argument is captured at construction and forwarded unchanged
 * on each invocation, so re-running the content always reuses the same title, price, lists and
 * click handler.
 */
package com.torrerio.app.feature.purchase

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Brush
import kotlin.Pair
import kotlin.jvm.functions.Function2

class PurchaseScreensLambda30(
  private val title: String,
  private val background: Brush,
  private val subtitle: String,
  private val price: Pair<*, *>,
  private val period: String,
  private val features: List<*>,
  private val extras: List<*>,
  private val highlighted: Boolean,
  private val enabled: Boolean,
  private val cta: String,
  private val onClick: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val default: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Only composer and flags come from the caller; changed, changed1 and default are the stored
   * values, passed through as they were captured.
   */
  public override operator fun invoke(composer: Composer, flags: Int) {
    return restartPurchaseScreenContent(
        this.title,
        this.background,
        this.subtitle,
        this.price,
        this.period,
        this.features,
        this.extras,
        this.highlighted,
        this.enabled,
        this.cta,
        this.onClick,
        this.changed,
        this.changed1,
        this.default,
        composer,
        flags,
    )
  }
}

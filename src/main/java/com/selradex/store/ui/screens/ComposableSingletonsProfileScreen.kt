package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable singletons definitions for the Composable lambdas defined in the `ProfileScreen.kt` file in this package. */
internal object `ComposableSingletons$ProfileScreenKt` {
  /**
   * Each entry wraps a content lambda with a fixed Int group key, which lets the composer match
   * the same group across recompositions. Keep the keys distinct within this object.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-876244787, false,
      `ComposableSingletons$ProfileScreenKt$1`) as Function2<Composer, Int, Unit>

  /**
   * The entry number does not follow the suffix of the wrapped object, so look code up by object
   * name. For example, lambda_2 wraps $12 and lambda_10 wraps $2.
   */
  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1519384841, false,
      `ComposableSingletons$ProfileScreenKt$12`) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1227868271, false,
      `ComposableSingletons$ProfileScreenKt$19`) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1232556949, false,
      `ComposableSingletons$ProfileScreenKt$20`) as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(773921430, false,
      `ComposableSingletons$ProfileScreenKt$21`) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(30491848, false,
      `ComposableSingletons$ProfileScreenKt$22`) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-2027851828, false,
      `ComposableSingletons$ProfileScreenKt$23`) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-394954099, false,
      `ComposableSingletons$ProfileScreenKt$24`) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(132968841, false,
      `ComposableSingletons$ProfileScreenKt$25`) as Function2<Composer, Int, Unit>

  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(736694732, false,
      `ComposableSingletons$ProfileScreenKt$2`) as Function2<Composer, Int, Unit>

  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1925374835, false,
      `ComposableSingletons$ProfileScreenKt$3`) as Function2<Composer, Int, Unit>

  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-292477106, false,
      `ComposableSingletons$ProfileScreenKt$4`) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(235445834, false,
      `ComposableSingletons$ProfileScreenKt$5`) as Function2<Composer, Int, Unit>

  internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-1822897842, false,
      `ComposableSingletons$ProfileScreenKt$6`) as Function2<Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-190000113, false,
      `ComposableSingletons$ProfileScreenKt$7`) as Function2<Composer, Int, Unit>

  /**
   * Entries typed Function3 with a RowScope receiver can fill row-scoped slots such as button
   * content. The others take only the composer and the change flags.
   */
  internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1738091735, false,
      `ComposableSingletons$ProfileScreenKt$8`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1193219161, false,
      `ComposableSingletons$ProfileScreenKt$9`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(1507074974, false,
      `ComposableSingletons$ProfileScreenKt$10`) as Function2<Composer, Int, Unit>

  internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(1234638687, false,
      `ComposableSingletons$ProfileScreenKt$11`) as Function2<Composer, Int, Unit>

  internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(428839426, false,
      `ComposableSingletons$ProfileScreenKt$13`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(1396564999, false,
      `ComposableSingletons$ProfileScreenKt$14`) as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(1027345271, false,
      `ComposableSingletons$ProfileScreenKt$15`) as Function2<Composer, Int, Unit>

  internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(760019935, false,
      `ComposableSingletons$ProfileScreenKt$16`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(1909478757, false,
      `ComposableSingletons$ProfileScreenKt$17`) as Function2<Composer, Int, Unit>

  internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(2091212006, false,
      `ComposableSingletons$ProfileScreenKt$18`) as Function2<Composer, Int, Unit>
}

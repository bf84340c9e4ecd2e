package com.selradex.store.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable singletons definitions for the Composable lambdas defined in the `StoreScreen.kt` file in this package. */
internal object `ComposableSingletons$StoreScreenKt` {
  /** 应用列表为空 -> 无应用 */
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1514626628, false,
      `ComposableSingletons$StoreScreenKt$1`) as Function3<LazyItemScope, Composer, Int, Unit>

  /** 应用列表分割线 */
  internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1450089504, false,
      `ComposableSingletons$StoreScreenKt$2`) as Function3<LazyItemScope, Composer, Int, Unit>
}

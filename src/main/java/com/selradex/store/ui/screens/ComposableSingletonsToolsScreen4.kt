package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** 重新执行。 */
internal object `ComposableSingletons$ToolsScreenKt$4` : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Button label content for the run-again action, placed in a RowScope slot.
    Text(text = "重新执行")
  }
}

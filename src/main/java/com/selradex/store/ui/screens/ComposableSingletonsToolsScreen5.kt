package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** 取消。 */
internal object `ComposableSingletons$ToolsScreenKt$5` : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Button label content for cancelling, placed in a RowScope slot like the others.
    Text(text = "取消")
  }
}

package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** 启动 */
internal object `ComposableSingletons$ToolsScreenKt$3` : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Button label content, taking the same RowScope slot as the other labels here.
    Text(text = "启动")
  }
}

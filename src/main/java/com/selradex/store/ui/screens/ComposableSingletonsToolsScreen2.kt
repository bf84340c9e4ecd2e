package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** 关闭 */
internal object `ComposableSingletons$ToolsScreenKt$2` : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  public override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Button label content. The RowScope receiver lets it fill a button's row slot.
    Text(text = "关闭")
  }
}

package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** item{ 标题 }。 */
internal object `ComposableSingletons$ToolsScreenKt$1` : Function3<LazyItemScope, Composer, Int, Unit> {
  @Composable
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Heading item at the top of the list. The 16dp bottom padding separates it from the first
    // tool row beneath.
    Text(
      text = "设备工具",
      style = MaterialTheme.typography.headlineSmall,
      modifier = Modifier.padding(bottom = 16.dp),
    )
  }
}

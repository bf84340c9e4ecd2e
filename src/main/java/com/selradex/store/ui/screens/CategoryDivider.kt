package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 应用列表分割线 */
@Composable
fun LazyItemScope.CategoryDivider() {
    // Vertical 4dp padding adds 4dp above and 4dp below, so each divider takes 8dp plus its own
    // line thickness.
    HorizontalDivider(
      modifier = Modifier.padding(vertical = 4.dp),
    )
}

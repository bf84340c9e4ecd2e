package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 应用列表为空 -> 无应用
 *
 * Shown as a single list item in place of the rows. The 16dp padding keeps the text clear of the
 * list edges on every side.
 */
@Composable
fun LazyItemScope.EmptyCategoryContent() {
    Text(
      text = "暂无应用",
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

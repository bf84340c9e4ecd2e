/*
 * Emits two tabs with no container of their own, so the caller supplies the row they sit in.
 */
package com.selradex.store

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Tab 栏中的两个选项卡
 */
@Composable
fun MainScreenTabs(currentTab: MutableState<Int>) {
    // Index 0 is the first tab and index 1 the second.
    Tab(
        selected = currentTab.value == 0,
        onClick = { currentTab.value = 0 },
        text = { Text("首页") },
    )
    Tab(
        selected = currentTab.value == 1,
        onClick = { currentTab.value = 1 },
        text = { Text("工具") },
    )
}

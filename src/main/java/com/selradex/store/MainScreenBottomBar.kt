/*
 * Draws a three-item bottom navigation bar bound to a caller-owned MutableState<BottomTab>. Each
 * item compares the state with its own tab to decide whether it is highlighted, and writes that
 * tab back on click. Because the state lives with the caller, it decides which screen content to
 * show.
 */
package com.selradex.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 底部导航栏
 */
@Composable
fun MainScreenBottomBar(bottomTab: MutableState<BottomTab>) {
    // Items appear in source order, and only one can show as selected because the state holds a
    // single value.
    NavigationBar {
        NavigationBarItem(
            selected = bottomTab.value == BottomTab.HOME,
            onClick = { bottomTab.value = BottomTab.HOME },
            icon = { Icon(Icons.Default.Home, contentDescription = null) },
            label = { Text("首页") },
        )
        // Icons have no content description, so each item relies on its text label to identify it.
        NavigationBarItem(
            selected = bottomTab.value == BottomTab.TOOLS,
            onClick = { bottomTab.value = BottomTab.TOOLS },
            icon = { Icon(Icons.Default.Build, contentDescription = null) },
            label = { Text("工具") },
        )
        // A new BottomTab value needs a matching item added here.
        NavigationBarItem(
            selected = bottomTab.value == BottomTab.PROFILE,
            onClick = { bottomTab.value = BottomTab.PROFILE },
            icon = { Icon(Icons.Default.Person, contentDescription = null) },
            label = { Text("我的") },
        )
    }
}

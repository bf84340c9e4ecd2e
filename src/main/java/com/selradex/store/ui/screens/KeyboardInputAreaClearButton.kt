/*
 * Shows a clear icon only while the shared display text is non-empty. Tapping it resets both
 * shared states to empty strings, so the text it was built with and the previous text both go away
 * at once.
 */
package com.selradex.store.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 键盘页清空按钮：有输入内容时显示，点击清空显示文本与上次文本。
 */
class KeyboardInputAreaClearButton(
    private val displayText: MutableState<String>,
    private val lastText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // When displayText is empty nothing is emitted, so the button hides after clearing and
        // returns with the next input.
        if (displayText.value.isNotEmpty()) {
            IconButton(
                onClick = {
                    displayText.value = ""
                    lastText.value = ""
                },
            ) {
                Icon(Icons.Filled.Clear, contentDescription = "清空")
            }
        }
    }
}

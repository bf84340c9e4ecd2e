/*
 * Shows the given text in a snackbar with the default duration and no action.
 */
package com.selradex.store.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * 显示 Snackbar 消息
 */
internal suspend fun showProfileSnackbarMessage(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}

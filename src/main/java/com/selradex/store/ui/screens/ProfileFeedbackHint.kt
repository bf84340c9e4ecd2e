/*
 * Shows a snackbar asking the user to describe the problem they met.
 */
package com.selradex.store.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * 显示请用户描述问题的 Snackbar 提示
 */
internal suspend fun showProfileFeedbackHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请描述您遇到的问题")
}

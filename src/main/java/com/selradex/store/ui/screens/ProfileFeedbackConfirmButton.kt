package com.selradex.store.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 反馈弹窗的提交按钮：内容为空时提示，否则提交反馈（含日志）
 */
@Composable
internal fun feedbackConfirmButton(
    coroutineScope: CoroutineScope,
    context: Context,
    feedbackText: String,
    snackbarHostState: SnackbarHostState,
    isFeedbackSubmitting: Boolean,
    onSubmittingChange: (Boolean) -> Unit,
    onFeedbackTextChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = {
            if (feedbackText.isBlank()) {
                coroutineScope.launch { showProfileFeedbackHint(snackbarHostState) }
                return@TextButton
            }
            onSubmittingChange(true)
            coroutineScope.launch {
                submitProfileFeedback(
                    context,
                    snackbarHostState,
                    CallbackState({ feedbackText }, onFeedbackTextChange),
                    CallbackState({ true }) { if (!it) onDismiss() },
                    CallbackState({ true }, onSubmittingChange),
                )
            }
        },
        enabled = !isFeedbackSubmitting
    ) { Text("提交") }
}

/** 把调用方的值与回调包装成 submitProfileFeedback 所需的 MutableState */
private class CallbackState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read()
        set(v) = write(v)
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = write
}

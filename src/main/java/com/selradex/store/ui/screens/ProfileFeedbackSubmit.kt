/*
 * Uploads the feedback text through CrashReporter and reports the outcome in a snackbar, using the
 * caller's state holders. Once the upload call returns, it closes the dialog and clears the text.
 * If any exception is thrown, it leaves both unchanged and shows the error instead. In every case
 * it clears the submitting flag last.
 */
package com.selradex.store.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.selradex.store.utils.CrashReporter

import kotlinx.coroutines.delay

/**
 * 提交反馈（含日志）并显示提交结果
 */
internal suspend fun submitProfileFeedback(
    context: Context,
    snackbarHostState: SnackbarHostState,
    feedbackText: MutableState<String>,
    showFeedbackDialog: MutableState<Boolean>,
    isFeedbackSubmitting: MutableState<Boolean>,
) {
    try {
        val results = CrashReporter.uploadFeedback(context, feedbackText.value, true)
        val successCount = results.count { it.isSuccess }
        val totalCount = results.size

        showFeedbackDialog.value = false
        feedbackText.value = ""

        delay(100)

        // For example, 2 successes among 3 results reads 2/3, while an empty result list gets the
        // plain thank-you text.
        val snackbarMsg = if (totalCount > 0) {
            "✅ 反馈已提交！已附上 $successCount/$totalCount 个日志"
        } else {
            "✅ 反馈已提交！感谢您的反馈"
        }
        snackbarHostState.showSnackbar(snackbarMsg, duration = SnackbarDuration.Long)
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("❌ 提交失败: ${e.message ?: "未知错误"}", duration = SnackbarDuration.Long)
    } finally {
        // showSnackbar suspends until the snackbar is dismissed, so the submitting flag stays true
        // for the whole long message.
        isFeedbackSubmitting.value = false
    }
}

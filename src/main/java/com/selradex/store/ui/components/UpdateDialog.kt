package com.selradex.store.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import com.selradex.store.model.AppUpdateInfo

/**
 * 更新弹窗
 *
 * - 强制更新：忽略关闭请求，不可取消
 * - 普通更新：可取消
 */
@Composable
fun UpdateDialog(
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    // For a forced update, back presses and outside taps are dropped, so the dialog cannot be
    // dismissed that way.
    Dialog(
        onDismissRequest = { if (!updateInfo.forceUpdate) onDismiss() }
    ) {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large
        ) {
            UpdateDialogContent(updateInfo, onDismiss, onConfirm)
        }
    }
}

/**
 * 下载进度弹窗
 */
@Composable
fun DownloadProgressDialog(
    progress: Float,
    downloadedBytes: Long,
    totalBytes: Long,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Back presses and outside taps never close this dialog; only onCancel reaches the caller.
    Dialog(
        onDismissRequest = { /* 下载中不允许关闭 */ }
    ) {
        DownloadProgressDialogContent(
            modifier = modifier,
            progress = progress,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            onCancel = onCancel
        )
    }
}

/** 格式化字节为可读大小 */
private fun formatBytes(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        // Integer division truncates, so 1536 bytes shows as "1 KB"; 1572864 bytes shows as "1.50
        // MB" below, with the default locale's decimal separator.
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format("%.2f MB", bytes / 1024.0 / 1024.0)
    }
}

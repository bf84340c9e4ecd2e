/*
 * Shows the app update flow as two dialogs: a prompt describing the new version, and a progress
 * view while it downloads. Each dialog wraps a separate content composable, which holds the layout
 * and can be used without a `Dialog`. The `forceUpdate` flag does two things. It drops dismiss
 * requests from the prompt, and it removes the button that would call `onDismiss`. The progress
 * dialog can only be closed through `onCancel`, so callers must remove it themselves when the
 * download finishes or stops.
 */
package com.selradex.store.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
    // Back presses and outside taps reach `onDismiss` only for optional updates. For a forced
    // update, the dialog stays up until the caller changes its own state.
    Dialog(
        onDismissRequest = { if (!updateInfo.forceUpdate) onDismiss() }
    ) {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large
        ) {
            // The caller's modifier goes to the `Card`, not the `Dialog`, so size and padding
            // apply to the visible surface.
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
    // The empty dismiss handler ignores every back press and outside tap while downloading.
    // `onCancel` is the only exit offered.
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

/**
 * 更新弹窗内容：版本、大小、日期、更新说明与按钮
 */
@Composable
fun UpdateDialogContent(
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("发现新版本 ${updateInfo.versionName}", style = MaterialTheme.typography.titleLarge)
        Text("大小：${updateInfo.fileSize}    日期：${updateInfo.updateTime}", style = MaterialTheme.typography.bodySmall)
        // 有更新说明列表时逐条显示，否则显示详细日志
        if (updateInfo.releaseNotes.isNotEmpty()) {
            // The bullet list takes priority. `changelog` appears only when `releaseNotes` is
            // empty and `changelog` has non-whitespace text; otherwise neither is shown.
            updateInfo.releaseNotes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
        } else if (!updateInfo.changelog.isNullOrBlank()) {
            Text(updateInfo.changelog, style = MaterialTheme.typography.bodyMedium)
        }
        if (updateInfo.forceUpdate) {
            Text("此版本为强制更新", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // This matches the dismiss filter above, so a forced update offers no route to
            // `onDismiss` at all.
            if (!updateInfo.forceUpdate) {
                TextButton(onClick = onDismiss) { Text("稍后") }
            }
            Button(onClick = onConfirm) { Text("立即更新") }
        }
    }
}

/**
 * 下载进度弹窗内容
 */
@Composable
fun DownloadProgressDialogContent(
    modifier: Modifier,
    progress: Float,
    downloadedBytes: Long,
    totalBytes: Long,
    onCancel: () -> Unit
) {
    Card(modifier = modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("正在下载更新", style = MaterialTheme.typography.titleLarge)
            // `progress` is expected to be in 0..1. The percentage text truncates it, so 0.456
            // shows as "45%".
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            Text("${(progress * 100).toInt()}%  ${formatBytes(downloadedBytes)} / ${formatBytes(totalBytes)}")
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancel) { Text("取消") }
            }
        }
    }
}

/** 格式化字节为可读大小 */
internal fun formatBytes(bytes: Long): String {
    return when {
        // Bytes are binary units. 1536 gives "1 KB" through integer division, and 5,242,880 gives
        // "5.00 MB", with the decimal separator taken from the default locale.
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format("%.2f MB", bytes / 1024.0 / 1024.0)
    }
}

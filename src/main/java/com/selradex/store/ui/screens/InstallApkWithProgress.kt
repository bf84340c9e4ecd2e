/*
 * Pushes APK bytes through the client, mirroring transfer progress into shared state, and returns
 * the client's boolean result.
 */
package com.selradex.store.ui.screens

import androidx.compose.runtime.MutableState
import com.selradex.store.adb.AdbClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun installApkWithProgress(
    adbClient: AdbClient,
    apkBytes: ByteArray?,
    scope: CoroutineScope,
    installProgress: MutableState<Float>,
    statusMessage: MutableState<String>
): Boolean {
    // A null apkBytes throws NullPointerException here, before any push starts.
    return adbClient.pushApkAndInstall(
        localApkBytes = apkBytes!!,
        onProgress = { sent, total ->
            val progress = if (total > 0) sent.toFloat() / total else 0f
            installProgress.value = progress
            scope.launch {
                // Reads the state when the coroutine runs, possibly a later value; 0.257 truncates
                // to 25.
                val pct = (installProgress.value * 100).toInt()
                statusMessage.value = "安装中: $pct%"
            }
        }
    )
}

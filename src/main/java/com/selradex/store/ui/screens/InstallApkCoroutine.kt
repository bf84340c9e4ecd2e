/*
 * Pushes APK bytes through the ADB client and reports the result. Transfer progress is turned into
 * a fraction and a percentage status text.
 */
package com.selradex.store.ui.screens

import androidx.compose.runtime.MutableState
import com.selradex.store.adb.AdbClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 安装 APK 协程
 */
class InstallApkCoroutine(
    private val adbClient: AdbClient,
    private val apkBytes: ByteArray,
    private val scope: CoroutineScope,
    private val installProgress: MutableState<Float>,
    private val statusMessage: MutableState<String>
) {
    suspend fun run(): Boolean {
        return adbClient.pushApkAndInstall(
            apkBytes,
            onProgress = { sent, total ->
                installProgress.value = if (total > 0) sent.toFloat() / total else 0f
                scope.launch {
                    // The launched update reads installProgress when it runs, so it may show a
                    // later value.
                    statusMessage.value = "安装中: ${(installProgress.value * 100).toInt()}%"
                }
            }
        )
    }
}

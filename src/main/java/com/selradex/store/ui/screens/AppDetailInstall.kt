package com.selradex.store.ui.screens

import com.selradex.store.adb.AdbClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 已缓存的文件可用（非空且以 zip 头 "PK" 开头）时返回它，否则 null
 */
fun checkApkFile(file: File): File? {
    if (!file.isFile || file.length() < 2) return null
    val header = file.inputStream().use { ByteArray(2).also { b -> it.read(b) } }
    return file.takeIf { header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() }
}

/**
 * 检查下载的文件是否为 APK，不是则抛出异常
 */
fun prepareApkFile(file: File): File =
    checkApkFile(file) ?: throw IllegalStateException("下载的文件不是有效的 APK（${file.length()} 字节）")

/**
 * 推送并安装 APK，进度为 已推送/总字节
 */
suspend fun installApk(
    adbClient: AdbClient,
    apk: File,
    scope: CoroutineScope,
    onProgress: (Float) -> Unit,
    onStatus: (String) -> Unit
): Boolean {
    val apkBytes = readApkBytes(apk)
    return adbClient.pushApkAndInstall(apkBytes, onProgress = { sent, total ->
        val progress = if (total > 0) sent.toFloat() / total else 0f
        onProgress(progress)
        scope.launch { onStatus("安装中: ${(progress * 100).toInt()}%") }
    })
}

package com.selradex.store.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selradex.store.adb.AdbClient
import com.selradex.store.model.AppInfo
import com.selradex.store.network.StoreRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载并安装（AppDetailScreen 的安装按钮）。空字符串表示无消息，File("") 表示无缓存文件。
 */
fun downloadAndInstall(
    adbClient: AdbClient?,
    scope: CoroutineScope,
    errorMessage: MutableState<String>,
    context: Context,
    repository: StoreRepository,
    cachedApkFile: MutableState<File>,
    displayApp: MutableState<AppInfo?>,
    statusMessage: MutableState<String>,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    isInstalling: MutableState<Boolean>,
    installProgress: MutableState<Float>,
    isInstalled: MutableState<Boolean>
) {
    if (adbClient == null) {
        errorMessage.value = "设备未连接，无法安装"
        return
    }

    scope.launch {
        try {
            val apkFile = cachedApkFile.value.takeIf { it.path.isNotEmpty() } ?: File(
                context.cacheDir,
                "${displayApp.value!!.packageName}.apk"
            )
            var preparedApk: File? = null

            // 检查文件是否已存在
            if (apkFile.exists() && apkFile.length() > 0) {
                statusMessage.value = "使用已下载的文件..."
                preparedApk = withContext(Dispatchers.IO) {
                    checkApkFile(apkFile)
                }
            }

            if (preparedApk == null) {
                isDownloading.value = true
                downloadProgress.value = 0f
                statusMessage.value = "正在下载..."
                errorMessage.value = ""

                val downloadResult = repository.downloadApk(
                    url = displayApp.value!!.downloadUrl,
                    outputFile = apkFile,
                    onProgress = { current, total ->
                        downloadProgress.value = if (total > 0) current.toFloat() / total else 0f
                        statusMessage.value = "下载中: ${(downloadProgress.value * 100).toInt()}%"
                    }
                )

                downloadResult.exceptionOrNull()?.let { e ->
                    errorMessage.value = "下载失败: ${e.message}"
                    isDownloading.value = false
                    return@launch
                }

                isDownloading.value = false
                cachedApkFile.value = apkFile

                // 下载完成后准备安装文件
                preparedApk = withContext(Dispatchers.IO) {
                    prepareApkFile(apkFile)
                }
            }

            // 安装，最多尝试 5 次
            isInstalling.value = true
            statusMessage.value = "正在安装..."
            installProgress.value = 0f
            var installSuccess = false
            var installError: String? = null
            var attempt = 1

            while (attempt <= 5) {
                if (attempt > 1) {
                    statusMessage.value = "安装失败，正在重试 ($attempt/5)..."
                }
                try {
                    installSuccess = withContext(Dispatchers.IO) {
                        installApk(
                            adbClient,
                            preparedApk,
                            scope,
                            { progress -> installProgress.value = progress },
                            { status -> statusMessage.value = status }
                        )
                    }
                    if (installSuccess) {
                        break
                    }
                } catch (e: Exception) {
                    installError = e.message
                    if (attempt < 5) delay(1000)
                }
                attempt++
            }

            isInstalling.value = false
            if (installSuccess) {
                isInstalled.value = true
                statusMessage.value = "安装成功！请稍候..."
                cachedApkFile.value.delete()
                cachedApkFile.value = File("")
                delay(1000)
                statusMessage.value = "安装成功！如遇异常请重连设备"
            } else {
                errorMessage.value = "安装失败${installError?.let { ": $it" } ?: ""}，点击按钮可重试"
            }
        } catch (e: Exception) {
            errorMessage.value = "错误: ${e.message}"
            isDownloading.value = false
            isInstalling.value = false
        }
    }
}

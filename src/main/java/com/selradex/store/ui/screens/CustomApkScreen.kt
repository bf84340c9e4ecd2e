package com.selradex.store.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selradex.store.adb.AdbClient
import com.selradex.store.ui.components.formatBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自定义 APK 安装页：显示所选 APK 的信息并安装到眼镜
 */
@Composable
fun CustomApkScreen(
    uri: Uri,
    adbClient: AdbClient?,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var apkInfo by remember { mutableStateOf<ApkInfo?>(null) }
    var parsed by remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val isInstalling = remember { mutableStateOf(false) }
    val isInstalled = remember { mutableStateOf(false) }
    val installProgress = remember { mutableStateOf(0f) }

    // 解析 APK 信息
    LaunchedEffect(uri) {
        apkInfo = withContext(Dispatchers.IO) { ApkInfoParser(context, uri).parse() }
        parsed = true
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBackClick) { Text("返回") }
        Text("安装 APK", style = MaterialTheme.typography.titleLarge)

        val info = apkInfo
        when {
            !parsed -> Text("正在解析 APK...")
            info == null -> Text("无法解析 APK 文件", color = MaterialTheme.colorScheme.error)
            else -> {
                Text("应用名称: ${info.appName ?: "未知"}")
                Text("包名: ${info.packageName}")
                Text("版本: ${info.versionName ?: "未知"}${info.versionCode?.let { " ($it)" } ?: ""}")
                Text("大小: ${formatBytes(info.size)}")
            }
        }

        if (errorMessage.value.isNotEmpty()) {
            Text(text = errorMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
        }
        if (statusMessage.value.isNotEmpty()) {
            Text(text = statusMessage.value, fontSize = 14.sp)
        }
        if (isInstalling.value) {
            LinearProgressIndicator(progress = { installProgress.value }, modifier = Modifier.fillMaxWidth())
        }

        Button(
            onClick = InstallApkAction(
                adbClient, scope, errorMessage, isInstalling, statusMessage, installProgress, context, uri, isInstalled
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !isInstalling.value && !isInstalled.value
        ) {
            with(InstallButtonLabel(adbClient, isInstalling, isInstalled)) { invoke() }
        }
    }
}

/**
 * 安装所选 APK：读取字节后推送并安装，结果写入各状态
 */
fun installApk(
    adbClient: AdbClient?,
    scope: CoroutineScope,
    errorMessage: MutableState<String>,
    isInstalling: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    installProgress: MutableState<Float>,
    context: Context,
    apkUri: Uri,
    isInstalled: MutableState<Boolean>
) {
    if (adbClient == null) {
        errorMessage.value = "设备未连接"
        return
    }
    scope.launch {
        isInstalling.value = true
        installProgress.value = 0f
        errorMessage.value = ""
        statusMessage.value = "正在安装..."
        try {
            isInstalled.value = withContext(Dispatchers.IO) {
                val apkBytes = ReadApkBytes(context, apkUri).read() ?: throw IllegalStateException("无法读取 APK 文件")
                InstallApkCoroutine(adbClient, apkBytes, scope, installProgress, statusMessage).run()
            }
            statusMessage.value = "安装成功"
        } catch (e: Exception) {
            statusMessage.value = ""
            errorMessage.value = e.message ?: "安装失败"
        } finally {
            isInstalling.value = false
        }
    }
}

package com.selradex.store.ui.screens

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selradex.store.R
import com.selradex.store.adb.AdbClient
import com.selradex.store.model.AppInfo
import com.selradex.store.network.StoreRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppDetailScreen(
    app: AppInfo,
    adbClient: AdbClient?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val repository = remember { StoreRepository(context) }
    var displayApp by remember { mutableStateOf(app) }
    var loadingDetail by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var isInstalling by remember { mutableStateOf(false) }
    var isInstalled by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }
    var installProgress by remember { mutableStateOf(0f) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var cachedApkFile by remember { mutableStateOf<File?>(null) }
    val scope = rememberCoroutineScope()

    // 预加载应用详情
    LaunchedEffect(app.id) {
        if (displayApp.screenshots.isEmpty()) {
            loadingDetail = true
            repository.getApplicationDetailFromNewApi(app.id)
                .onSuccess { displayApp = it }
                .onFailure { e ->
                    Log.e("AppDetailScreen", "加载应用详情失败: ${e.message}")
                }
            loadingDetail = false
        }
    }

    BackHandler(enabled = false, onBack = onBack)

    Column(modifier = modifier.fillMaxSize()) {
        // 顶部导航栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .statusBarsPadding(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(6.dp, 14.dp),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_nav_back),
                                contentDescription = "返回",
                                modifier = Modifier.size(6.dp, 14.dp)
                            )
                        }
                    }
                }
            }
        }

        // 主内容区
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 应用头部信息
            item { AppHeaderItem(displayApp) }

            // 应用截图
            if (displayApp.screenshots.isNotEmpty()) {
                item { ScreenshotsItem(displayApp) }
            }

            // 应用描述
            item { DescriptionItem(displayApp) }

            // 功能说明
            if (displayApp.features.isNotEmpty()) {
                item { FeaturesItem(displayApp) }
            }

            // 操作说明
            displayApp.controls?.takeIf { it.isNotEmpty() }?.let { controls ->
                item { ControlsItem(controls) }
            }

            // 权限信息
            if (displayApp.permissions.isNotEmpty()) {
                item { PermissionsItem(displayApp) }
            }

            // 应用信息 Footer
            item { FooterItem(displayApp) }
        }

        // 底部操作区
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 3.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (errorMessage != null) {
                    Text(
                        text = errorMessage!!,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp
                    )
                }
                if (statusMessage != null) {
                    Text(text = statusMessage!!, fontSize = 14.sp)
                }

                // 进度条
                when {
                    isDownloading -> LinearProgressIndicator(
                        progress = { downloadProgress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    isInstalling -> LinearProgressIndicator(
                        progress = { installProgress },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // 下载按钮
                Button(
                    onClick = {
                        if (adbClient == null) {
                            errorMessage = "设备未连接，无法安装"
                            return@Button
                        }

                        scope.launch {
                            try {
                                val apkFile = cachedApkFile ?: File(
                                    context.cacheDir,
                                    "${displayApp.packageName}.apk"
                                )
                                var preparedApk: File? = null

                                // 检查文件是否已存在
                                if (apkFile.exists() && apkFile.length() > 0) {
                                    statusMessage = "使用已下载的文件..."
                                    preparedApk = withContext(Dispatchers.IO) {
                                        checkApkFile(apkFile)
                                    }
                                }

                                if (preparedApk == null) {
                                    isDownloading = true
                                    downloadProgress = 0f
                                    statusMessage = "正在下载..."
                                    errorMessage = null

                                    val downloadResult = repository.downloadApk(
                                        downloadUrl = displayApp.downloadUrl,
                                        destFile = apkFile,
                                        onProgress = { current, total ->
                                            downloadProgress = if (total > 0) current.toFloat() / total.toFloat() else 0f
                                            statusMessage = "下载中: ${(downloadProgress * 100).toInt()}%"
                                        }
                                    )

                                    downloadResult.exceptionOrNull()?.let { e ->
                                        errorMessage = "下载失败: ${e.message}"
                                        isDownloading = false
                                        return@launch
                                    }

                                    isDownloading = false
                                    cachedApkFile = apkFile

                                    // 下载完成后准备安装文件
                                    preparedApk = withContext(Dispatchers.IO) {
                                        prepareApkFile(apkFile)
                                    }
                                }

                                // 安装，最多尝试 5 次
                                isInstalling = true
                                statusMessage = "正在安装..."
                                installProgress = 0f
                                var installSuccess = false
                                var installError: String? = null
                                var attempt = 1

                                while (attempt <= 5) {
                                    if (attempt > 1) {
                                        statusMessage = "安装失败，正在重试 ($attempt/5)..."
                                    }
                                    try {
                                        installSuccess = withContext(Dispatchers.IO) {
                                            installApk(
                                                adbClient,
                                                preparedApk,
                                                scope,
                                                { onProgress -> installProgress = onProgress },
                                                { onStatus -> statusMessage = onStatus }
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

                                isInstalling = false
                                if (installSuccess) {
                                    isInstalled = true
                                    statusMessage = "安装成功！请稍候..."
                                    cachedApkFile?.delete()
                                    cachedApkFile = null
                                    delay(1000)
                                    statusMessage = "安装成功！如遇异常请重连设备"
                                } else {
                                    errorMessage = "安装失败${installError?.let { ": $it" } ?: ""}，点击按钮可重试"
                                }
                            } catch (e: Exception) {
                                errorMessage = "错误: ${e.message}"
                                isDownloading = false
                                isInstalling = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isDownloading && !isInstalling && !isInstalled && adbClient != null
                ) {
                    when {
                        isDownloading -> {
                            Icon(
                                imageVector = Icons.Default.Download,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("下载中...")
                        }
                        isInstalling -> {
                            Icon(
                                painter = painterResource(R.drawable.ic_navigate_next_symbolic),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("安装中...")
                        }
                        isInstalled -> {
                            Icon(
                                painter = painterResource(R.drawable.ic_object_select_symbolic),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("安装完成")
                        }
                        else -> {
                            Icon(
                                imageVector = Icons.Default.Download,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(if (adbClient == null) "设备未连接" else "立即安装")
                        }
                    }
                }
            }
        }
    }
}

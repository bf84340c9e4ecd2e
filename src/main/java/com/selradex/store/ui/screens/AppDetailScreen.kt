/*
 * Shows one store app's details and drives its download and install through an ADB client. The
 * screen starts from the passed AppInfo and fetches a fuller record from StoreRepository when that
 * one has no screenshots. It then renders whichever copy displayAppState holds. A scrolling list
 * shows the header, optional screenshots, description, features, controls, permissions and footer.
 * A bottom panel shows messages, a progress bar and the install button, and its text, progress and
 * label follow the writes the button's handler makes to the shared state holders.
 */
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

/**
 * A null adbClient keeps the install button disabled. onBack is reached only through the top bar
 * button, since the BackHandler below is disabled.
 */
@Composable
fun AppDetailScreen(
    app: AppInfo,
    adbClient: AdbClient?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps one repository for this screen, so recompositions reuse it instead of
    // building a new one each time.
    val repository = remember { StoreRepository(context) }
    // Holds the record on screen. It starts as the passed app and is replaced by the fetched
    // detail, and it is handed to the action so that handler sees the same current record.
    val displayAppState = remember { mutableStateOf<AppInfo?>(app) }
    // The elvis fallback keeps displayApp non-null should the state ever be set to null.
    val displayApp = displayAppState.value ?: app
    var loadingDetail by remember { mutableStateOf(false) }
    // These are kept as MutableState objects rather than delegated vars so the action can write to
    // them and trigger recomposition here.
    val isDownloading = remember { mutableStateOf(false) }
    val isInstalling = remember { mutableStateOf(false) }
    val isInstalled = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0f) }
    val installProgress = remember { mutableStateOf(0f) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val cachedApkFile = remember { mutableStateOf(File("")) }
    // Coroutines the action launches through this scope are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // 预加载应用详情
    LaunchedEffect(app.id) {
        // Runs once per app.id. An empty screenshot list is taken as the sign that only summary
        // data is present. For example, an app opened with no screenshots triggers the request,
        // while one that already has screenshots skips it.
        if (displayApp.screenshots.isEmpty()) {
            loadingDetail = true
            // The call returns a Kotlin Result. On success the fetched record replaces the
            // displayed one and the list recomposes with its sections. On failure only a log line
            // is written and the original app stays shown.
            repository.getApplicationDetailFromNewApi(app.id)
                .onSuccess { displayAppState.value = it }
                .onFailure { e ->
                    Log.e("AppDetailScreen", "加载应用详情失败: ${e.message}")
                }
            loadingDetail = false
        }
    }

    // With enabled set to false this handler does not intercept system back, so back presses go to
    // whatever handler or default behaviour sits above this screen.
    BackHandler(enabled = false, onBack = onBack)

    Column(modifier = modifier.fillMaxSize()) {
        // 顶部导航栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp
        ) {
            // statusBarsPadding pushes the bar's content below the status bar inset.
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
                        // The fixed 6 by 14 dp box matches the icon size and aligns it to its end
                        // edge.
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
                // Screenshots, features and permissions are added only when their lists are
                // non-empty. Controls must also be non-null, so no empty section appears.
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
            // DownloadAndInstallAction is called on each recomposition of this panel, and its
            // return value becomes onClick. It receives the scope, context, repository and every
            // state holder, so it can launch the work and report progress back into this screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each message appears only while its text is non-empty, so the action hides a
                // message by clearing it.
                if (errorMessage.value.isNotEmpty()) {
                    Text(
                        text = errorMessage.value,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp
                    )
                }
                if (statusMessage.value.isNotEmpty()) {
                    Text(text = statusMessage.value, fontSize = 14.sp)
                }

                // 进度条
                when {
                    // Download takes precedence: if both flags were set, only the download bar
                    // shows, and with neither set no bar is drawn. Progress is read inside the
                    // lambda, so value changes are picked up when the indicator draws.
                    isDownloading.value -> LinearProgressIndicator(
                        progress = { downloadProgress.value },
                        modifier = Modifier.fillMaxWidth()
                    )
                    isInstalling.value -> LinearProgressIndicator(
                        progress = { installProgress.value },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // 下载按钮
                Button(
                    onClick = DownloadAndInstallAction(
                        adbClient, scope, errorMessage, context, repository, cachedApkFile, displayAppState,
                        statusMessage, isDownloading, downloadProgress, isInstalling, installProgress, isInstalled
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isDownloading.value && !isInstalling.value && !isInstalled.value && adbClient != null
                ) {
                    // The label follows the same order as the progress bar: downloading, then
                    // installing, then installed, otherwise the idle label. Because enabled
                    // requires all three flags false and a non-null adbClient, after a finished
                    // install the button stays disabled and shows the completed label.
                    when {
                        isDownloading.value -> {
                            Icon(
                                imageVector = Icons.Default.Download,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("下载中...")
                        }
                        isInstalling.value -> {
                            Icon(
                                painter = painterResource(R.drawable.ic_navigate_next_symbolic),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("安装中...")
                        }
                        isInstalled.value -> {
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
                            // In the idle state a null adbClient shows the not-connected label,
                            // which matches the disabled button.
                            Text(if (adbClient == null) "设备未连接" else "立即安装")
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the profile tab: a Scaffold whose body is ProfileScreenContent, plus three dialogs
 * (WeChat QR code, feedback, about) drawn after it while their local flags are true. The content's
 * click callbacks only set those flags, and each dialog clears its own flag when it closes.
 * Update-check results arrive from UpdateViewModel as observed state, and a LaunchedEffect turns
 * the visible outcomes into snackbars and calls resetState for every outcome it handles. The one
 * SnackbarHostState and coroutine scope are shared by that effect, the QR save action and
 * feedbackConfirmButton.
 */
package com.selradex.store.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.selradex.store.R
import com.selradex.store.network.StoreRepository
import com.selradex.store.utils.CrashReporter
import com.selradex.store.utils.ImageSaver
import com.selradex.store.viewmodel.UpdateState
import com.selradex.store.viewmodel.UpdateViewModel
import kotlinx.coroutines.launch

/**
 * ProfileScreen
 * 我的页面 —— 功能入口、应用信息
 *
 * 功能入口：
 *   - 检查更新
 *   - 反馈问题
 *   - 关于
 *   - 微信开发者群（二维码弹窗）
 */
@Composable
fun ProfileScreen(
    updateViewModel: UpdateViewModel,
    modifier: Modifier = Modifier
) {
    // One context serves StoreRepository, ImageSaver and CrashReporter.
    val context = LocalContext.current
    
    // 创建StoreRepository实例
    val storeRepository = remember { StoreRepository(context) }
    
    // These flags use remember, not rememberSaveable, so an open dialog is lost when this
    // composable leaves composition or the activity is recreated.
    var showWechatDialog by remember { mutableStateOf(false) }
    var showFeedbackDialog by remember { mutableStateOf(false) }
    // The draft is cleared only on cancel or dismiss, so it is kept between recompositions while
    // the dialog is open.
    var feedbackText by remember { mutableStateOf("") }
    // Set through onSubmittingChange by feedbackConfirmButton. While true, it blocks dismissal,
    // disables the cancel button and the text field, and shows the progress bar.
    var isFeedbackSubmitting by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }

    // A single host, so all snackbars from this screen queue in the same place.
    val snackbarHostState = remember { SnackbarHostState() }
    // Click handlers cannot call suspend functions such as showSnackbar directly, so they launch
    // them in this composition-bound scope.
    val coroutineScope = rememberCoroutineScope()
    // Each new value of the view model's state recomposes the screen and is the key that restarts
    // the LaunchedEffect below.
    val updateState by updateViewModel.updateState.collectAsState()

    // 监听 updateState，弹出 Snackbar 并在消费后 reset
    LaunchedEffect(updateState) {
        // showSnackbar suspends until the snackbar goes away, so resetState runs only after the
        // message has been shown. If updateState changes first, the effect is cancelled and
        // restarted for the new value, and the old reset is skipped.
        when (val state = updateState) {
            is UpdateState.NoUpdate -> {
                // Only a manual check that finds nothing new is announced. The silent variant
                // below reaches the same result without any UI.
                snackbarHostState.showSnackbar(
                    message = "✅ 当前已是最新版本",
                    duration = SnackbarDuration.Short
                )
                // Consuming the result keeps it from being announced again the next time this
                // effect starts with the same state.
                updateViewModel.resetState()
            }
            is UpdateState.NoUpdateSilent -> {
                // 静默检查时无新版本，不打扰用户
                updateViewModel.resetState()
            }
            is UpdateState.Error -> {
                // The view model's error message is appended after a fixed prefix. The silent
                // error branch below only resets.
                snackbarHostState.showSnackbar(
                    message = "检查更新失败: ${state.message}",
                    duration = SnackbarDuration.Short
                )
                // Reset after the error snackbar, the same as in the success branch. States
                // matched by else are neither shown nor reset here.
                updateViewModel.resetState()
            }
            is UpdateState.ErrorSilent -> {
                // 静默检查失败不打扰用户
                updateViewModel.resetState()
            }
            else -> {}
        }
    }

    // innerPadding is passed down so the content is laid out below the top bar. The snackbar host
    // sits in the Scaffold's own slot.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            ScreenTopAppBar(
                title = "我的",
                showBack = false,
                onBack = null,
                actions = {}
            )
        },
        content = { innerPadding ->
            ProfileScreenContent(
                repository = storeRepository,
                updateViewModel = updateViewModel,
                onWechatClick = { showWechatDialog = true },
                onFeedbackClick = { showFeedbackDialog = true },
                onAboutClick = { showAboutDialog = true },
                innerPadding = innerPadding
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    )

    // 微信群二维码弹窗
    if (showWechatDialog) {
        // The save handler calls ImageSaver directly and folds its Result into one message: the
        // success value itself, or the exception message, or a fixed fallback if that is null. The
        // dialog closes first, then the snackbar is launched, because showSnackbar suspends.
        AlertDialog(
            onDismissRequest = { showWechatDialog = false },
            title = { Text("📱 微信开发者群") },
            text = {
                Image(
                    painter = painterResource(R.drawable.qr_wechat_1),
                    contentDescription = "微信开发者群二维码",
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val saved = ImageSaver.saveAssetQrToPictures(context)
                    showWechatDialog = false
                    val msg = saved.fold(onSuccess = { it }, onFailure = { it.message ?: "保存失败" })
                    coroutineScope.launch { snackbarHostState.showSnackbar(msg) }
                }) { Text("保存图片") }
            },
            dismissButton = {
                TextButton(onClick = { showWechatDialog = false }) { Text("关闭") }
            }
        )
    }

    // 反馈问题弹窗
    if (showFeedbackDialog) {
        // This is remembered inside the if-block, so the pending-crash check runs again each time
        // the dialog is opened, not on every recomposition.
        val hasPendingCrash = remember { CrashReporter.hasPendingReports(context) }
        // Dismissal is ignored while a submission is in progress, so a back press or an outside
        // tap cannot close the dialog mid-upload. A normal dismissal also discards the draft.
        AlertDialog(
            onDismissRequest = {
                if (!isFeedbackSubmitting) {
                    showFeedbackDialog = false
                    feedbackText = ""
                }
            },
            title = { Text("💬 反馈问题") },
            confirmButton = {
                feedbackConfirmButton(
                    coroutineScope,
                    context,
                    feedbackText,
                    snackbarHostState,
                    isFeedbackSubmitting,
                    onSubmittingChange = { isFeedbackSubmitting = it },
                    onFeedbackTextChange = { feedbackText = it }
                ) { showFeedbackDialog = false }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showFeedbackDialog = false
                        feedbackText = ""
                    },
                    enabled = !isFeedbackSubmitting
                ) { Text("取消") }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Prompt shown above the input field.
                    Text(
                        "请描述您遇到的问题或建议：",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // A fixed 120dp height with maxLines = 5 keeps long feedback scrolling inside
                    // the field. Editing is locked while the feedback is being submitted.
                    OutlinedTextField(
                        value = feedbackText,
                        onValueChange = { feedbackText = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        placeholder = { Text("例如：连接手机后没有响应 / 应用搜索无结果 / ...") },
                        enabled = !isFeedbackSubmitting,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                        singleLine = false,
                        maxLines = 5,
                    )
                    // Spacing between the input field and the hint below it.
                    Spacer(Modifier.height(8.dp))
                    // The hint tells the user that crash logs will be attached whenever
                    // CrashReporter reported pending reports when the dialog opened.
                    if (hasPendingCrash) {
                        Text(
                            "📋 检测到崩溃日志，将自动附上帮助定位问题",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    } else {
                        // Generic hint, used when no pending crash reports were found.
                        Text(
                            "💡 您可以反馈任何问题、建议或使用体验",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )
                    }
                    // An indeterminate bar that appears only while the submitting flag is true. It
                    // gives the only progress feedback, since the buttons stay in place.
                    if (isFeedbackSubmitting) {
                        // Spacing between the hint and the progress bar.
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        )
    }

    // 关于弹窗
    if (showAboutDialog) {
        // A static dialog whose only dynamic value is the version string. Its single button and
        // onDismissRequest both just clear the flag.
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            icon = {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "关于",
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            },
            title = { Text("关于 应用商店") },
            text = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The version is read from the repository each time this text is composed.
                    Text(
                        text = "版本 ${storeRepository.getCurrentVersionName()}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )

                    // Spacing between the version line and the description.
                    Spacer(Modifier.height(16.dp))

                    // First line of the app description.
                    Text(
                        "专为智能眼镜设计的应用商店",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // Second, dimmer line of the description.
                    Text(
                        "支持游戏和应用的分类浏览、详情查看、一键安装",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )

                    // Spacing between the description and the feature list.
                    Spacer(Modifier.height(16.dp))

                    // The column centres its children, so the heading is aligned to the start to
                    // line up with the list below.
                    Text(
                        "功能特性：",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.Start)
                    )

                    // Spacing between the feature heading and the list.
                    Spacer(Modifier.height(8.dp))

                    // An inner start-aligned column keeps the bullet lines left-aligned inside the
                    // centred outer column.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A fixed list of features. Nothing here is computed from app state.
                        Text("• USB ADB 连接", style = MaterialTheme.typography.bodySmall)
                        Text("• 应用一键安装", style = MaterialTheme.typography.bodySmall)
                        Text("• 自定义 APK 安装", style = MaterialTheme.typography.bodySmall)
                        Text("• 自动更新检查", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showAboutDialog = false }) {
                    // Confirm only closes the dialog and has no other effect.
                    Text("确定")
                }
            }
        )
    }
}

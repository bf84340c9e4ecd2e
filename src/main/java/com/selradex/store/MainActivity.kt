/*
 * Hosts the app's Compose UI. MainScreen keeps all UI and connection state in remembered
 * MutableState and switches whole screens by an enum. A broadcast receiver, registered in one
 * DisposableEffect alongside a scan at first composition, follows USB attach, permission and
 * detach events. On those events it opens ADB endpoints through UsbAdbManager, builds an AdbClient
 * and hands the handshake to a coroutine that writes results back into the shared state holders.
 * The possibly-null AdbClient is passed to the tools, detail and custom APK screens, dialogs are
 * layered over whichever screen is showing, and MainActivity installs CrashReporter before setting
 * MainScreen as content.
 */
package com.selradex.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.selradex.store.adb.AdbClient
import com.selradex.store.adb.UsbAdbManager
import com.selradex.store.model.AppInfo
import com.selradex.store.ui.components.TopBar
import com.selradex.store.ui.components.UpdateDialog
import com.selradex.store.ui.components.DownloadProgressDialog
import com.selradex.store.ui.screens.AppDetailScreen
import com.selradex.store.ui.screens.BluetoothMouseScreen
import com.selradex.store.ui.screens.CustomApkScreen
import com.selradex.store.ui.screens.ProfileScreen
import com.selradex.store.ui.screens.StoreScreen
import com.selradex.store.ui.screens.ToolsScreen
import com.selradex.store.utils.CrashReporter
import com.selradex.store.viewmodel.UpdateState
import com.selradex.store.viewmodel.UpdateViewModel
import kotlinx.coroutines.launch

/**
 * All state lives in remember blocks, so it survives recomposition but is lost when MainScreen
 * leaves the composition or the activity is recreated.
 */
@Composable
fun MainScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // One remembered manager is shared by the receiver, the startup scan and onDispose, so
    // endpoints are closed by the same instance that opened them.
    val usbAdbManager = remember { UsbAdbManager(context) }
    // The tracked device is read by the permission branch and compared on detach. Because of that,
    // it is assigned before permission is requested.
    var device by remember { mutableStateOf<UsbDevice?>(null) }
    // This field, the display name, the client and the endpoints each keep both the holder and a
    // delegated var. The var is read and written here, while the holder is passed to the handshake
    // coroutine so it can update the same state later.
    val statusTextState = remember { mutableStateOf("等待设备…") }
    var statusText by statusTextState
    val deviceDisplayNameState = remember { mutableStateOf<String?>(null) }
    var deviceDisplayName by deviceDisplayNameState
    val adbClientState = remember { mutableStateOf<AdbClient?>(null) }
    var adbClient by adbClientState
    val adbEndpointsState = remember { mutableStateOf<UsbAdbManager.AdbEndpoints?>(null) }
    var adbEndpoints by adbEndpointsState
    // Coroutines launched in this scope are cancelled when MainScreen leaves the composition,
    // which also stops an unfinished handshake.
    val scope = rememberCoroutineScope()

    // This selects which whole screen the final when draws; bottomTab and currentTab only matter
    // while it is MAIN.
    var currentScreen by remember { mutableStateOf(Screen.MAIN) }
    var bottomTab by remember { mutableStateOf(BottomTab.HOME) }
    // Index 0 is the apps tab and 1 the recommended tab, and no other value is ever assigned.
    var currentTab by remember { mutableStateOf(0) }
    // selectedApp and pendingApkUri are set before currentScreen switches, and the detail screens
    // render nothing if theirs is null.
    var selectedApp by remember { mutableStateOf<AppInfo?>(null) }
    var pendingApkUri by remember { mutableStateOf<Uri?>(null) }
    val updateViewModel = remember { UpdateViewModel(context) }
    val updateState by updateViewModel.updateState.collectAsState()
    var showCrashReportDialog by remember { mutableStateOf(false) }
    var showWxQrDialog by remember { mutableStateOf(false) }

    // 检查是否有崩溃报告
    LaunchedEffect(Unit) {
        // This runs once each time MainScreen enters the composition, so a report left by the
        // previous run opens the dialog below.
        if (CrashReporter.hasPendingReports(context)) {
            showCrashReportDialog = true
        }
    }

    // 静默检查更新
    LaunchedEffect(Unit) {
        // Keying on Unit requests the check once per entry into the composition rather than on
        // every recomposition.
        updateViewModel.checkForUpdate(true)
    }

    var showCustomApkWarning by remember { mutableStateOf(false) }

    // Cancelling the picker yields a null uri, which leaves both the pending uri and the current
    // screen unchanged.
    val pickApkLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            pendingApkUri = uri
            currentScreen = Screen.CUSTOM_APK
        }
    }

    // The receiver object is created once, but it reads and writes through the delegated vars, so
    // each broadcast sees current state values.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    UsbAdbManager.ACTION_USB_PERMISSION -> {
                        // A missing extra defaults to false and is treated as a denial.
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        // The value is copied to a local because a delegated property cannot be
                        // smart-cast after the null check.
                        val current = device
                        if (granted && current != null) {
                            openAdb(current)
                        } else {
                            // This branch is also reached when permission is granted but no device
                            // is tracked any more, for example after a detach cleared it.
                            statusText = "USB 权限被拒绝"
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        // The manager is rescanned instead of taking the device from the intent. A
                        // null result clears device but leaves the status text unchanged.
                        val found = usbAdbManager.findAdbCapableDevice()
                        device = found
                        if (found != null) {
                            statusText = "发现设备"
                            // A true result is treated as permission already held, so ADB opens at
                            // once. Otherwise the answer arrives later as ACTION_USB_PERMISSION.
                            if (usbAdbManager.requestPermission(found)) {
                                openAdb(found)
                            } else {
                                statusText = "请求 USB 权限中"
                            }
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        // Only the glasses' own detach drops the connection; another USB device
                        // leaving changes nothing.
                        if (IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) != device) return
                        // The endpoints are closed before their reference is dropped, because once
                        // the field is null nothing else here can close them.
                        adbEndpoints?.let { usbAdbManager.close(it) }
                        adbEndpoints = null
                        // Screens that take adbClient receive null from the next recomposition
                        // onward.
                        adbClient = null
                        device = null
                        deviceDisplayName = null
                        statusText = "设备已断开"
                    }
                }
            }

            // 打开 ADB 接口并在后台完成握手
            private fun openAdb(target: UsbDevice) {
                // Earlier endpoints are closed first so that a repeated attach or permission grant
                // does not leave the previous connection open.
                adbEndpoints?.let { usbAdbManager.close(it) }
                adbEndpoints = null
                // A null result means no ADB interface could be opened on this device.
                val endpoints = usbAdbManager.openAdb(target)
                if (endpoints != null) {
                    adbEndpoints = endpoints
                    val client = AdbClient(endpoints.connection, endpoints.inEndpoint, endpoints.outEndpoint)
                    adbClient = client
                    statusText = "ADB 握手中..."
                    // The state holders are passed rather than their values, so the handshake can
                    // write its results into the same state this screen reads.
                    scope.launch {
                        connectUsbAdbFromReceiver(context, target, client, deviceDisplayNameState, statusTextState, adbEndpointsState, usbAdbManager, adbClientState)
                    }
                } else {
                    statusText = "未找到 ADB 接口"
                }
            }
        }

        // This filter covers only the three actions the receiver handles, and any other action
        // falls through its when without effect.
        val filter = IntentFilter().apply {
            addAction(UsbAdbManager.ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Not exported, so other apps cannot send these actions to this receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        Log.d("MainActivity", "🚀 应用启动，开始扫描USB设备...")
        // A device plugged in before launch produces no attach broadcast for this receiver. This
        // scan therefore repeats the attach logic once at startup.
        val found = usbAdbManager.findAdbCapableDevice()
        device = found
        if (found != null) {
            Log.i("MainActivity", "✅ 启动时发现ADB设备")
            statusText = "发现设备"
            if (usbAdbManager.requestPermission(found)) {
                // Closing here matches openAdb, covering endpoints left from an earlier pass.
                adbEndpoints?.let { usbAdbManager.close(it) }
                adbEndpoints = null
                val endpoints = usbAdbManager.openAdb(found)
                if (endpoints != null) {
                    adbEndpoints = endpoints
                    val client = AdbClient(endpoints.connection, endpoints.inEndpoint, endpoints.outEndpoint)
                    adbClient = client
                    statusText = "ADB 握手中..."
                    scope.launch {
                        // The startup path uses connectUsbAdb instead of the receiver's variant,
                        // with the same arguments.
                        connectUsbAdb(context, found, client, deviceDisplayNameState, statusTextState, adbEndpointsState, usbAdbManager, adbClientState)
                    }
                } else {
                    statusText = "未找到 ADB 接口"
                }
            } else {
                statusText = "请求 USB 权限中"
            }
        } else {
            statusText = "未发现 ADB 设备"
        }
        // Disposal unregisters and closes the connection but does not reset the state values,
        // which go away with the composition.
        onDispose {
            context.unregisterReceiver(receiver)
            adbEndpoints?.let { usbAdbManager.close(it) }
        }
    }

    // The TopBar add button opens this prompt; confirming launches the picker filtered to the APK
    // MIME type, and a picked file leads to CUSTOM_APK.
    if (showCustomApkWarning) {
        AlertDialog(
            onDismissRequest = { showCustomApkWarning = false },
            title = { Text("提示") },
            text = { Text("请选择 APK 文件") },
            confirmButton = {
                Button(onClick = {
                    showCustomApkWarning = false
                    pickApkLauncher.launch(arrayOf("application/vnd.android.package-archive"))
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showCustomApkWarning = false }) { Text("取消") }
            }
        )
    }

    // 崩溃报告对话框
    if (showCrashReportDialog) {
        // On Send, clearPending runs right after the chooser starts, whether or not anything is
        // actually sent. On Close, the reports stay and the contact dialog opens.
        AlertDialog(
            onDismissRequest = { showCrashReportDialog = false },
            title = { Text("检测到崩溃日志") },
            text = { Text("上次程序运行时出现错误，是否将崩溃日志发送给作者以帮助修复问题？") },
            confirmButton = {
                Button(onClick = {
                    showCrashReportDialog = false
                    // 打开分享Intent
                    context.startActivity(
                        Intent.createChooser(
                            CrashReporter.buildShareIntent(context),
                            "发送崩溃日志"
                        )
                    )
                    // 清理崩溃报告
                    CrashReporter.clearPending(context)
                }) { Text("发送") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showCrashReportDialog = false
                    showWxQrDialog = true
                    // 不清理，下次还会提示
                }) { Text("关闭") }
            }
        )
    }

    // This dialog is only reached by closing the crash report dialog.
    if (showWxQrDialog) {
        AlertDialog(
            onDismissRequest = { showWxQrDialog = false },
            confirmButton = { TextButton(onClick = { showWxQrDialog = false }) { Text("关闭") } },
            title = { Text("联系我们") },
            text = { Text("扫码添加微信反馈问题") }
        )
    }

    // 更新对话框
    when (val state = updateState) {
        is UpdateState.UpdateAvailable -> {
            // Binding updateState to state lets each branch smart-cast to its subtype's fields,
            // and every other update state draws no dialog here.
            UpdateDialog(
                updateInfo = state.updateInfo,
                onDismiss = { updateViewModel.resetState() },
                onConfirm = { updateViewModel.downloadAndInstall(state.updateInfo) }
            )
        }
        is UpdateState.Downloading -> {
            // Progress and byte counts come straight from the Downloading state, so the dialog
            // updates as the flow emits.
            DownloadProgressDialog(
                progress = state.progress,
                downloadedBytes = state.downloadedBytes,
                totalBytes = state.totalBytes,
                onCancel = { updateViewModel.cancelDownload() }
            )
        }
        else -> {}
    }

    // Only MAIN shows the bottom bar. Each other screen returns by setting MAIN, which keeps
    // bottomTab and currentTab as they were.
    when (currentScreen) {
        Screen.MAIN -> {
            Scaffold(bottomBar = {
                NavigationBar {
                    NavigationBarItem(
                        selected = bottomTab == BottomTab.HOME,
                        onClick = { bottomTab = BottomTab.HOME },
                        icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                        label = { Text("首页") }
                    )
                    NavigationBarItem(
                        selected = bottomTab == BottomTab.TOOLS,
                        onClick = { bottomTab = BottomTab.TOOLS },
                        icon = { Icon(Icons.Filled.Build, contentDescription = null) },
                        label = { Text("工具") }
                    )
                    NavigationBarItem(
                        selected = bottomTab == BottomTab.PROFILE,
                        onClick = { bottomTab = BottomTab.PROFILE },
                        icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                        label = { Text("我的") }
                    )
                }
            }) {innerPadding ->
                when(bottomTab) {
                    BottomTab.HOME -> {
                        Column(modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                            // The name falls back to 未连接 until the handshake sets a display name,
                            // while the status text already shows progress.
                            TopBar(deviceName = deviceDisplayName ?: "未连接", status = statusText, onAddClick = { showCustomApkWarning = true })
                            TabRow(selectedTabIndex = currentTab) {
                                Tab(selected = currentTab == 0, onClick = { currentTab = 0 }, text = { Text("应用") })
                                Tab(selected = currentTab == 1, onClick = { currentTab = 1 }, text = { Text("推荐") })
                            }
                            when(currentTab) {
                                0 -> {
                                    // Both tabs reuse StoreScreen, and only the isGamesTab flag
                                    // differs between them.
                                    StoreScreen(isGamesTab = false, onAppClick = { app ->
                                        selectedApp = app
                                        currentScreen = Screen.APP_DETAIL
                                    })
                                }
                                1 -> {
                                    StoreScreen(isGamesTab = true, onAppClick = { app ->
                                        selectedApp = app
                                        currentScreen = Screen.APP_DETAIL
                                    })
                                }
                            }
                        }
                    }

                    BottomTab.TOOLS -> {
                        // The client may be null here when no device has been connected yet.
                        ToolsScreen(adbClient, onOpenBtMouse = {
                            currentScreen = Screen.BLUETOOTH_MOUSE
                        }, modifier = Modifier.padding(innerPadding))
                    }

                    BottomTab.PROFILE -> {
                        ProfileScreen(updateViewModel = updateViewModel, modifier = Modifier.padding(innerPadding))
                    }
                }
            }
        }

        Screen.APP_DETAIL -> {
            // If no app is selected, this screen shows nothing and there is no way back except
            // through state changes elsewhere.
            selectedApp?.let {
                AppDetailScreen(
                    app = it,
                    adbClient = adbClient,
                    onBack = { currentScreen = Screen.MAIN }
                )
            }
        }

        Screen.CUSTOM_APK -> {
            // The URI comes from the picker callback, which sets it before switching to this
            // screen.
            pendingApkUri?.let {
                CustomApkScreen(
                    uri = it,
                    adbClient = adbClient,
                    onBackClick = { currentScreen = Screen.MAIN }
                )
            }
        }

        Screen.BLUETOOTH_MOUSE -> {
            // This is the only full screen that receives no AdbClient.
            BluetoothMouseScreen(
                onBackClick = { currentScreen = Screen.MAIN }
            )
        }
    }
}

/**
 * 启动 Activity：安装崩溃日志记录，显示主界面
 */
class MainActivity : ComponentActivity() {
    /**
     * CrashReporter is installed before setContent, so it is in place before any UI is composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(this)
        setContent {
            MaterialTheme {
                MainScreen()
            }
        }
    }
}

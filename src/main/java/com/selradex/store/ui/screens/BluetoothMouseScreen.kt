package com.selradex.store.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selradex.store.bluetooth.HidService
import com.selradex.store.bluetooth.HidViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@SuppressLint("MissingPermission")
@Composable
fun BluetoothMouseScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // 绑定挂在 Application 上，离开页面后服务连接仍在
    val app = context.applicationContext
    val vm: HidViewModel = viewModel()
    val state by vm.state.collectAsState()
    val device by vm.connectedDevice.collectAsState()
    val error by vm.errorMessage.collectAsState()
    val btOn = vm.isBluetoothEnabled(context)
    var granted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }

    // 服务已在运行时重新接上它的状态
    DisposableEffect(Unit) {
        if (btOn) vm.bindOnly(app)
        onDispose { vm.unbind(app) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBackClick) { Text("返回") }
            Text("蓝牙遥控器", style = MaterialTheme.typography.titleLarge)
        }

        when {
            !btOn -> Text("蓝牙未开启")
            !granted -> {
                Text("需要蓝牙连接权限")
                Button(onClick = { permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT) }) {
                    Text("授权")
                }
            }
            else -> {
                Text("状态：" + stateLabel(state) + (device?.let { "（${it.name ?: it.address}）" } ?: ""))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (state != HidService.State.IDLE) {
                    OutlinedButton(onClick = { vm.stopService(app) }) { Text("断开") }
                }
                if (state == HidService.State.CONNECTED) RemoteControls(vm) else DeviceList(vm)
            }
        }
    }
}

@SuppressLint("MissingPermission")
@Composable
private fun DeviceList(vm: HidViewModel) {
    val context = LocalContext.current
    val devices = vm.bondedDevices(context)
    Text(if (devices.isEmpty()) "没有已配对的设备" else "选择要连接的设备：")
    devices.forEach { d ->
        Card(modifier = Modifier.fillMaxWidth().clickable { vm.bind(context.applicationContext, d.address) }) {
            Column(Modifier.padding(12.dp)) {
                Text(d.name ?: "未知设备", style = MaterialTheme.typography.titleMedium)
                Text(d.address, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun RemoteControls(vm: HidViewModel) {
    val scope = rememberCoroutineScope()
    val displayText = remember { mutableStateOf("") }
    val lastText = remember { mutableStateOf("") }
    val padColor = MaterialTheme.colorScheme.surfaceVariant

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // 触控板：拖动移动指针，轻点为左键单击
        Box(
            modifier = Modifier
                .weight(1f)
                .height(220.dp)
                .background(padColor, RoundedCornerShape(12.dp))
                .testTag("touchpad")
                .pointerInput(Unit) { detectTapGestures { vm.sendMouseClick() } }
                .pointerInput(Unit) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        vm.sendMouseMove(drag.x.roundToInt(), drag.y.roundToInt())
                    }
                },
            contentAlignment = Alignment.Center
        ) { Text("触控板") }
        // 滚动条：每拖动 SCROLL_STEP 像素滚一格
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(220.dp)
                .background(padColor, RoundedCornerShape(12.dp))
                .testTag("scrollstrip")
                .pointerInput(Unit) {
                    var acc = 0f
                    detectVerticalDragGestures { change, dy ->
                        change.consume()
                        acc += dy
                        val steps = (acc / SCROLL_STEP).toInt()
                        if (steps != 0) {
                            acc -= steps * SCROLL_STEP
                            vm.sendMouseScroll(steps)
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) { Text("滚动") }
    }

    // 方向键（HID 键码）与确认（Enter）
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Button(onClick = { vm.sendKey(0x52) }) { Text("↑") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.sendKey(0x50) }) { Text("←") }
            Button(onClick = { vm.sendKey(0x28) }) { Text("确认") }
            Button(onClick = { vm.sendKey(0x4F) }) { Text("→") }
        }
        Button(onClick = { vm.sendKey(0x51) }) { Text("↓") }
    }
    // 多媒体键：AC Back / AC Home
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { vm.sendConsumer(0x224) }) { Text("返回") }
        OutlinedButton(onClick = { vm.sendConsumer(0x223) }) { Text("主页") }
    }

    // 键盘输入
    OutlinedTextField(
        value = displayText.value,
        onValueChange = { displayText.value = it },
        label = { Text("输入文字") },
        trailingIcon = { KeyboardInputAreaClearButton(displayText, lastText)() },
        modifier = Modifier.fillMaxWidth()
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            val text = displayText.value
            scope.launch {
                RemotePanelSendText(vm, text)()
                lastText.value = text
                displayText.value = ""
            }
        }, enabled = displayText.value.isNotEmpty()) { Text("发送") }
        OutlinedButton(onClick = { scope.launch { RemotePanelBackspaceAction(vm)() } }) { Text("退格") }
        OutlinedButton(onClick = { scope.launch { RemotePanelEnterAction(vm)() } }) { Text("回车") }
    }
    if (lastText.value.isNotEmpty()) {
        Text("已发送：${lastText.value}", style = MaterialTheme.typography.bodySmall)
    }
}

private const val SCROLL_STEP = 24f

private fun stateLabel(state: HidService.State) = when (state) {
    HidService.State.IDLE -> "未连接"
    HidService.State.REGISTERING -> "正在注册"
    HidService.State.REGISTERED -> "已注册"
    HidService.State.CONNECTING -> "正在连接"
    HidService.State.CONNECTED -> "已连接"
    HidService.State.DISCONNECTED -> "已断开"
    HidService.State.ERROR -> "出错"
}

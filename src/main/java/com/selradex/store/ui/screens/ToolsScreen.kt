/*
 * Renders a tools list whose first card opens a dialog that starts Shizuku on the connected device
 * over ADB, and whose second card hands off to the Bluetooth remote screen. ToolsScreen owns the
 * dialog's visibility flag and the launch status, and passes them down to ShizukuLaunchDialog. The
 * dialog picks its buttons and body from that status. Its buttons call launchShizuku, which
 * reports Launching, runs a ping and then the start script on the IO dispatcher, and always ends
 * by reporting Done.
 */
package com.selradex.store.ui.screens

import android.annotation.SuppressLint
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selradex.store.adb.AdbClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ToolsScreen(
    adbClient: AdbClient?,
    onOpenBtMouse: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Both values live here rather than in the dialog, so the status survives the dialog leaving
    // composition. A null status means nothing has been launched yet.
    var showShizukuDialog by remember { mutableStateOf(false) }
    var shizukuStatus by remember { mutableStateOf<ShizukuLaunchResult?>(null) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 启动 Shizuku 卡片
        item {
            // Disabled while there is no ADB client. Tapping resets the status to null before
            // showing the dialog, so each opening starts at the checklist rather than a leftover
            // Launching or Done.
            ToolCard(
                title = "启动 Shizuku",
                description = "通过 USB 连接启动眼镜设备上的 Shizuku 服务",
                enabled = adbClient != null,
                onClick = {
                    shizukuStatus = null
                    showShizukuDialog = true
                }
            )
        }

        // 蓝牙遥控器
        item {
            ToolCard(
                title = "蓝牙遥控器",
                description = "将手机模拟为蓝牙遥控，通过蓝牙控制眼镜方向键/触控板等",
                enabled = true,
                onClick = onOpenBtMouse
            )
        }
    }

    // Dismissing only clears the flag and leaves the status untouched; the reset happens on the
    // next card tap.
    if (showShizukuDialog) {
        ShizukuLaunchDialog(
            adbClient = adbClient,
            currentStatus = shizukuStatus,
            onStatusChange = { shizukuStatus = it },
            onDismiss = { showShizukuDialog = false }
        )
    }
}

@Composable
private fun ToolCard(
    title: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // A disabled card dims its background and all its text to 50% alpha and turns off the click
    // handler, so it still shows but does nothing.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (enabled)
                MaterialTheme.colorScheme.surfaceVariant
            else
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the arrow doesn't need, which keeps
            // the arrow pinned to the right edge even with long descriptions.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (enabled) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                )
            }
            Text(
                text = "›",
                fontSize = 24.sp,
                color = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
        }
    }
}

@Composable
private fun ShizukuLaunchDialog(
        adbClient: AdbClient?,
        currentStatus: ShizukuLaunchResult?,
        onStatusChange: (ShizukuLaunchResult) -> Unit,
        onDismiss: () -> Unit
) {
    // This scope is cancelled when the dialog leaves composition. Dismissing during Launching can
    // therefore stop the coroutine before it reports Done.
    val scope = rememberCoroutineScope()

    // Buttons follow the status. With null there is Launch, enabled only with a client, plus
    // Cancel. With Done there is OK plus Relaunch. While Launching neither slot shows a button,
    // but an outside tap still dismisses through onDismissRequest.
    AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                when (currentStatus) {
                    null -> {
                        Button(
                                onClick = { launchShizuku(scope, onStatusChange, adbClient) },
                                enabled = adbClient != null
                        ) { Text("启动") }
                    }
                    is ShizukuLaunchResult.Done -> {
                        TextButton(onClick = onDismiss) { Text("确定") }
                    }
                    else -> {}
                }
            },
            dismissButton = {
                when (currentStatus) {
                    null -> {
                        TextButton(onClick = onDismiss) { Text("取消") }
                    }
                    is ShizukuLaunchResult.Done -> {
                        // Relaunch from Done runs the whole sequence again, so the status passes
                        // back through Launching before returning to Done.
                        TextButton(onClick = { launchShizuku(scope, onStatusChange, adbClient) }) {
                            Text("重新启动")
                        }
                    }
                    else -> {}
                }
            },
            title = { Text("启动 Shizuku") },
            text = {
                Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only null, Launching and Done are handled here, matching the states the
                    // buttons and launchShizuku produce.
                    when (currentStatus) {
                        is ShizukuLaunchResult.Launching -> {
                            CircularProgressIndicator(modifier = Modifier.size(48.dp).padding(bottom = 16.dp))
                            Text("正在发送启动命令...", style = MaterialTheme.typography.bodyMedium)
                        }
                        is ShizukuLaunchResult.Done -> {
                            Text("命令已发送", style = MaterialTheme.typography.titleMedium)
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                    "请在眼镜端打开 Shizuku 应用，查看服务状态。\n\n" +
                                    "若显示「运行中」则表示启动成功。",
                                    style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        null -> {
                            Text("执行前请确认：", style = MaterialTheme.typography.titleSmall)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                    "1. 眼镜端已安装 Shizuku 应用\n" +
                                    "2. 已在眼镜端打开 Shizuku 并停留在主界面\n\n" +
                                    "点击「启动」后，脚本将通过 ADB 在眼镜端执行。" +
                                    "执行结果请在眼镜端的 Shizuku 应用中查看是否显示「运行中」。",
                                    style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
    )
}

/**
 * The lint suppression covers the hard-coded /sdcard path in SHIZUKU_SH_PATH.
 */
@SuppressLint("SdCardPath")
private fun launchShizuku(
        scope: CoroutineScope,
        onStatusChange: (ShizukuLaunchResult) -> Unit,
        client: AdbClient?
) {
    // The coroutine starts on the scope's dispatcher, so both status changes happen there. Only
    // the blocking exec calls are moved to IO.
    scope.launch {
        onStatusChange(ShizukuLaunchResult.Launching)
        withContext(Dispatchers.IO) {
            try {
                // The ping result is only logged, and a failure is caught and ignored, so it never
                // stops the script from running. With a null client the safe call skips exec
                // entirely.
                val pingTest = client?.exec("echo ping", false)
                Log.d("ShizukuLauncher", "ADB ping: $pingTest")
            } catch (e: Exception) {
                Log.w("ShizukuLauncher", "ADB ping 异常（忽略）: ${e.message}")
            }

            val cmd = "sh $SHIZUKU_SH_PATH"
            // Any exception from the script is logged and swallowed, since the command may not
            // return cleanly. This means the outcome never changes the status that follows.
            try {
                Log.d("ShizukuLauncher", "执行命令: $cmd")
                val output = client?.exec(cmd, false)
                Log.d("ShizukuLauncher", "命令输出: $output")
            } catch (e: Exception) {
                Log.w("ShizukuLauncher", "命令超时或异常（可能是正常的）: ${e.message}")
            }
        }
        // Done means only that the command was sent, not that it worked. That is why the Done body
        // asks the user to check the service state in the Shizuku app on the device.
        onStatusChange(ShizukuLaunchResult.Done)
    }
}

/**
 * The path is passed to sh through the client's exec, so it is resolved on the device the client
 * talks to, not on this phone.
 */
private const val SHIZUKU_SH_PATH = "/sdcard/Android/data/moe.shizuku.privileged.api/start.sh"

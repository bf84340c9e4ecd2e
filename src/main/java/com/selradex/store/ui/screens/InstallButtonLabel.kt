/*
 * Picks the install button text from the connection and install state.
 */
package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.selradex.store.adb.AdbClient

/**
 * 安装按钮文本
 */
class InstallButtonLabel(
    private val adbClient: AdbClient?,
    private val isInstalling: MutableState<Boolean>,
    private val isInstalled: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = when {
                // The when checks run top-down, so a missing client wins over the installing and
                // installed flags. Installing in turn wins over installed.
                adbClient == null -> "设备未连接"
                isInstalling.value -> "安装中..."
                isInstalled.value -> "已安装"
                else -> "开始安装"
            },
            fontSize = 16.sp
        )
    }
}

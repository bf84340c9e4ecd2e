/*
 * Chooses the download button's label text from connection and progress state.
 */
package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.selradex.store.adb.AdbClient

@Composable
fun RowScope.DownloadButtonLabel(
    adbClient: AdbClient?,
    isDownloading: MutableState<Boolean>,
    isInstalling: MutableState<Boolean>,
    isInstalled: MutableState<Boolean>
) {
    // The checks run in priority order: no client, then downloading, then installing, then
    // installed; e.g. a client present with isInstalling and isInstalled both true shows the
    // installing label.
    Text(
        if (adbClient == null) "设备未连接"
        else if (isDownloading.value) "下载中..."
        else if (isInstalling.value) "安装中..."
        else if (isInstalled.value) "已安装"
        else "下载并安装",
        fontSize = 16.sp
    )
}

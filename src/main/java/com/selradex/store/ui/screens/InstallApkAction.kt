/*
 * Packs the install inputs and the Compose state holders into one function object. The whole
 * install can then be handed over as a plain () -> Unit, for example as a click handler.
 */
package com.selradex.store.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.selradex.store.adb.AdbClient
import kotlinx.coroutines.CoroutineScope

/**
 * 安装 APK
 */
class InstallApkAction(
    private val adbClient: AdbClient?,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String>,
    private val isInstalling: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val installProgress: MutableState<Float>,
    private val context: Context,
    private val apkUri: Uri,
    private val isInstalled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each call forwards the same captured values unchanged, a possibly null adbClient
        // included.
        installApk(
            adbClient,
            scope,
            errorMessage,
            isInstalling,
            statusMessage,
            installProgress,
            context,
            apkUri,
            isInstalled
        )
    }
}

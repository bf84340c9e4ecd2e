/*
 * Packages a download-and-install request as a no-argument function object, so it can be passed
 * wherever a () -> Unit callback is expected.
 */
package com.selradex.store.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selradex.store.adb.AdbClient
import com.selradex.store.model.AppInfo
import com.selradex.store.network.StoreRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the shared MutableState objects, not copies of their values, so anything
 * written through them is seen by every other holder.
 */
class DownloadAndInstallAction(
    private val adbClient: AdbClient?,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String>,
    private val context: Context,
    private val repository: StoreRepository,
    private val cachedApkFile: MutableState<File>,
    private val displayApp: MutableState<AppInfo?>,
    private val statusMessage: MutableState<String>,
    private val isDownloading: MutableState<Boolean>,
    private val downloadProgress: MutableState<Float>,
    private val isInstalling: MutableState<Boolean>,
    private val installProgress: MutableState<Float>,
    private val isInstalled: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each call forwards all thirteen stored arguments unchanged, in constructor order, to
     * downloadAndInstall; a null adbClient is passed as is.
     */
    override fun invoke() {
        downloadAndInstall(
            adbClient,
            scope,
            errorMessage,
            context,
            repository,
            cachedApkFile,
            displayApp,
            statusMessage,
            isDownloading,
            downloadProgress,
            isInstalling,
            installProgress,
            isInstalled
        )
    }
}

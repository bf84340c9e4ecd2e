/*
 * Drives the app's self-update flow and publishes every step as an UpdateState through a StateFlow
 * the UI observes. checkForUpdate asks StoreRepository for newer version info and maps the result
 * to UpdateAvailable, a no-update state or an error state. downloadAndInstall checks install
 * permission, streams the APK into the cache directory with progress updates, then passes the
 * finished file to ApkInstaller. cancelDownload and resetState return the flow to Idle.
 */
package com.selradex.store.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selradex.store.model.AppUpdateInfo
import com.selradex.store.network.StoreRepository
import com.selradex.store.utils.ApkInstaller
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 更新ViewModel - 管理应用更新逻辑
 */
class UpdateViewModel(private val context: Context) : ViewModel() {

    companion object {
        private const val TAG = "UpdateViewModel"
    }

    /**
     * The repository is built from the same Context the ViewModel holds, so it lives as long as
     * this ViewModel.
     */
    private val repository = StoreRepository(context)

    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    /**
     * Holds the coroutine from the latest downloadAndInstall call so that cancelDownload can stop
     * it; each call replaces it.
     */
    private var downloadJob: Job? = null

    /**
     * 检查应用更新
     * @param silent 静默模式，使用静默状态报告"已是最新版本"和错误
     */
    fun checkForUpdate(silent: Boolean = false) {
        viewModelScope.launch {
            // Checking is published before the suspending repository call, so observers see the
            // check in progress until the result arrives.
            _updateState.value = UpdateState.Checking

            repository.checkForUpdate().fold(
                onSuccess = { updateInfo ->
                    if (updateInfo != null) {
                        Log.i(TAG, "✨ 发现新版本: ${updateInfo.versionName}")
                        // A successful result carrying null means the repository found no newer
                        // version, which leads to the else branch.
                        _updateState.value = UpdateState.UpdateAvailable(updateInfo)
                    } else {
                        Log.i(TAG, "✅ 已是最新版本")
                        // 静默模式下使用不同的状态
                        _updateState.value = if (silent) UpdateState.NoUpdateSilent else UpdateState.NoUpdate
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "❌ 检查更新失败: ${error.message}")
                    // 静默模式下使用ErrorSilent状态
                    _updateState.value = if (silent) UpdateState.ErrorSilent(error.message ?: "检查更新失败") else UpdateState.Error(error.message ?: "检查更新失败")
                }
            )
        }
    }

    /**
     * 下载并安装新版本
     */
    fun downloadAndInstall(updateInfo: AppUpdateInfo) {
        downloadJob = viewModelScope.launch {
            try {
                // 检查安装权限
                if (!ApkInstaller.canInstallPackages(context)) {
                    // Without permission the state becomes Error and the permission request opens;
                    // nothing downloads, so downloadAndInstall must be called again once
                    // permission is granted.
                    _updateState.value = UpdateState.Error("需要安装权限")
                    ApkInstaller.requestInstallPermission(context)
                    return@launch
                }

                // 下载目标文件
                val destinationFile = File(context.cacheDir, "selradex-store-update.apk")

                // 删除旧文件
                if (destinationFile.exists()) {
                    // The target path never changes, so this removes any file left from an earlier
                    // download before writing again.
                    destinationFile.delete()
                }

                _updateState.value = UpdateState.Downloading(0f, 0, 0)

                // 下载APK
                repository.downloadApk(updateInfo.downloadUrl, destinationFile) { downloaded, total ->
                    // 已取消时停止下载
                    ensureActive()
                    // With 512 of 2048 bytes downloaded, progress is 0.25; if total is 0 or
                    // negative, progress stays 0f instead of dividing by it.
                    val progress = if (total > 0) downloaded.toFloat() / total else 0f
                    _updateState.value = UpdateState.Downloading(progress, downloaded, total)
                }.fold(
                    onSuccess = { apkFile ->
                        Log.i(TAG, "✅ 下载完成: ${apkFile.absolutePath}")
                        _updateState.value = UpdateState.DownloadComplete(apkFile)
                        // 自动安装
                        ApkInstaller.installApk(context, apkFile)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "❌ 下载失败: ${error.message}")
                        _updateState.value = UpdateState.Error(error.message ?: "下载失败")
                        // 清理失败的文件
                        if (destinationFile.exists()) {
                            // This deletes the partially written APK after a failed download.
                            destinationFile.delete()
                        }
                    }
                )
            } catch (e: CancellationException) {
                // 取消不算失败：停在空闲状态
                _updateState.value = UpdateState.Idle
                // Rethrowing keeps cancellation working for the coroutine. This catch must come
                // before the general Exception catch, because CancellationException is an
                // Exception and would otherwise be reported as an error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "❌ 下载安装失败: ${e.message}", e)
                _updateState.value = UpdateState.Error(e.message ?: "下载安装失败")
            }
        }
    }

    /**
     * 取消更新，回到空闲状态
     */
    fun cancelDownload() {
        // State is set to Idle at once, rather than only after the cancelled job's catch block
        // runs. If no download was ever started, this call just resets the state.
        downloadJob?.cancel()
        _updateState.value = UpdateState.Idle
    }

    /**
     * 重置状态
     */
    fun resetState() {
        // Does not cancel a running download, so later progress updates can overwrite this Idle
        // state.
        _updateState.value = UpdateState.Idle
    }

    /**
     * 获取当前版本
     */
    fun getCurrentVersion(): String = repository.getCurrentVersionName()
}

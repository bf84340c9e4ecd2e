package com.selradex.store.viewmodel

import com.selradex.store.model.AppUpdateInfo
import java.io.File

/**
 * 更新流程的状态
 */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class UpdateAvailable(val updateInfo: AppUpdateInfo) : UpdateState()
    object NoUpdate : UpdateState()
    /** 静默检查：已是最新版本，不提示 */
    object NoUpdateSilent : UpdateState()
    data class Error(val message: String) : UpdateState()
    /** 静默检查失败，不提示 */
    data class ErrorSilent(val message: String) : UpdateState()
    data class Downloading(val progress: Float, val downloadedBytes: Long, val totalBytes: Long) : UpdateState()
    data class DownloadComplete(val file: File) : UpdateState()
}

package com.selradex.store.ui.screens

/**
 * APK 信息数据类
 */
data class ApkInfo(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long?,
    val appName: String?,
    val size: Long,
    val filePath: String?
)

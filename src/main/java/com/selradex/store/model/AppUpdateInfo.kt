package com.selradex.store.model

import com.google.gson.annotations.SerializedName

/**
 * 应用更新数据模型
 * 
 * @property appId 应用唯一标识
 * @property latestVersion 最新版本号
 * @property versionCode 版本号（整数）
 * @property versionName 版本名称
 * @property updateTime 更新日期
 * @property downloadUrl 下载链接
 * @property fileSize 文件大小
 * @property fileSizeBytes 文件大小（字节数）
 * @property minAndroidVersion 最低安卓版本
 * @property releaseNotes 更新说明（列表格式）
 * @property forceUpdate 是否强制更新
 * @property changelog 详细更新日志（可选）
 */
data class AppUpdateInfo(
    @SerializedName("appId")
    val appId: String,
    @SerializedName("latestVersion")
    val latestVersion: String,
    @SerializedName("versionCode")
    val versionCode: Int,
    @SerializedName("versionName")
    val versionName: String,
    @SerializedName("updateTime")
    val updateTime: String,
    @SerializedName("downloadUrl")
    val downloadUrl: String,
    @SerializedName("fileSize")
    val fileSize: String,
    @SerializedName("fileSizeBytes")
    val fileSizeBytes: Long,
    @SerializedName("minAndroidVersion")
    val minAndroidVersion: String,
    @SerializedName("releaseNotes")
    val releaseNotes: List<String> = emptyList(),
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean = false,
    @SerializedName("changelog")
    val changelog: String? = null
)

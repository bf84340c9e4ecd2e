package com.selradex.store.model

/**
 * 应用信息数据模型（界面使用）
 *
 * @property appId 应用ID（字符串形式）
 * @property controls 操作说明
 * @property buttonType 按钮类型
 * @property jsLoaderCode 加载脚本
 */
data class AppInfo(
    val appId: String,
    val name: String,
    val title: String,
    val versionName: String,
    val description: String,
    val category: String,
    val iconUrl: String?,
    val screenshots: List<String>,
    val packageName: String,
    val downloadUrl: String,
    val fileSize: String,
    val fileSizeBytes: Long?,
    val developer: String,
    val controls: List<String>?,
    val rating: Float,
    val downloadCount: Int,
    val updateTime: String,
    val minAndroidVersion: String,
    val permissions: List<String>,
    val features: List<String>,
    val buttonType: String?,
    val jsLoaderCode: String?
) {
    /** 列表 key 与详情请求使用的ID */
    val id: String get() = appId
}

package com.selradex.store.model

import com.google.gson.annotations.SerializedName

/**
 * 应用信息的原始 JSON 结构，由 Gson 解析
 */
data class ApiApplication(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("file_size") val fileSize: String? = null,
    @SerializedName("file_size_bytes") val fileSizeBytes: Long? = null,
    @SerializedName("developer") val developer: String? = null,
    // rating 统一用 Any? 接收
    @SerializedName("rating") val ratingRaw: Any? = null,
    @SerializedName("downloads") val downloads: Int? = null,
    @SerializedName("last_updated") val lastUpdated: String? = null,
    @SerializedName("min_android_version") val minAndroidVersion: String? = null,
    @SerializedName("permissions_array") val permissionsArray: List<String>? = null,
    @SerializedName("features_array") val featuresArray: List<String>? = null,
    @SerializedName("screenshots") val screenshots: List<String>? = null,
)

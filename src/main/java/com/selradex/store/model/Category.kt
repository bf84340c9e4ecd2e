package com.selradex.store.model

import com.google.gson.annotations.SerializedName

/**
 * 应用分类数据模型
 * 
 * @property category 分类标识
 * @property displayName 显示名称
 * @property apps 应用ID列表
 */
data class Category(
    @SerializedName("category")
    val category: String,
    @SerializedName("displayName")
    val displayName: String,
    @SerializedName("apps")
    val apps: List<String> = emptyList() // 应用 ID 列表
)

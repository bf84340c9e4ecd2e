package com.selradex.store.model

import com.google.gson.annotations.SerializedName

/**
 * 分类的原始 JSON 结构，由 Gson 解析
 */
data class ApiCategory(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("display_order") val displayOrder: Int? = null,
    @SerializedName("applications") val applications: List<ApiApplication> = emptyList(),
)

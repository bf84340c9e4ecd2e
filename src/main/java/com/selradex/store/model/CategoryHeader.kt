package com.selradex.store.model

/**
 * 分类标题数据类
 * 
 * @property id 分类ID
 * @property name 分类名称
 */
data class CategoryHeader(
    val id: Int,
    val name: String
)

package com.selradex.store.model

/**
 * 店铺用户
 *
 * @property isLoggedIn 是否已登录
 * @property remark 备注
 */
data class StoreUser(
    val isLoggedIn: Boolean,
    val remark: String?
)

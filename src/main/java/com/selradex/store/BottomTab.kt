package com.selradex.store

/**
 * 底部导航栏的三个标签
 */
enum class BottomTab {
    HOME,
    TOOLS,
    PROFILE
}

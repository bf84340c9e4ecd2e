package com.selradex.store

/**
 * Each value names one page the app can display.
 */
enum class Screen {
    MAIN,
    APP_DETAIL,
    /** 安装自定义 APK 页面 */
    CUSTOM_APK,
    /** 蓝牙鼠标页面 */
    BLUETOOTH_MOUSE
}

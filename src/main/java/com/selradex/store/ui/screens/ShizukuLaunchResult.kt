package com.selradex.store.ui.screens

/**
 * Shizuku 启动命令的执行状态
 */
sealed class ShizukuLaunchResult {
    /** 命令发送中 */
    object Launching : ShizukuLaunchResult()
    /** 命令已发送（结果需在眼镜端查看） */
    object Done : ShizukuLaunchResult()
}

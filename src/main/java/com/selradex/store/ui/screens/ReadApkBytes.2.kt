package com.selradex.store.ui.screens

import java.io.File

/**
 * Unlike readApkBytesOrNull, read errors reach the caller.
 */
suspend fun readApkBytes(apkFile: File): ByteArray {
    return apkFile.readBytes()
}

/*
 * Reads a whole file into memory, returning null if reading throws.
 */
package com.selradex.store.ui.screens

import java.io.File

suspend fun readApkBytesOrNull(apkFile: File): ByteArray? {
    return try {
        apkFile.readBytes()
    } catch (e: Exception) {
        null
    }
}

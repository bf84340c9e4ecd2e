/*
 * Loads a whole APK into memory as a byte array.
 */
package com.selradex.store.ui.screens

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * 读取 APK 字节
 */
class ReadApkBytes(
    private val context: Context,
    private val apkUri: Uri
) {
    suspend fun read(): ByteArray? {
        // This gives null when the resolver returns no stream.
        return context.contentResolver.openInputStream(apkUri)?.use { it.readBytes() }
    }
}

/**
 * This overload reads a File directly and throws on I/O errors instead of returning null.
 */
suspend fun readApkBytes(apkFile: File): ByteArray {
    return apkFile.readBytes()
}

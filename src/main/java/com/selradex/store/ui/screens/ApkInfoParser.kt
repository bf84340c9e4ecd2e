/*
 * Reads an APK behind a content URI and turns it into an ApkInfo. parse copies the stream into a
 * cache file with the same fixed name on every call, since PackageManager.getPackageArchiveInfo
 * needs a file path. It then reads the package fields and the app label from that copy and deletes
 * it. Any exception thrown along the way makes parse return null instead of a partial result.
 */
package com.selradex.store.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File

/**
 * 解析 APK 信息
 */
class ApkInfoParser(
    private val context: Context,
    private val apkUri: Uri
) {
    /**
     * 解析 APK 信息，失败时返回 null
     */
    suspend fun parse(): ApkInfo? {
        return try {
            val pm = context.packageManager

            // 获取文件路径
            val filePath = getFilePathFromUri(context, apkUri)
            val tempFile = File(context.cacheDir, "temp_apk_parse.apk")
            context.contentResolver.openInputStream(apkUri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            // 解析 APK 文件获取包信息
            val fileSize = tempFile.length()
            // Flags 0 asks only for basic package fields. A file that cannot be parsed gives null
            // here, so the package name falls back to "未知" and the other fields to null.
            val packageInfo = pm.getPackageArchiveInfo(tempFile.absolutePath, 0)

            // 指向临时文件，以便加载应用名称
            packageInfo?.applicationInfo?.apply {
                // loadLabel reads the label through these paths, so they must point at the copy
                // before the ApkInfo is built.
                sourceDir = tempFile.absolutePath
                publicSourceDir = tempFile.absolutePath
            }

            ApkInfo(
                packageName = packageInfo?.packageName ?: "未知",
                versionName = packageInfo?.versionName,
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode only exists from API 28. Older releases widen the int
                    // versionCode instead.
                    packageInfo?.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo?.versionCode?.toLong()
                },
                appName = packageInfo?.applicationInfo?.loadLabel(pm)?.toString(),
                size = fileSize,
                filePath = filePath
            ).also {
                // The copy is deleted only after the ApkInfo is built, because loadLabel still
                // needs the file.
                tempFile.delete()
            }
        } catch (e: Exception) {
            null
        }
    }
}

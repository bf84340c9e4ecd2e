package com.selradex.store.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * file:// 取路径；content:// 取 _data 或显示名列，取不到返回 null
 */
fun getFilePathFromUri(context: Context, uri: Uri): String? = when (uri.scheme) {
    "file" -> uri.path
    "content" -> try {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val index = listOf("_data", OpenableColumns.DISPLAY_NAME).map { c.getColumnIndex(it) }.firstOrNull { it >= 0 }
            if (index != null && c.moveToFirst()) c.getString(index) else null
        }
    } catch (e: Exception) {
        null
    }
    else -> null
}

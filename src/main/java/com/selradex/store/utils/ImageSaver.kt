package com.selradex.store.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.selradex.store.R

/**
 * 保存图片到系统相册
 */
object ImageSaver {

    /** 把客服二维码保存到 Pictures，成功时返回要提示的文字 */
    fun saveAssetQrToPictures(context: Context): Result<String> = runCatching {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.qr_wechat_1)
            ?: throw IllegalStateException("二维码图片读取失败")
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "qr_wechat_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("无法创建相册文件")
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            ?: throw IllegalStateException("无法写入相册文件")
        "二维码已保存到相册"
    }
}

/*
 * Loads store data from a REST server over HTTP and turns it into the app's own models. Home data
 * comes from one category-list request followed by one detail request per category; app detail
 * comes from a single request. Both map server records through one shared conversion that resolves
 * relative image and download paths against the site base. APK downloads stream to a file with
 * progress callbacks, and update checks compare the server's version code with the installed one.
 * Every network method switches to the IO dispatcher and reports errors as a failed Result instead
 * of throwing.
 */
package com.selradex.store.network

import android.content.Context
import android.os.Build
import android.util.Log

import com.selradex.store.model.ApiApplication
import com.selradex.store.model.AppInfo
import com.selradex.store.model.AppUpdateInfo
import com.selradex.store.model.CategoryHeader
import com.selradex.store.model.StoreUser

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * 数据仓库 - 只使用新API
 */
class StoreRepository(private val context: Context) {

    private val apiService = NetworkModule.apiService
    private val okHttpClient = NetworkModule.okHttpClient

    companion object {
        private const val TAG = "StoreRepository"

        // 新API基础URL；系统属性 selradex.server 可指向其他服务器（如本机的测试服务器）
        private val NEW_API_BASE get() = "$SITE_BASE/api/v1"
        /**
         * A getter rather than a stored value, so the system property is read again each time a
         * URL is built, and a change takes effect on the next request.
         */
        private val SITE_BASE get() = System.getProperty("selradex.server") ?: "https://appmarket.example"
    }

    // 登录与店铺状态：本应用中没有登录入口，始终为未登录
    val currentUser: StateFlow<StoreUser?> = MutableStateFlow(null)
    /**
     * These flows are exposed read-only, and nothing in this class writes to them, so collectors
     * only ever see null.
     */
    val storeName: StateFlow<String?> = MutableStateFlow(null)
    val storeCode: StateFlow<String?> = MutableStateFlow(null)
    val myUserId: StateFlow<String?> = MutableStateFlow(null)
    val refParam: StateFlow<String?> = MutableStateFlow(null)

    /**
     * 获取首页数据（新API）
     * @param isGamesTab true=游戏分类, false=应用分类
     */
    suspend fun getHomeDataFromNewApi(isGamesTab: Boolean): Result<Pair<List<CategoryHeader>, Map<Int, List<AppInfo>>>> =
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "📥 新API加载分类: $NEW_API_BASE/categories")

                // 1. 获取所有分类
                val categoriesResponse = apiService.getCategoriesNew("$NEW_API_BASE/categories")
                // A failed or bodiless category list fails the whole call, since there is nothing
                // to build tabs from.
                if (!categoriesResponse.isSuccessful || categoriesResponse.body() == null) {
                    return@withContext Result.failure(Exception("Failed to load categories: ${categoriesResponse.code()}"))
                }

                // 按 display_order 升序排序，未设置的排在最后
                val allCategories = categoriesResponse.body()!!
                    .sortedBy { it.displayOrder ?: Int.MAX_VALUE }

                // 按 tab 过滤：游戏 tab 只显示游戏类别，应用 tab 只显示应用类别
                val filteredCategories = allCategories.filter { cat ->
                    if (isGamesTab) isGamesCategoryName(cat.name)
                    else !isGamesCategoryName(cat.name)
                }

                val headers = mutableListOf<CategoryHeader>()
                val appsByCategory = mutableMapOf<Int, List<AppInfo>>()

                // 2. 获取每个分类的应用
                for (category in filteredCategories) {
                    val categoryUrl = "$NEW_API_BASE/categories/${category.id}"
                    Log.d(TAG, "📥 新API加载分类详情: ${category.name} ($categoryUrl)")

                    val detailResponse = apiService.getCategoryDetailNew(categoryUrl)
                    if (detailResponse.isSuccessful && detailResponse.body() != null) {
                        val categoryDetail = detailResponse.body()!!

                        // 转换应用数据
                        val apps = categoryDetail.applications.mapNotNull { apiApp ->
                            mapApiAppToAppInfo(apiApp, categoryDetail.name)
                        }

                        // The id and name come from the detail response, not the list entry, so
                        // header and map key always agree with the apps stored under them.
                        headers.add(CategoryHeader(categoryDetail.id, categoryDetail.name))
                        appsByCategory[categoryDetail.id] = apps

                    } else {
                        // 即使失败也要添加空分类
                        headers.add(CategoryHeader(category.id, category.name))
                        appsByCategory[category.id] = emptyList()
                    }
                }

                Result.success(Pair(headers, appsByCategory))

            } catch (e: Exception) {
                Log.e(TAG, "❌ 新API加载首页数据失败: ${e.message}")
                Result.failure(e)
            }
        }

    /**
     * The match is case-insensitive and by substring, so "Action Games" goes to the games tab and
     * every category that doesn't match goes to the apps tab.
     */
    private fun isGamesCategoryName(name: String): Boolean {
        val lower = name.lowercase()
        return lower.contains("游") || lower.contains("game")
    }

    /**
     * 获取应用详情（新API）
     */
    suspend fun getApplicationDetailFromNewApi(appId: String): Result<AppInfo> = withContext(Dispatchers.IO) {
        try {
            val url = "$NEW_API_BASE/applications/$appId"
            Log.d(TAG, "📥 新API加载应用详情: $url")

            val response = apiService.getApplicationDetailNew(url)
            if (response.isSuccessful && response.body() != null) {
                val apiApp = response.body()!!
                // The detail record names no category.
                val appInfo = mapApiAppToAppInfo(apiApp, "")!!
                Result.success(appInfo)
            } else {
                Result.failure(Exception("Failed to load application: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 新API加载应用详情失败: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 转换新API应用数据
     */
    private fun mapApiAppToAppInfo(apiApp: ApiApplication, categoryName: String): AppInfo? {
        // 相对路径补全为站点绝对URL，空值返回 null
        fun absolutize(url: String?): String? {
            if (url.isNullOrBlank()) return null
            val trimmed = url.trim()
            // For example, "img/a.png" and "/img/a.png" both become the site base plus
            // "/img/a.png", while a full http or https URL is returned trimmed but otherwise
            // unchanged.
            return when {
                trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
                trimmed.startsWith("/") -> "$SITE_BASE$trimmed"
                else -> "$SITE_BASE/$trimmed"
            }
        }

        // rating 可能是数字或字符串，统一转为 Float
        val ratingNumber: Float = when (val r = apiApp.ratingRaw) {
            is Number -> r.toFloat()
            is String -> r.toFloatOrNull() ?: 0f
            else -> 0f
        }
        // The download URL is the only required field: its elvis return makes the whole mapping
        // null. Other missing strings fall back to empty, and missing counts fall back to zero.
        return AppInfo(
            appId = apiApp.id.toString(),
            name = apiApp.name,
            title = apiApp.name,
            versionName = apiApp.version ?: "",
            description = apiApp.description ?: "",
            category = categoryName,
            iconUrl = absolutize(apiApp.icon),
            screenshots = apiApp.screenshots.orEmpty().mapNotNull { absolutize(it) },
            packageName = apiApp.packageName ?: "",
            downloadUrl = absolutize(apiApp.downloadUrl) ?: return null,
            fileSize = apiApp.fileSize ?: "",
            fileSizeBytes = apiApp.fileSizeBytes,
            developer = apiApp.developer ?: "",
            controls = null,
            rating = ratingNumber,
            downloadCount = apiApp.downloads ?: 0,
            updateTime = apiApp.lastUpdated ?: "",
            minAndroidVersion = apiApp.minAndroidVersion ?: "",
            permissions = apiApp.permissionsArray ?: emptyList(),
            features = apiApp.featuresArray ?: emptyList(),
            buttonType = null,
            jsLoaderCode = null
        )
    }

    /**
     * 下载APK
     */
    suspend fun downloadApk(
        url: String,
        outputFile: File,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val request = okhttp3.Request.Builder()
                .url(url)
                .build()

            // The call blocks until the headers arrive, which is acceptable only because the
            // method runs on the IO dispatcher.
            val response = okHttpClient.newCall(request).execute()

            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("Download failed: ${response.code}"))
            }

            val body = response.body ?: return@withContext Result.failure(Exception("Empty response body"))
            // When the server sends no length, this is -1, and callers get -1 as the total on
            // every progress call.
            val totalBytes = body.contentLength()

            // Opening the output stream truncates any existing file at that path, and both streams
            // are closed even when a read or write throws.
            body.byteStream().use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalRead: Long = 0

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        // The callback runs on the IO thread after each chunk of up to 8192 bytes,
                        // carrying the running total, so a UI caller must switch threads itself.
                        onProgress(totalRead, totalBytes)
                    }
                }
            }

            Result.success(outputFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 检查更新
     */
    suspend fun checkForUpdate(): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        try {
            val updateUrl = "$NEW_API_BASE/app_version"
            Log.d(TAG, "🔍 检查更新（新API）")
            Log.d(TAG, "   URL: $updateUrl")

            val response = apiService.getUpdateInfo(updateUrl)

            if (response.isSuccessful && response.body() != null) {
                val update = response.body()!!
                val current = getCurrentVersionCode()

                Log.d(TAG, "📱 当前版本: $current")
                Log.d(TAG, "🆕 最新版本: ${update.versionCode}")

                // A success holding null means "up to date" and stays distinct from a failure.
                // Because a lookup error makes the current code 0, any positive server version
                // then counts as newer.
                if (update.versionCode > current) {
                    Log.i(TAG, "✨ 发现新版本: ${update.versionName}")
                    return@withContext Result.success(update)
                } else {
                    Log.i(TAG, "✅ 已是最新版本")
                    return@withContext Result.success(null)
                }
            }

            // Reached only when the response was unsuccessful or had no body.
            Log.w(TAG, "⚠️ 获取更新信息失败: ${response.code()}")
            Result.failure(Exception("Failed to check update: ${response.code()}"))

        } catch (e: Exception) {
            Log.e(TAG, "❌ 检查更新失败: ${e.message}")
            Result.failure(e)
        }
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            // On Android 13 and later, the flags object overload is used. Older versions fall back
            // to the int-flag overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long code is cut to its low 32 bits, so the comparison above only works
                // while version codes fit in an Int.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取版本号失败: ${e.message}")
            0
        }
    }

    /**
     * Unlike the version code, this is public and never throws: a failed lookup or a missing name
     * gives "Unknown".
     */
    fun getCurrentVersionName(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0)
                ).versionName ?: "Unknown"
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unknown"
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取版本名称失败: ${e.message}")
            "Unknown"
        }
    }
}

/*
 * Builds a single shared OkHttp client and a Retrofit service on top of it, created once when the
 * object is first accessed. Every request passes through an application interceptor. For URLs
 * ending in .json, it attaches cache directives before proceeding. It then logs whether the
 * response came from the cache, from a cached entry checked again with the server, or from the
 * network. Other requests pass through untouched.
 */
package com.selradex.store.network

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络请求模块
 */
object NetworkModule {
    
    private const val TAG = "NetworkModule"
    private const val BASE_URL = "https://appstore.example/api/v1/"
    
    /**
     * 缓存拦截器
     * - JSON文件：缓存1小时，过期后从网络刷新
     */
    private val cacheControlInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // The full URL includes any query string, so a request for config.json?v=2 does not end
        // with .json and gets neither the cache directives nor the logging.
        val url = originalRequest.url.toString()
        
        // 为JSON文件设置缓存策略
        val request = if (url.endsWith(".json")) {
            originalRequest.newBuilder()
                .cacheControl(
                    CacheControl.Builder()
                        .maxAge(1, TimeUnit.HOURS)  // 缓存1小时
                        .maxStale(24, TimeUnit.HOURS)  // 过期后24小时内仍可使用
                        .build()
                )
                .build()
        } else {
            originalRequest
        }
        
        // 发起请求
        val response: Response = chain.proceed(request)
        
        // 检查响应来源
        if (url.endsWith(".json")) {
            val cacheResponse = response.cacheResponse
            val networkResponse = response.networkResponse
            
            when {
                // Both being present means a cached entry existed but was checked with the server
                // before being returned.
                cacheResponse != null && networkResponse != null -> {
                    Log.d(TAG, "📝 JSON 配置已更新（有缓存但验证后刷新）")
                }
                cacheResponse != null -> {
                    Log.d(TAG, "📝 JSON 配置来自缓存（未过期）")
                }
                else -> {
                    Log.d(TAG, "📝 JSON 配置从网络加载（首次或缓存已清除）")
                }
            }
        }
        
        response
    }
    
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(cacheControlInterceptor)
        .build()
    
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    val apiService: StoreApiService = retrofit.create(StoreApiService::class.java)
}

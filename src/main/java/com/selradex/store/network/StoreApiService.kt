package com.selradex.store.network

import com.selradex.store.model.ApiApplication
import com.selradex.store.model.ApiCategory
import com.selradex.store.model.AppInfo
import com.selradex.store.model.AppUpdateInfo
import com.selradex.store.model.Category
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * API服务接口
 */
interface StoreApiService {
    
    /**
     * 获取分类信息
     */
    @GET
    suspend fun getCategoryInfo(@Url url: String): Response<Category>
    
    /**
     * 获取分类列表（新版本）
     */
    @GET
    suspend fun getCategoriesNew(@Url url: String): Response<List<ApiCategory>>
    
    /**
     * 获取单个分类详情（新版本）
     */
    @GET
    suspend fun getCategoryDetailNew(@Url url: String): Response<ApiCategory>
    
    /**
     * 获取应用详情（新版本）
     */
    @GET
    suspend fun getApplicationDetailNew(@Url url: String): Response<ApiApplication>
    
    /**
     * 获取应用信息
     */
    @GET
    suspend fun getAppInfo(@Url url: String): Response<AppInfo>
    
    /**
     * 获取应用更新信息
     */
    @GET
    suspend fun getUpdateInfo(@Url url: String): Response<AppUpdateInfo>
}

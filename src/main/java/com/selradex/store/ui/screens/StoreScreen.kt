/*
 * Shows the store home list for either the apps tab or the games tab, fetching categories and
 * their apps through StoreRepository whenever the tab flag changes. A LaunchedEffect drives the
 * remembered state: the loading flag, the error text, the categories, the apps per category id and
 * a visibility flag. The Box layers a centered spinner, a top error banner and a fading
 * LazyColumn, and the state decides which of them appear. The list walks the categories in order
 * and emits a header for each one, then its apps or an empty placeholder, then a divider.
 */
package com.selradex.store.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.selradex.store.model.AppInfo
import com.selradex.store.model.CategoryHeader
import com.selradex.store.network.StoreRepository

import kotlinx.coroutines.delay

/**
 * 商店页面（支持应用和游戏两个标签）
 * 使用新的 API 获取数据
 */
@Composable
fun StoreScreen(
    isGamesTab: Boolean,
    onAppClick: (AppInfo) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one repository instance while this screen stays in
    // the composition.
    val repository = remember { StoreRepository(context) }
    val scope = rememberCoroutineScope()
    
    // 状态管理
    var isInitialLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Keyed by category id; a category with no entry in this map is drawn as empty and does not
    // fail.
    var categoryApps by remember { mutableStateOf<Map<Int, List<AppInfo>>>(emptyMap()) }
    // Kept apart from the loading flag so the fade-in can start a moment after the spinner leaves.
    var contentVisible by remember { mutableStateOf(false) }
    var categories by remember { mutableStateOf<List<CategoryHeader>>(emptyList()) }
    
    // 加载数据
    LaunchedEffect(isGamesTab) {
        // Resetting the three flags first hides the old list and clears any old error before the
        // new request runs; a change of isGamesTab cancels the previous effect coroutine.
        isInitialLoading = true
        contentVisible = false
        errorMessage = null
        
        // 直接从新 API 获取数据
        val result = repository.getHomeDataFromNewApi(isGamesTab)
        // The success value is destructured as a pair: the ordered category list and the map from
        // category id to its apps. onSuccess is inline, so the suspending delay below runs in the
        // effect's coroutine.
        result.onSuccess { (cats, apps) ->
            categories = cats
            categoryApps = apps
            isInitialLoading = false
            
            // 延迟显示内容动画
            delay(50)
            // This flag is set only after a success, so after a failure the list stays hidden and
            // only the error banner shows.
            contentVisible = true
        }
        // A failure leaves categories and categoryApps as they were, but they stay hidden because
        // contentVisible was reset above.
        result.onFailure { e ->
            errorMessage = "加载失败: ${e.message}"
            isInitialLoading = false
        }
    }
    
    Box(modifier = modifier.fillMaxSize()) {
        // 加载状态显示
        if (isInitialLoading) {
            // 显示加载动画
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(48.dp))
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "正在加载应用列表...",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        
        // 错误信息覆盖层
        if (errorMessage != null) {
            // Aligned to the top of the Box, and shown only once loading has ended with a failure,
            // so it never overlaps the spinner.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    text = errorMessage!!,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
        
        // 内容区域（加载完成后淡入显示）
        AnimatedVisibility(
            visible = contentVisible && !isInitialLoading,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // Each key starts with its kind and the category id. Keys must be unique across
                // the whole list, so category ids must be distinct. For category 3 with apps 10
                // and 11, the keys are header_3, app_3_10, app_3_11 and divider_3.
                categories.forEach { category ->
                    // 分类标题
                    item(key = "header_${category.id}") {
                        CategoryHeaderContent(category = category)
                    }
                    
                    // 该分类下的应用列表
                    val apps = categoryApps[category.id] ?: emptyList()
                    // This covers both an empty list and a missing map entry for this id.
                    if (apps.isEmpty()) {
                        // 空分类提示
                        item(key = "empty_${category.id}") {
                            EmptyCategoryContent()
                        }
                    } else {
                        items(
                            count = apps.size,
                            // An app may be listed under several categories, so its key names the category too.
                            key = { index -> "app_${category.id}_${apps[index].id}" }
                        ) { index ->
                            val app = apps[index]
                            AppItem(
                                app = app,
                                onClick = { onAppClick(app) }
                            )
                        }
                    }
                    
                    // 分类分隔线
                    item(key = "divider_${category.id}") {
                        // A divider follows every category, including the last one and the empty
                        // ones.
                        CategoryDivider()
                    }
                }
            }
        }
    }
}

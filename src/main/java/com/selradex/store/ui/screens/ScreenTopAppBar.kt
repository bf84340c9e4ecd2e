package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.selradex.store.R

/**
 * 页面顶部栏：标题，可选的返回按钮与右侧操作
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenTopAppBar(
    title: String,
    showBack: Boolean,
    onBack: (() -> Unit)?,
    actions: @Composable RowScope.() -> Unit
) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (showBack && onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(painterResource(R.drawable.ic_nav_back), contentDescription = "返回")
                }
            }
        },
        actions = actions
    )
}

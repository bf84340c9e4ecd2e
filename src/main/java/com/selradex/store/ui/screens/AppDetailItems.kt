package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selradex.store.model.AppInfo

/** 应用头部：图标、名称、开发者、评分与下载量 */
@Composable
fun AppHeaderItem(app: AppInfo) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = app.iconUrl,
            contentDescription = app.name,
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp))
        )
        Column {
            Text(app.title, style = MaterialTheme.typography.headlineSmall)
            if (app.developer.isNotEmpty()) Text(app.developer, style = MaterialTheme.typography.bodyMedium)
            Text("★ ${app.rating} · ${app.downloadCount} 次下载", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** 应用截图，横向滚动 */
@Composable
fun ScreenshotsItem(app: AppInfo) {
    DetailSection("应用截图") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(app.screenshots.size) { index ->
                AsyncImage(
                    model = app.screenshots[index],
                    contentDescription = "截图 ${index + 1}",
                    modifier = Modifier.width(160.dp).height(90.dp).clip(RoundedCornerShape(8.dp))
                )
            }
        }
    }
}

/** 应用描述 */
@Composable
fun DescriptionItem(app: AppInfo) {
    DetailSection("应用介绍") {
        Text(app.description.ifEmpty { "暂无介绍" }, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 功能说明 */
@Composable
fun FeaturesItem(app: AppInfo) {
    DetailSection("功能特性") { app.features.forEach { BulletText(it) } }
}

/** 操作说明 */
@Composable
fun ControlsItem(controls: List<String>) {
    DetailSection("操作说明") { controls.forEach { BulletText(it) } }
}

/** 所需权限 */
@Composable
fun PermissionsItem(app: AppInfo) {
    DetailSection("所需权限") { app.permissions.forEach { BulletText(it) } }
}

/** 应用信息：版本、大小、更新时间、包名、最低系统版本 */
@Composable
fun FooterItem(app: AppInfo) {
    DetailSection("应用信息") {
        listOf(
            "版本" to app.versionName,
            "大小" to app.fileSize,
            "更新时间" to app.updateTime,
            "包名" to app.packageName,
            "最低安卓版本" to app.minAndroidVersion
        ).filter { it.second.isNotEmpty() }.forEach { (label, value) ->
            Text("$label：$value", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
private fun BulletText(text: String) {
    Text("• $text", style = MaterialTheme.typography.bodyMedium)
}

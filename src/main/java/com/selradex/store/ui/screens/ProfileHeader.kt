/*
 * Renders a centred header with the app's own launcher icon, a bold title and a dimmed version
 * line. The icon comes from the package manager and the version from the repository. Only the
 * version line depends on outside data. The ColumnScope receiver means callers must place it
 * inside a column, such as card content.
 */
package com.selradex.store.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selradex.store.network.StoreRepository

// Card content showing the app icon, the app name and the installed version.
@Composable
fun ColumnScope.ProfileHeader(repository: StoreRepository) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val context = LocalContext.current
        // remember keeps the Drawable across recompositions, so the package manager lookup runs
        // once while this header stays in composition; AsyncImage then receives that Drawable
        // directly as its model.
        val icon = remember { context.packageManager.getApplicationIcon(context.packageName) }
        AsyncImage(model = icon, contentDescription = "应用图标", modifier
        = Modifier.size(64.dp))
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = "镜宝", style
        = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        // The version name is not remembered, so it is read from the repository on every
        // recomposition; alpha 0.7 dims this line relative to the title.
        Text(text = "版本 ${repository.getCurrentVersionName()}", style
        = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f))
    }
}

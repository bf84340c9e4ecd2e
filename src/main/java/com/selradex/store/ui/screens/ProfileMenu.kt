/*
 * Builds a four-entry menu whose clicks either start an update check in the view model or raise
 * one of three dialog flags owned by the caller. The flags are only ever set to true here. Showing
 * each dialog, and setting its flag back to false on dismissal, is left to whoever holds the
 * MutableState. That caller must therefore read the same states to render the dialogs, or the
 * entries will have no visible effect.
 */
package com.selradex.store.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selradex.store.viewmodel.UpdateViewModel

// Card content with the profile menu entries; each entry triggers an update check or opens a dialog.
@Composable
fun ColumnScope.ProfileMenu(
    updateViewModel: UpdateViewModel,
    showWechatDialog: MutableState<Boolean>,
    showFeedbackDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
) {
    // Dividers sit only between entries, so the last entry has no divider under it.
    Column {
        // This entry changes no dialog state; whatever it shows comes from the view model's
        // reaction to checkForUpdate(false).
        ListItem(headlineContent = { Text("检查更新") }, modifier
        = Modifier.clickable { updateViewModel.checkForUpdate(false) }, leadingContent = { Icon(Icons.Default.Refresh, contentDescription = null) }, trailingContent = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null) })
        HorizontalDivider()
        // Writing true to the shared state makes every composable reading it recompose, so the
        // caller's dialog appears on the next frame.
        ListItem(headlineContent = { Text("关注微信") }, modifier
        = Modifier.clickable { showWechatDialog.value = true }, leadingContent = { Icon(Icons.Default.Share, contentDescription = null) }, trailingContent = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null) })
        HorizontalDivider()
        // This is the only entry with supporting text, so it renders as a taller two-line
        // ListItem.
        ListItem(headlineContent = { Text("意见反馈") }, modifier
        = Modifier.clickable { showFeedbackDialog.value = true }, supportingContent = { Text("欢迎提出宝贵意见") }, leadingContent = { Icon(Icons.Default.Email, contentDescription = null) }, trailingContent = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null) })
        HorizontalDivider()
        // Clicking again while the flag is already true writes the same value, so no extra
        // recomposition or second dialog results.
        ListItem(headlineContent = { Text("关于") }, modifier
        = Modifier.clickable { showAboutDialog.value = true }, leadingContent = { Icon(Icons.Default.Info, contentDescription = null) }, trailingContent = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null) })
    }
}

/*
 * Shows two text buttons side by side in a row aligned to the start and top. Each click only sets
 * its caller-owned MutableState flag to true, and nothing here sets a flag back to false.
 */
package com.selradex.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
private fun MainScreenFeedbackButtons(
    showWxQrDialog: MutableState<Boolean>,
    showCrashReportDialog: MutableState<Boolean>,
) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { showWxQrDialog.value = true }) {
                        Text("点击这里联系作者反馈问题")
                    }
                    // This button raises the crash-report dialog flag, which is separate from the
                    // first button's flag.
                    TextButton(onClick = { showCrashReportDialog.value = true }) {
                        Text("点击这里一键发送上次闪退日志给作者")
                    }
                }
}

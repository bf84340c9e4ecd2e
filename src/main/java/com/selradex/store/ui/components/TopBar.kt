/*
 * Draws a Material 3 top app bar whose title area shows a bold device name above a smaller status
 * line. An add button at the end calls the caller-supplied onAddClick. Both strings are shown as
 * given, and the modifier argument is applied to the app bar itself, not to the inner row.
 */
package com.selradex.store.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 顶部栏
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    deviceName: String,
    status: String,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    TopAppBar(
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the text column all the width left after the button, so a long
                // device name shrinks the column rather than pushing the button out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = deviceName,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = status,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                IconButton(onClick = onAddClick) {
                    // A null content description leaves the button without a spoken label.
                    Icon(Icons.Default.Add, null)
                }
            }
        },
        modifier = modifier
    )
}

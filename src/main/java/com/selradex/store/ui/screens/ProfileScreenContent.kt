/*
 * Draws the profile screen as a padded column of two cards. The first card reads the current user,
 * store name, store code, user id and ref parameter from StoreRepository flows through
 * collectAsState, so every new emitted value recomposes it with logged-in or logged-out text. The
 * second card is a fixed menu of four clickable rows. The version row calls
 * UpdateViewModel.checkForUpdate itself, while the feedback, customer service and about rows only
 * forward the tap to the caller's lambdas, leaving dialogs and navigation to the caller.
 */
package com.selradex.store.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selradex.store.network.StoreRepository
import com.selradex.store.viewmodel.UpdateViewModel

/**
 * 个人页主要内容区域：用户信息卡片 + 功能菜单列表
 */
@Composable
internal fun ProfileScreenContent(
    innerPadding: PaddingValues,
    repository: StoreRepository,
    updateViewModel: UpdateViewModel,
    onWechatClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onAboutClick: () -> Unit,
) {
            // The scaffold's innerPadding is applied first and the extra 16 dp inside it, so
            // content clears the bars and still keeps its own margin.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 用户信息卡片
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    // collectAsState without an initial value needs a StateFlow, whose current
                    // value is used on first composition; every branch below reads this one user
                    // snapshot.
                    val user by repository.currentUser.collectAsState()
                    
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 头像占位
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary),
                            contentAlignment = Alignment.Center
                        ) {
                            // A logged-in user gets a person glyph and anyone else, including a
                            // null user, a lock; every branch in this card uses the same
                            // isLoggedIn == true test, so a user with isLoggedIn false looks
                            // exactly like no user.
                            Text(
                                text = if (user != null && user?.isLoggedIn == true) "👤" else "🔒",
                                style = MaterialTheme.typography.headlineLarge
                            )
                        }
                        
                        Spacer(Modifier.height(16.dp))
                        
                        // 显示用户状态和店铺信息
                        val storeName by repository.storeName.collectAsState()
                        val storeCode by repository.storeCode.collectAsState()
                        val userId by repository.myUserId.collectAsState()
                        
                        // When logged in, the headline joins name and code: storeName Main and
                        // storeCode 001 give "Main (001)", with no check for empty values.
                        Text(
                            text = if (user?.isLoggedIn == true) "$storeName ($storeCode)" else "未选择店铺",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        
                        Spacer(Modifier.height(8.dp))
                        
                        // 显示用户ID或ref参数
                        if (user?.isLoggedIn == true) {
                            Text(
                                text = "ID: $userId",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium
                            )
                        } else {
                            // refParam is collected only while this logged-out branch is in the
                            // composition, so its collection starts and stops as the login state
                            // flips.
                            val refParam by repository.refParam.collectAsState()
                            // A null or empty ref asks the user to log in through a store QR code;
                            // otherwise the raw value is shown after ref=.
                            Text(
                                text = if (refParam.isNullOrEmpty()) "请从店铺二维码登录" else "ref=$refParam",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        
                        Spacer(Modifier.height(8.dp))
                        
                        // 显示用户备注
                        if (user?.isLoggedIn == true && !user?.remark.isNullOrEmpty()) {
                            // The remark appears only for a logged-in user with a non-empty
                            // remark, so when it is hidden the 8 dp spacer above is the last child
                            // of the card.
                            Text(
                                text = "备注: ${user?.remark}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.secondary
                            )
                        }
                    }
                }
                
                // Together with the column's 8 dp spacedBy gaps on each side of it, this spacer
                // leaves 24 dp between the two cards.
                Spacer(Modifier.height(8.dp))
                
                // 功能菜单
                Card(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ListItem(
                        headlineContent = { Text("检查版本") },
                        leadingContent = { Text("📱") },
                        trailingContent = { Text("🔄") },
                        modifier = Modifier.clickable {
                            // This is the only row that acts on its own; the check runs in the
                            // view model and nothing here reads its result.
                            updateViewModel.checkForUpdate()
                        }
                    )
                    HorizontalDivider()

                    ListItem(
                        headlineContent = { Text("意见反馈") },
                        leadingContent = { Text("📝") },
                        trailingContent = { Text(">") },
                        modifier = Modifier.clickable {
                            // This row and the two below do nothing themselves but call the
                            // caller's lambdas; dividers sit only between rows, never after the
                            // last one.
                            onFeedbackClick()
                        }
                    )
                    HorizontalDivider()

                    ListItem(
                        headlineContent = { Text("联系客服") },
                        leadingContent = { Text("💬") },
                        trailingContent = { Text(">") },
                        modifier = Modifier.clickable {
                            onWechatClick()
                        }
                    )
                    HorizontalDivider()

                    ListItem(
                        headlineContent = { Text("关于我们") },
                        leadingContent = { Text("ℹ️") },
                        trailingContent = { Text(">") },
                        modifier = Modifier.clickable {
                            onAboutClick()
                        }
                    )
                }
            }
}

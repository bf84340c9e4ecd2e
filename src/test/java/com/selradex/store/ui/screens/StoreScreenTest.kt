/*
 * Robolectric tests that launch MainActivity against the stub store and check what the store tabs
 * list, the error banner when the server is down, and opening an app's detail page and coming
 * back. The tall screen qualifier keeps the listed items on screen for assertIsDisplayed.
 */
package com.selradex.store.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.selradex.store.MainActivity
import com.selradex.store.startStubStore
import com.selradex.store.stubs.StubServer
import com.selradex.store.waitForText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StoreScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun store() = startStubStore()

    @Test fun tabsListTheirCategoriesAndApps() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("手电筒")
            // The first tab lists these categories and apps; 暂无应用 appears for a category with no
            // apps.
            for (text in listOf("娱乐", "音乐播放器", "计算器", "教育", "暂无应用")) rule.onNodeWithText(text).assertIsDisplayed()
            rule.onNodeWithText("消消乐").assertDoesNotExist()
            rule.onNodeWithText("推荐").performClick()
            rule.waitForText("消消乐")
            // 消消乐 is listed under both game categories.
            rule.onAllNodesWithText("消消乐").assertCountEquals(2)
            for (text in listOf("休闲游戏", "动作游戏", "跑酷")) rule.onNodeWithText(text).assertIsDisplayed()
            // Switching to 推荐 replaces the first tab's list, so its apps are gone.
            rule.onNodeWithText("手电筒").assertDoesNotExist()
        }
    }

    @Test fun stoppedServerShowsErrorBanner() {
        // Stopping before launch makes the first load fail.
        StubServer.stop()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("加载失败", substring = true)
            // The banner takes the list's place, so no empty-category text shows.
            rule.onNodeWithText("暂无应用").assertDoesNotExist()
        }
    }

    @Test fun appOpensDetailWithFullRecordAndBackReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("手电筒")
            rule.onNodeWithText("手电筒").performClick()
            // The list entry has no screenshots, so the page loads the full record.
            rule.waitForText("应用截图")
            // Entries that only the full record carries: features, permissions, package name and
            // update date.
            for (text in listOf("• 一键开关", "• android.permission.CAMERA", "包名：com.example.flashlight", "更新时间：2024-05-01")) {
                rule.onNodeWithText(text).assertExists()
            }
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("计算器")
        }
    }
}

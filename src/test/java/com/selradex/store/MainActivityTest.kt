package com.selradex.store

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.utils.CrashReporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun store() {
        startStubStore()
        forgetFileProviderRoots()
    }

    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction())

    @Test fun bottomBarSwitchesBetweenScreens() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("推荐").assertIsDisplayed()
            tab("工具").performClick()
            rule.onNodeWithText("启动 Shizuku").assertIsDisplayed()
            tab("我的").performClick()
            rule.onNodeWithText("检查版本").assertIsDisplayed()
            tab("首页").performClick()
            rule.onNodeWithText("推荐").assertIsDisplayed()
        }
    }

    @Test fun crashIsSavedAndOfferedAtNextStart() {
        // The start installs CrashReporter; a crash on any thread then leaves a report.
        forgetCrashReporterInstall()
        ActivityScenario.launch(MainActivity::class.java).close()
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val report = File(app.filesDir, "crash").listFiles()!!.single()
        assertTrue(report.name.matches(Regex("crash-\\d{8}-\\d{6}\\.txt")))
        val text = report.readText()
        assertTrue(text.startsWith("===== Selradex Crash Report =====\n"))
        assertTrue(text.contains("Version: 1.0.0 (Code: 1)") && text.contains("java.lang.IllegalStateException: boom"))
        assertTrue(CrashReporter.hasPendingReports(app))

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("检测到崩溃日志")
            rule.onNodeWithText("关闭").performClick()
            rule.onNodeWithText("联系我们").assertIsDisplayed()
            assertTrue(CrashReporter.hasPendingReports(app))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("检测到崩溃日志")
            rule.onNodeWithText("发送").performClick()
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content://com.selradex.store.fileprovider/crash/${report.name}", uri.toString())
            assertFalse(CrashReporter.hasPendingReports(app))
        }
    }
}

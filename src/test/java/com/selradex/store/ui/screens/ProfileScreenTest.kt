/*
 * Robolectric tests that launch MainActivity against the stub store, open the profile tab and
 * exercise feedback, crash-report attachment, saving the contact QR code and the about page.
 * Feedback is checked on the server side through StubServer.reports, read as JSON objects. A
 * submitted report must carry app and device info and, when one is pending, the newest crash. Each
 * test opens the activity with use so the scenario is closed when the test ends.
 */
package com.selradex.store.ui.screens

import android.app.Application
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.MainActivity
import com.selradex.store.forgetCrashReporterInstall
import com.selradex.store.startStubStore
import com.selradex.store.stubs.StubServer
import com.selradex.store.utils.CrashReporter
import com.selradex.store.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough for the whole menu; a width qualifier too would keep Robolectric from idling while a dialog holds a text field.
@Config(qualifiers = "h891dp")
class ProfileScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun store() = startStubStore()

    private fun openProfile(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // Matching text and a click action picks the tab itself rather than any other node showing
        // the same text.
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
    }

    private fun sendFeedback(text: String) {
        rule.onNodeWithText("意见反馈").performClick()
        // Empty text skips typing, so the dialog submits with an empty field.
        if (text.isNotEmpty()) rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("提交").performClick()
    }

    @Test fun feedbackReachesReportServerWithDeviceInfo() {
        openProfile().use {
            rule.onNodeWithText("未选择店铺").assertIsDisplayed()
            rule.onNodeWithText("请从店铺二维码登录").assertIsDisplayed()
            sendFeedback("连接后没有响应")
            rule.waitForText("✅ 反馈已提交！已附上 1/1 个日志")
            // single() fails unless exactly one report reached the server.
            val report = StubServer.reports.single()
            assertEquals("user_feedback", report.getString("reportType"))
            assertEquals("连接后没有响应", report.getString("feedbackMessage"))
            assertEquals("1.0.0", report.getJSONObject("appInfo").getString("versionName"))
            assertEquals(35, report.getJSONObject("deviceInfo").getInt("sdkInt"))
        }
    }

    @Test fun feedbackCarriesNewestCrashReportAndClearsPending() {
        forgetCrashReporterInstall()
        openProfile().use {
            val crashDir = File(app.filesDir, "crash").apply { mkdirs() }
            // An older crash file with modification time 0; the report must carry the newer crash
            // thrown below, not this one.
            File(crashDir, "crash-20240101-000000.txt").apply { writeText("old"); setLastModified(0) }
            // The exception goes uncaught on its own thread; join waits for that thread to end, so
            // the crash is recorded before the next assertion.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
            assertTrue(CrashReporter.hasPendingReports(app))
            sendFeedback("又闪退了")
            rule.waitForText("✅ 反馈已提交！已附上 1/1 个日志")
            val report = StubServer.reports.single()
            assertEquals("又闪退了", report.getString("feedbackMessage"))
            val crash = report.getJSONObject("crashInfo")
            assertEquals("java.lang.IllegalStateException", crash.getString("exceptionType"))
            assertEquals("boom", crash.getString("exceptionMessage"))
            // Submitting the feedback clears the pending crash reports.
            assertFalse(CrashReporter.hasPendingReports(app))
        }
    }

    @Test fun emptyFeedbackAsksForText() {
        openProfile().use {
            sendFeedback("")
            rule.waitForText("请描述您遇到的问题")
            // Empty feedback never reaches the server.
            assertTrue(StubServer.reports.isEmpty())
        }
    }

    @Test fun contactQrIsSavedToPictures() {
        openProfile().use {
            rule.onNodeWithText("联系客服").performClick()
            rule.onNodeWithContentDescription("微信开发者群二维码").assertIsDisplayed()
            rule.onNodeWithText("保存图片").performClick()
            rule.waitForText("二维码已保存到相册")
            app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
                // Exactly one image row exists, so the save wrote one picture.
                assertEquals(1, it.count)
            }
        }
    }

    @Test fun aboutShowsVersionName() {
        openProfile().use {
            rule.onNodeWithText("关于我们").performClick()
            rule.onNodeWithText("版本 1.0.0").assertIsDisplayed()
        }
    }
}

/*
 * Robolectric tests of the self-update flow: the startup version check against the stub store,
 * download of the update APK, hand-off to the system installer or the unknown-sources settings,
 * cancel, forced update and the manual check on the profile tab. Started activities are caught
 * through Robolectric's shadow application by nextStarted, and the downloaded file is compared
 * with the stub's copy.
 */
package com.selradex.store.viewmodel

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.selradex.store.MainActivity
import com.selradex.store.forgetFileProviderRoots
import com.selradex.store.startStubStore
import com.selradex.store.stubs.StubServer
import com.selradex.store.waitForText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun roots() = forgetFileProviderRoots()

    private fun nextStarted(): Intent? {
        // Each poll runs waitForIdle so pending work can start the activity; peek leaves it queued
        // and the next line takes it, and waitUntil throws after 15 s instead of returning.
        rule.waitUntil(15_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun newerVersionAtStartDownloadsAndHandsApkToInstaller() {
        startStubStore(newerVersion = true)
        // With install permission granted the update goes straight to the installer, unlike
        // withoutInstallPermissionAsksForIt.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("发现新版本 1.1.0")
            rule.onNodeWithText("• 修复下载进度显示").assertExists()
            rule.onNodeWithText("立即更新").performClick()
            val install = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK is shared through the app's FileProvider as a content Uri to the cache copy.
            assertEquals("content://com.selradex.store.fileprovider/cache/selradex-store-update.apk", install.data.toString())
            assertArrayEquals(File("stubs/data/files/update.apk").readBytes(), File(app.cacheDir, "selradex-store-update.apk").readBytes())
        }
    }

    @Test fun cancelStopsTheDownloadAndStartsNoInstaller() {
        startStubStore(newerVersion = true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Keeps the download from finishing; the test waits for 50% before cancelling and releases
        // the server afterwards.
        StubServer.holdDownloads = true
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("立即更新").performClick()
            rule.waitForText("50%", substring = true)
            rule.onNodeWithText("取消").performClick()
            StubServer.holdDownloads = false
            // About two seconds of idling gives a download that still completed a chance to start
            // the installer before the checks below.
            repeat(20) { Thread.sleep(100); rule.waitForIdle() }
            rule.onNodeWithText("正在下载更新").assertDoesNotExist()
            assertNull(shadowOf(app).nextStartedActivity)
            rule.onNode(hasText("我的") and hasClickAction()).performClick()
            // A cancelled download must not be reported on the profile tab as a failed update
            // check.
            rule.onNodeWithText("检查更新失败", substring = true).assertDoesNotExist()
        }
    }

    @Test fun withoutInstallPermissionAsksForIt() {
        startStubStore(newerVersion = true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("立即更新")
            rule.onNodeWithText("立即更新").performClick()
            val settings = nextStarted()!!
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.selradex.store", settings.data.toString())
            rule.onNode(hasText("我的") and hasClickAction()).performClick()
            rule.waitForText("检查更新失败: 需要安装权限")
        }
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        startStubStore(newerVersion = true)
        // Flips forceUpdate in the stub's version data; replace only matches the exact text with
        // one space after the colon, otherwise nothing changes and the test checks a normal
        // update.
        StubServer.setData("app_version", File("stubs/data/app_version.json").readText().replace("\"forceUpdate\": false", "\"forceUpdate\": true"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("立即更新")
            rule.onNodeWithText("稍后").assertDoesNotExist()
            // pressBackUnconditionally does not throw if back would close the app, so the next
            // line checks that the dialog stayed.
            Espresso.pressBackUnconditionally()
            rule.onNodeWithText("立即更新").assertExists()
        }
    }

    @Test fun checkVersionSaysLatestOrFailure() {
        startStubStore()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNode(hasText("我的") and hasClickAction()).performClick()
            rule.onNodeWithText("检查版本").performClick()
            rule.waitForText("✅ 当前已是最新版本")
            // No update dialog appears when the stub reports no newer version.
            rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
            StubServer.stop()
            rule.onNodeWithText("检查版本").performClick()
            rule.waitForText("检查更新失败", substring = true, timeoutMs = 20_000)
        }
    }
}

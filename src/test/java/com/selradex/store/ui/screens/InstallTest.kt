/*
 * Robolectric Compose tests that drive the store app-detail screen and the custom-APK screen
 * through a full install onto the fake glasses. glasses() attaches the fake device through the
 * shadowed USB connection, opens ADB endpoints with UsbAdbManager and finishes the handshake
 * before any screen sees the client. Each screen reads its client from a lambda inside setContent,
 * so a test can start disconnected and connect later by changing a mutableStateOf. After the
 * screens act, the tests check the daemon's pushed files, shell commands and install list.
 */
package com.selradex.store.ui.screens

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.adb.AdbClient
import com.selradex.store.adb.AdbKeys
import com.selradex.store.adb.UsbAdbManager
import com.selradex.store.network.StoreRepository
import com.selradex.store.performAdbHandshake
import com.selradex.store.stubs.FakeGlasses
import com.selradex.store.stubs.ShadowFakeUsbConnection
import com.selradex.store.stubs.StubServer
import com.selradex.store.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFakeUsbConnection::class])
class InstallTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    // the screens are hosted in a bare ComponentActivity, which the app's manifest lacks
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }
    /**
     * order = 1 makes this rule start after host, so the ComponentActivity is registered before
     * the compose rule launches it.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val daemon = FakeGlasses.daemon
    /**
     * The device path both screens push to; the tests look it up in daemon.files and expect it
     * alone in daemon.installed.
     */
    private val remoteApk = "/data/local/tmp/side.apk"

    @Before fun setUp() {
        StubServer.start()
        StubServer.reset()
    }

    /** Plugs in the glasses and connects as the app does. */
    private fun glasses(): AdbClient {
        // !! fails the test at once if openAdb returns null for the attached fake device.
        val eps = UsbAdbManager(ctx).openAdb(FakeGlasses.attach(ctx))!!
        return AdbClient(eps.connection, eps.inEndpoint, eps.outEndpoint).also {
            // runBlocking finishes the handshake before the client is returned, so a screen never
            // receives a half-connected client.
            runBlocking { it.performAdbHandshake(AdbKeys.getOrCreateRsaKeyPair(ctx)) }
        }
    }

    /**
     * Waits up to 30 s for the text, then returns the matching node with the same substring flag;
     * onNodeWithText throws later if more than one node matches.
     */
    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitForText(text, substring, timeoutMs = 30_000)
        return compose.onNodeWithText(text, substring = substring)
    }

    private fun storeAppScreen(client: () -> AdbClient?) {
        // Fetches application 101 from the stub server; getOrThrow turns a failed fetch into a
        // test error before anything is composed.
        val app = runBlocking { StoreRepository(ctx).getApplicationDetailFromNewApi("101") }.getOrThrow()
        // client() is read during composition, so assigning a new client to the caller's state
        // recomposes the screen with it.
        compose.setContent { AppDetailScreen(app = app, adbClient = client(), onBack = {}) }
    }

    private fun customApkScreen(bytes: ByteArray, client: () -> AdbClient?) {
        // The screen gets a file Uri to this cache copy; any bytes work, including data that is
        // not an APK.
        val file = File(ctx.cacheDir, "picked.apk").apply { writeBytes(bytes) }
        compose.setContent { CustomApkScreen(uri = Uri.fromFile(file), adbClient = client(), onBackClick = {}) }
    }

    @Test fun storeAppDownloadsPushesAndInstalls() {
        var client by mutableStateOf<AdbClient?>(null)
        storeAppScreen { client }
        // With no client the install button shows 设备未连接 and is disabled.
        compose.onNodeWithText("设备未连接").assertIsNotEnabled()

        client = glasses()
        waitFor("立即安装").performClick()
        waitFor("安装完成").assertIsNotEnabled()
        waitFor("安装成功", substring = true)
        assertArrayEquals(File("stubs/data/files/flashlight.apk").readBytes(), daemon.files[remoteApk])
        assertEquals(listOf(remoteApk), daemon.installed)
        // the downloaded copy is dropped after a good install
        assertEquals(false, File(ctx.cacheDir, "com.example.flashlight.apk").exists())
    }

    @Test fun storeInstallFailureIsRetriedThenExplained() {
        val client = glasses()
        daemon.installFailure = "INSTALL_FAILED_INSUFFICIENT_STORAGE"
        storeAppScreen { client }
        compose.onNodeWithText("立即安装").performClick()

        waitFor("设备存储空间不足", substring = true)
        // Five pm install commands were sent before the storage error was shown, so a failing
        // install is retried rather than reported at once.
        assertEquals(5, daemon.commands.count { "pm install" in it })
        assertEquals(emptyList<String>(), daemon.installed)
        // may be tried again
        compose.onNodeWithText("立即安装").assertIsEnabled()
    }

    @Test fun customApkShowsParsedInfoAndInstalls() {
        val bytes = File("stubs/data/files/custom.apk").readBytes()
        var client by mutableStateOf<AdbClient?>(null)
        customApkScreen(bytes) { client }
        waitFor("包名: com.example.custom")
        compose.onNodeWithText("版本: 2.3 (23)").assertExists()
        // The size line shows the raw byte count of the written file.
        compose.onNodeWithText("大小: ${bytes.size} B").assertExists()
        compose.onNodeWithText("设备未连接").performClick()
        compose.onAllNodes(hasText("设备未连接")).assertCountEquals(2) // label and error

        client = glasses()
        waitFor("开始安装").performClick()
        waitFor("已安装").assertIsNotEnabled()
        compose.onNodeWithText("安装成功").assertExists()
        assertArrayEquals(bytes, daemon.files[remoteApk])
        assertEquals(listOf(remoteApk), daemon.installed)
    }

    @Test fun nonApkShowsUnknownAndReportsDaemonFailure() {
        val client = glasses()
        customApkScreen("not an apk".toByteArray()) { client }
        waitFor("包名: 未知")

        compose.onNodeWithText("开始安装").performClick()
        // The daemon's install rejects data that does not start with PK, and the screen reports
        // that as a damaged or invalid APK; the button stays enabled for another try.
        waitFor("APK 文件损坏或格式无效", substring = true)
        compose.onNodeWithText("开始安装").assertIsEnabled()
        assertEquals(emptyList<String>(), daemon.installed)
    }
}

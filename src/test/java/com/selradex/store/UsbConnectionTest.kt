package com.selradex.store

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.adb.UsbAdbManager
import com.selradex.store.stubs.FakeGlasses
import com.selradex.store.stubs.ShadowFakeUsbConnection
import com.selradex.store.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFakeUsbConnection::class])
class UsbConnectionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // The glasses are plugged in (with permission) before MainActivity starts.
    @get:Rule(order = 0) val glasses = object : ExternalResource() {
        override fun before() { StubServer.start(); FakeGlasses.attach(ctx) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun glassesPresentAtStartAreConnected() {
        waitForText("ADB 已连接")
        rule.onNodeWithText("FakeGlasses").assertExists()
    }

    @Test fun detachThenAttachWithPermissionRefused() {
        waitForText("ADB 已连接")
        FakeGlasses.detach(ctx)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        waitForText("设备已断开")
        val dev = FakeGlasses.attach(ctx, hasPermission = false)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
        waitForText("请求 USB 权限中")
        // The user refuses the system prompt: UsbManager answers through the app's PendingIntent.
        ctx.sendBroadcast(Intent(UsbAdbManager.ACTION_USB_PERMISSION).setPackage(ctx.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        waitForText("USB 权限被拒绝")
    }

    @Test fun toolsStartsShizukuOnGlasses() {
        waitForText("ADB 已连接")
        rule.onNodeWithText("工具").performClick()
        rule.onNodeWithText("启动 Shizuku").performClick()
        rule.onNodeWithText("启动").performClick()
        waitForText("命令已发送")
        assertEquals(listOf("echo ping", "sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh"), FakeGlasses.daemon.commands)
    }
}

package com.selradex.store

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.adb.UsbAdbManager
import com.selradex.store.stubs.FakeAdbDaemon
import com.selradex.store.stubs.FakeGlasses
import com.selradex.store.stubs.ShadowFakeUsbConnection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFakeUsbConnection::class])
class UsbConnectionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule val rule = createEmptyComposeRule()

    /** The glasses are plugged in (with permission) and set up before MainActivity starts. */
    private fun start(glasses: FakeAdbDaemon.() -> Unit = {}): ActivityScenario<MainActivity> {
        startStubStore()
        FakeGlasses.attach(ctx)
        FakeGlasses.daemon.glasses()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun glassesPresentAtStartAreNamedByTheirBluetoothName() {
        start { props["net.bt.name"] = "My Glasses" }.use {
            rule.waitForText("已连接")
            rule.onNodeWithText("My Glasses").assertExists()
        }
    }

    @Test fun withoutBluetoothNameTheSerialDigitsNameTheGlasses() {
        start { props["ro.serialno"] = "ab12c345" }.use { rule.waitForText("Glasses_2345") }
        // no ADB serial either ("settings" prints "null"): the USB serial FG0012345678
        start().use { rule.waitForText("Glasses_5678") }
    }

    @Test fun glassesThatNeverAcceptTheKeyFailAndTheAppKeepsRunning() {
        start { confirmsNewKeys = false }.use {
            rule.waitForText("连接失败: USB read failed: -1")
            rule.onNodeWithText("未连接").assertExists()
            rule.onNodeWithText("工具").performClick()
            rule.onNodeWithText("启动 Shizuku").assertExists()
        }
    }

    @Test fun detachRefusedPermissionThenAttachWithPermission() {
        start().use {
            rule.waitForText("已连接")
            // Another USB device (a keyboard) is unplugged: the glasses stay connected.
            val keyboard = UsbDevice.Builder("/dev/bus/usb/001/003", 0x046d, 0xc31c, 3, 1, 1, "Keys", "Keyboard", "1.0",
                arrayOf(), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "" })
            ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard))
            rule.waitForIdle()
            rule.onNodeWithText("已连接").assertExists()
            ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, FakeGlasses.detach(ctx)))
            rule.waitForText("设备已断开")
            rule.onNodeWithText("未连接").assertExists()
            val dev = FakeGlasses.attach(ctx, hasPermission = false)
            ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
            rule.waitForText("请求 USB 权限中")
            // The user refuses the system prompt: UsbManager answers through the app's PendingIntent.
            ctx.sendBroadcast(Intent(UsbAdbManager.ACTION_USB_PERMISSION).setPackage(ctx.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            rule.waitForText("USB 权限被拒绝")
            // Plugged in again, permission held: the receiver connects and names them.
            FakeGlasses.attach(ctx)
            FakeGlasses.daemon.props["net.bt.name"] = "Hall Glasses"
            ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            rule.waitForText("Hall Glasses")
            rule.onNodeWithText("已连接").assertExists()
        }
    }

    @Test fun toolsStartsShizukuOnGlasses() {
        start().use {
            rule.waitForText("已连接")
            rule.onNodeWithText("工具").performClick()
            rule.onNodeWithText("启动 Shizuku").performClick()
            rule.onNodeWithText("启动").performClick()
            rule.waitForText("命令已发送")
            assertEquals(listOf("echo ping", "sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh"), FakeGlasses.daemon.commands.takeLast(2))
        }
    }
}

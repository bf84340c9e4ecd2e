package com.selradex.store.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.MainActivity
import com.selradex.store.startStubStore
import com.selradex.store.stubs.ShadowBluetoothHidDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowBluetoothHidDevice::class], qualifiers = "w411dp-h891dp")
class HidServiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var glasses: BluetoothDevice
    private lateinit var host: ShadowBluetoothHidDevice
    private lateinit var service: HidService

    // Bluetooth on, the glasses paired, and the service bindable (Robolectric binds but never runs
    // startService, so the START intent is handed to the service by deliverStart()).
    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        glasses = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(glasses))
        host = ShadowBluetoothHidDevice.install(app)
        service = Robolectric.buildService(HidService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, HidService::class.java), service.onBind(null))
    }

    private fun deliver(action: String) {
        val intent = shadowOf(app).allStartedServices.last { it.action == action }
        service.onStartCommand(intent, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun deliverStart() = deliver("com.selradex.store.HID_START")

    private fun openRemote(): ActivityScenario<MainActivity> {
        startStubStore()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("工具").performClick()
        compose.onNodeWithText("蓝牙遥控器").performClick()
        return scenario
    }

    private fun sent() = host.reports.map { "${it.id}:" + it.data.joinToString(",") }

    @Test fun remoteConnectsToGlassesAndSendsTextKeyTapAndScroll() {
        openRemote().use {
            compose.onNodeWithText(glasses.address).performClick()
            deliverStart()
            compose.onNodeWithText("状态：已连接", substring = true).assertExists()
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Hi!")
            compose.onNodeWithText("发送").performScrollTo().performClick()
            compose.onNodeWithText("↑").performScrollTo().performClick()
            compose.onNodeWithTag("touchpad").performScrollTo().performTouchInput { click() }
            compose.onNodeWithTag("scrollstrip").performTouchInput { swipeDown() }
            compose.waitForIdle()
        }
        val up = "1:0,0,0,0,0,0,0,0"
        assertEquals(
            listOf(
                "1:2,0,11,0,0,0,0,0", up, // H = Shift + h
                "1:0,0,12,0,0,0,0,0", up, // i
                "1:2,0,30,0,0,0,0,0", up, // ! = Shift + 1
                "1:0,0,82,0,0,0,0,0", up, // ↑
                "2:1,0,0,0,0", "2:0,0,0,0,0", // 单击
            ),
            sent().take(10)
        )
        // 向下拖滚动条：只有滚轮字节，且为正
        val wheel = sent().drop(10)
        assertTrue(wheel.toString(), wheel.isNotEmpty() && wheel.all { Regex("2:0,0,0,[1-9]\\d*,0").matches(it) })
        assertTrue(host.reports.all { it.device == glasses })
        // 鼠标字段截到一个有符号字节
        assertTrue(service.sendMouseMove(300, -300))
        assertEquals("2:0,127,-127,0,0", sent().last())
    }

    @Test fun remoteWithBluetoothOffSaysSo() {
        shadowOf(adapter).setEnabled(false)
        openRemote().use { compose.onNodeWithText("蓝牙未开启").assertExists() }
    }

    @Test fun unknownDeviceIsAnErrorAndNothingIsSent() {
        val vm = HidViewModel(app)
        vm.bind(app, "66:77:88:99:AA:BB")
        deliverStart()
        assertEquals(HidService.State.ERROR, vm.state.value)
        assertEquals("设备不存在", vm.errorMessage.value)
        assertFalse(host.registered)
        assertFalse(vm.sendKey(0x28))
        assertFalse(vm.sendText("a"))
        assertTrue(host.reports.isEmpty())
    }

    @Test fun stopDisconnectsUnregistersAndClosesTheProxy() {
        val vm = HidViewModel(app)
        vm.bind(app, glasses.address)
        deliverStart()
        assertEquals(HidService.State.CONNECTED, vm.state.value)
        vm.stopService(app)
        deliver("com.selradex.store.HID_STOP")

        assertEquals(HidService.State.IDLE, service.state)
        assertNull(host.connected)
        assertFalse(host.registered)
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HID_DEVICE))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(service.sendMouseClick())
    }
}

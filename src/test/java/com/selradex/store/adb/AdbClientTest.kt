package com.selradex.store.adb

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selradex.store.performAdbHandshake
import com.selradex.store.stubs.FakeGlasses
import com.selradex.store.stubs.ShadowFakeUsbConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFakeUsbConnection::class])
class AdbClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val daemon = FakeGlasses.daemon

    @Before fun attach() { FakeGlasses.attach(ctx) }

    /** Finds and opens the glasses as the app does, then runs the app's handshake. */
    private fun connect(): AdbClient {
        val usb = UsbAdbManager(ctx)
        val eps = usb.openAdb(usb.findAdbCapableDevice()!!)!!
        val client = AdbClient(eps.connection, eps.inEndpoint, eps.outEndpoint)
        assertTrue(runBlocking { client.performAdbHandshake(AdbKeys.getOrCreateRsaKeyPair(ctx)) })
        return client
    }

    @Test fun firstHandshakeOffersKeyThenSignatureSuffices() {
        assertNull(daemon.trustedKey)
        connect()
        assertEquals(AdbKeys.getOrCreateRsaKeyPair(ctx).public, daemon.trustedKey)
        // Key already authorised: the signed token alone must be accepted
        daemon.confirmsNewKeys = false
        connect()
    }

    @Test fun execAndPropertyQueries() {
        val c = connect()
        assertEquals("hello\n", c.exec("echo hello"))
        assertNull(c.getProperty("ro.unset"))
        daemon.props["persist.sys.serialno"] = "SN0042"
        assertEquals("SN0042", c.getAdbSerialOrNull())
        daemon.props["bluetooth.name"] = "Glasses BT"
        assertEquals("Glasses BT", c.getBluetoothNameOrNull())
        daemon.props.clear()
        daemon.settings["bluetooth_name"] = "From Settings"
        assertEquals("From Settings", c.getBluetoothNameOrNull())
        assertEquals("settings get global bluetooth_name", daemon.commands.last())
    }

    @Test fun pushFileUsesSyncInChunksElseExec() {
        val bytes = ByteArray(10_000) { (it % 251).toByte() }
        val c = connect()
        assertTrue(c.pushFile(bytes, "/sdcard/Download/x.bin"))
        assertArrayEquals(bytes, daemon.files["/sdcard/Download/x.bin"])
        assertTrue(daemon.commands.isEmpty())
        // Without sync: the bytes go through an exec stream, whose echoed marker says they landed.
        daemon.offersSync = false
        assertTrue(c.pushFile(bytes, "/sdcard/Download/y.bin"))
        assertArrayEquals(bytes, daemon.files["/sdcard/Download/y.bin"])
    }

    @Test fun pushApkAndInstallReportsSuccessAndMappedFailure() {
        val c = connect()
        val apk = "PK".toByteArray() + ByteArray(6000)
        assertTrue(c.pushApkAndInstall(apk, "/data/local/tmp/a.apk"))
        assertEquals(listOf("/data/local/tmp/a.apk"), daemon.installed)
        daemon.installFailure = "INSTALL_FAILED_INSUFFICIENT_STORAGE"
        val e = runCatching { c.pushApkAndInstall(apk, "/data/local/tmp/b.apk") }.exceptionOrNull()
        assertTrue(e?.message, e!!.message!!.contains("设备存储空间不足"))
    }

    @Test fun isHealthyUntilUnplugged() {
        val c = connect()
        assertTrue(c.isHealthy())
        FakeGlasses.detach(ctx)
        assertFalse(c.isHealthy())
    }
}

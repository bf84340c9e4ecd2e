// Stands in for the smart glasses plugged into the phone's USB port: a USB device with one ADB
// interface, held in Robolectric's UsbManager, whose bulk transfers reach FakeAdbDaemon.
package com.selradex.store.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf

object FakeGlasses {
    val daemon = FakeAdbDaemon()
    /** False once unplugged: bulk transfers then fail like on a gone device. */
    @Volatile var attached = false
        private set
    private var device: UsbDevice? = null

    fun attach(context: Context, hasPermission: Boolean = true): UsbDevice {
        FakeAndroidKeyStore.install()
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val `in` = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        // ADB interface: vendor class 255, subclass 66, protocol 1
        val intf = UsbInterface(0, 0, "ADB Interface", 0xff, 66, 1).apply { setEndpoints(arrayOf(out, `in`)) }
        val cfg = UsbConfiguration(1, "adb", 0, 0).apply { setInterfaces(arrayOf(intf)) }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Fake", "FakeGlasses", "1.0",
            arrayOf(cfg), "FG0012345678", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "FG0012345678" })
        daemon.reset()
        shadowOf(context.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(dev, hasPermission)
        device = dev
        attached = true
        return dev
    }

    /** Unplugs the glasses; returns the device that left (for the DETACHED broadcast's extra). */
    fun detach(context: Context): UsbDevice? {
        attached = false
        device?.let { shadowOf(context.getSystemService(UsbManager::class.java)!!).removeUsbDevice(it) }
        return device.also { device = null }
    }
}

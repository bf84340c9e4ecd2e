// Stands in for the USB link to the glasses: bulk OUT transfers go to FakeGlasses.daemon, bulk IN
// transfers read its queued replies (-1 when none are queued or the glasses are unplugged).
package com.selradex.store.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowFakeUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray?, offset: Int, len: Int, timeout: Int): Int {
        // The timeout is ignored: a real transfer waits up to timeout milliseconds, while this
        // returns at once.
        if (!FakeGlasses.attached || buf == null) return -1
        if (ep.direction == UsbConstants.USB_DIR_IN) return FakeGlasses.daemon.read(buf, offset, len)
        FakeGlasses.daemon.write(buf.copyOfRange(offset, offset + len))
        return len
    }

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray?, len: Int, timeout: Int) = bulkTransfer(ep, buf, 0, len, timeout)
}

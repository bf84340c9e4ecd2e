// Stands in for the Bluetooth HID host on the glasses' side of BluetoothHidDevice (the phone's HID profile
// service plus the glasses accepting the connection); Robolectric has no shadow for it. Registering succeeds
// once, connect() connects at once, and every report sent to the connected host is recorded.
package com.selradex.store.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BluetoothHidDevice::class)
class ShadowBluetoothHidDevice {

    class Report(val device: BluetoothDevice, val id: Int, val data: ByteArray)

    /** Reports the host received, in order. */
    val reports = mutableListOf<Report>()
    private var sdp: BluetoothHidDeviceAppSdpSettings? = null
    val registered get() = sdp != null
    var connected: BluetoothDevice? = null
        private set

    private var callback: BluetoothHidDevice.Callback? = null
    private var executor: Executor? = null

    /** Callbacks go through the executor the app registered with, like the real service. */
    private fun notify(call: (BluetoothHidDevice.Callback) -> Unit) {
        val cb = callback ?: return
        executor!!.execute { call(cb) }
    }

    @Implementation
    fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings?,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor?,
        callback: BluetoothHidDevice.Callback?,
    ): Boolean {
        if (this.sdp != null || sdp == null || executor == null || callback == null) return false
        this.sdp = sdp
        this.executor = executor
        this.callback = callback
        notify { it.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    fun unregisterApp(): Boolean {
        if (sdp == null) return false
        connected?.let { disconnect(it) }
        notify { it.onAppStatusChanged(null, false) }
        sdp = null
        callback = null
        return true
    }

    @Implementation
    fun connect(device: BluetoothDevice?): Boolean {
        if (sdp == null || device == null) return false
        connected = device
        notify { it.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED) }
        return true
    }

    @Implementation
    fun disconnect(device: BluetoothDevice?): Boolean {
        if (device == null || device != connected) return false
        connected = null
        notify { it.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED) }
        return true
    }

    @Implementation
    fun sendReport(device: BluetoothDevice?, id: Int, data: ByteArray?): Boolean {
        if (sdp == null || device == null || device != connected || data == null) return false
        reports += Report(device, id, data.copyOf())
        return true
    }

    companion object {
        /** Makes adapter.getProfileProxy(HID_DEVICE) deliver a BluetoothHidDevice backed by this shadow; returns it. */
        fun install(context: Context): ShadowBluetoothHidDevice {
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            val proxy = ReflectionHelpers.callConstructor(
                BluetoothHidDevice::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(BluetoothAdapter::class.java, adapter),
            )
            shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy)
            return Shadow.extract(proxy)
        }
    }
}

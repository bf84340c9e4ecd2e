/*
 * Keeps one ADB-over-USB connection in Compose state by reacting to USB attach, detach and
 * permission broadcasts. An attach picks an ADB-capable device. If requestPermission returns true,
 * it closes any earlier endpoints, opens new ones, wraps them in an AdbClient and starts the
 * handshake. Otherwise the permission callback runs that same open-and-handshake path for the
 * device named in its intent. The handshake runs in the given scope, with its USB calls on
 * Dispatchers.IO; on failure it closes the endpoints and clears the client. A detach of the
 * tracked device clears the endpoints, client, device and display name.
 */
package com.selradex.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.core.content.IntentCompat

import com.selradex.store.adb.AdbClient
import com.selradex.store.adb.AdbKeys
import com.selradex.store.adb.UsbAdbManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbAttachReceiver(
    private val usb: UsbAdbManager,
    private val scope: CoroutineScope,
    private val deviceState: MutableState<UsbDevice?>,
    private val statusText: MutableState<String>,
    private val currentEndpoints: MutableState<UsbAdbManager.AdbEndpoints?>,
    private val adbClient: MutableState<AdbClient?>,
    private val context: Context,
    private val deviceDisplayName: MutableState<String?>,
) : BroadcastReceiver() {
    /**
     * A null intent is ignored, and actions other than the three handled here fall through the
     * when with no effect.
     */
    override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                Log.i("MainActivity", "🔌 收到USB设备连接广播")
                statusText.value = "设备已连接"
                val dev = usb.findAdbCapableDevice()
                deviceState.value = dev
                if (dev != null) {
                    // On false, status stays at requesting; the connection is opened later in the
                    // permission branch, and only if that callback reports a grant.
                    if (usb.requestPermission(dev)) {
                        // Earlier endpoints are closed and the reference nulled before opening, so
                        // a failed openAdb leaves null rather than a closed endpoint set.
                        currentEndpoints.value?.let { usb.close(it) }
                        currentEndpoints.value = null
                        val eps = usb.openAdb(dev)
                        if (eps != null) {
                            currentEndpoints.value = eps
                            val client = AdbClient(eps.connection, eps.inEndpoint, eps.outEndpoint)
                            adbClient.value = client
                            statusText.value = "ADB 握手中..."
                            launchHandshake(dev, client)
                        } else {
                            statusText.value = "未找到 ADB 接口"
                        }
                    } else statusText.value = "请求 USB 权限中"
                } else statusText.value = "未发现 ADB 设备"
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                // Only the ADB device's own detach drops the connection; another USB device leaving
                // changes nothing.
                if (IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) != deviceState.value) return
                statusText.value = "设备已拔出"
                // Exceptions from close are swallowed so the state below is still reset.
                try { currentEndpoints.value?.let { usb.close(it) } } catch (_: Exception) {}
                currentEndpoints.value = null
                adbClient.value = null
                deviceState.value = null
                deviceDisplayName.value = null
            }
            UsbAdbManager.ACTION_USB_PERMISSION -> {
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // The typed getParcelableExtra overload exists only from API 33, so older releases
                // use the deprecated untyped call.
                val requestedDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                }
                Log.d("MainActivity", "📝 收到USB权限回调: granted=$granted, device=${requestedDevice?.deviceName}")
                // A grant whose intent carries no device is handled as a denial.
                if (granted && requestedDevice != null) {
                    Log.i("MainActivity", "✅ USB权限已授予")
                    statusText.value = "USB 权限已授予"
                    currentEndpoints.value?.let { usb.close(it) }
                    currentEndpoints.value = null
                    val eps = usb.openAdb(requestedDevice)
                    if (eps != null) {
                        currentEndpoints.value = eps
                        val client = AdbClient(eps.connection, eps.inEndpoint, eps.outEndpoint)
                        adbClient.value = client
                        statusText.value = "ADB 握手中..."
                        launchHandshake(requestedDevice, client)
                    } else {
                        statusText.value = "未找到 ADB 接口"
                    }
                } else {
                    statusText.value = "USB 权限被拒绝"
                }
            }
        }
    }

    /**
     * Handles success and failure in one coroutine; both failure paths close the endpoints and
     * null the client but leave deviceState set, so a later detach still matches and clears it.
     */
    private fun launchHandshake(device: UsbDevice, client: AdbClient) {
        scope.launch {
            try {
                val kp = AdbKeys.getOrCreateRsaKeyPair(context)
                // Blocking handshake work runs on the IO dispatcher, and the result is checked
                // back on the scope's dispatcher.
                val ok = withContext(Dispatchers.IO) { client.performAdbHandshake(kp) }
                if (!ok) {
                    statusText.value = "ADB 握手失败"
                    currentEndpoints.value?.let { usb.close(it) }
                    currentEndpoints.value = null
                    adbClient.value = null
                    return@launch
                }
                val serial = withContext(Dispatchers.IO) { client.getAdbSerialOrNull() }
                val btName = withContext(Dispatchers.IO) { client.getBluetoothNameOrNull() }
                // Without a usable Bluetooth name, build one from the last four serial digits
                val displayName = if (btName.isNullOrBlank() || btName.equals("Android", ignoreCase = true)) {
                    // A serial of "AB12-3456" yields digits "123456", then "3456", giving
                    // "Glasses_3456"; a serial with no digits becomes null through ifEmpty. The
                    // code then tries the last four characters of the USB serial number, which are
                    // not filtered to digits. If that throws or is null, it uses "0000".
                    val digits = serial?.filter { it.isDigit() }?.takeLast(4)?.ifEmpty { null }
                        ?: try { device.serialNumber?.takeLast(4) } catch (_: Exception) { null }
                        ?: "0000"
                    "Glasses_${digits}"
                } else btName
                deviceDisplayName.value = displayName
                statusText.value = "已连接"
            } catch (e: Exception) {
                // Any exception, including one from key loading, ends here, and a null message is
                // replaced by fixed text.
                statusText.value = "连接失败: ${e.message ?: "USB 读取错误"}"
                currentEndpoints.value?.let { usb.close(it) }
                currentEndpoints.value = null
                adbClient.value = null
            }
        }
    }
}

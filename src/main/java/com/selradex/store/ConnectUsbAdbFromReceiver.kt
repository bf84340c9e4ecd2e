package com.selradex.store

import android.content.Context
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import com.selradex.store.adb.AdbClient
import com.selradex.store.adb.AdbKeys
import com.selradex.store.adb.UsbAdbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectUsbAdbFromReceiver(
    context: Context,
    dev: UsbDevice,
    client: AdbClient,
    deviceDisplayName: MutableState<String?>,
    statusText: MutableState<String>,
    currentEndpoints: MutableState<UsbAdbManager.AdbEndpoints?>,
    usb: UsbAdbManager,
    adbClient: MutableState<AdbClient?>
) {
    try {
        val keyPair = AdbKeys.getOrCreateRsaKeyPair(context)
        // USB I/O blocks, so the handshake runs on IO.
        val ok = withContext(Dispatchers.IO) { client.performAdbHandshake(keyPair) }
        if (!ok) {
            statusText.value = "ADB 握手失败"
            currentEndpoints.value?.let { usb.close(it) }
            currentEndpoints.value = null
            adbClient.value = null
            return
        }
        val serial = withContext(Dispatchers.IO) { client.getAdbSerialOrNull() }
        val bt = withContext(Dispatchers.IO) { client.getBluetoothNameOrNull() }
        // Without a usable Bluetooth name, build one from the last four digits of the ADB serial,
        // else from the USB serial number, else "0000".
        val name = bt?.takeIf { it.isNotBlank() && !it.equals("Android", ignoreCase = true) } ?: run {
            // Digits are kept, then the last four: "ab12c345" becomes "2345". A digit-free serial
            // counts as none, so the USB serial and "0000" are tried.
            val num = serial?.filter { it.isDigit() }?.takeLast(4)?.ifEmpty { null } ?: run {
                // The USB serial getter can throw when permission is missing. That case is treated
                // as absent.
                val u = try { dev.serialNumber } catch (e: Exception) { null }
                u?.takeLast(4)
            } ?: "0000"
            "Glasses_$num"
        }
        deviceDisplayName.value = name
        statusText.value = "已连接"
    } catch (e: Exception) {
        statusText.value = "连接失败: ${e.message ?: "USB 读取错误"}"
        // On any exception, the endpoints are closed and both the endpoints and the client are
        // cleared.
        currentEndpoints.value?.let { usb.close(it) }
        currentEndpoints.value = null
        adbClient.value = null
    }
}

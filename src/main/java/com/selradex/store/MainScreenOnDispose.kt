/*
 * Cleans up after a Compose DisposableEffect: when disposed, it closes the current USB ADB
 * endpoints, if there are any, and then unregisters the broadcast receiver.
 */
package com.selradex.store

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.selradex.store.adb.UsbAdbManager

class MainScreenOnDispose(private val context: Context,
private val receiver: BroadcastReceiver,
private val currentEndpoints: MutableState<UsbAdbManager.AdbEndpoints?>,
private val usb: UsbAdbManager) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from closing is swallowed, so the receiver below is still unregistered.
        currentEndpoints.value?.let { try { usb.close(it) } catch (e: Exception) {} }
        context.unregisterReceiver(receiver)
    }

}

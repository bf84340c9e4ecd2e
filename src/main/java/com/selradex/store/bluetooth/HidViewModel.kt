/*
 * Binds to HidService, mirrors its state into read-only StateFlows and forwards every send call to
 * it. bind or bindOnly triggers onServiceConnected, which copies the service's current values into
 * the flows and registers a state-change listener that keeps them updated. The nullable service
 * field is the shared state: it is set only while connected, and all proxy methods return false
 * while it is null. unbind, stopService and onCleared each remove the listener so the service
 * stops calling into this ViewModel.
 */
package com.selradex.store.bluetooth

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * HID 状态 ViewModel —— 绑定 HidService 并把其状态暴露为 StateFlow
 */
class HidViewModel(app: Application) : AndroidViewModel(app) {

    // ── Service 引用 ──
    private var service: HidService? = null

    // ── 状态 ──
    private val _state = MutableStateFlow(HidService.State.IDLE)
    /**
     * Reads IDLE until a service connection delivers the real state.
     */
    val state: StateFlow<HidService.State> = _state

    private val _connectedDevice = MutableStateFlow<BluetoothDevice?>(null)
    val connectedDevice: StateFlow<BluetoothDevice?> = _connectedDevice

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    // ── Service 连接 ──
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, b: IBinder) {
            // The binder is cast to HidService.LocalBinder. The service's current values are
            // copied first, so the flows are correct before any callback fires.
            service = (b as HidService.LocalBinder).getService().also { svc ->
                _state.value = svc.state
                _connectedDevice.value = svc.connectedDevice
                _errorMessage.value = svc.errorMessage
                // Each state change re-reads connectedDevice and errorMessage from the service, so
                // those two flows only change together with state.
                svc.setOnStateChange { newState ->
                    _state.value = newState
                    _connectedDevice.value = svc.connectedDevice
                    _errorMessage.value = svc.errorMessage
                }
            }
        }

        // Resets state and device but leaves errorMessage as it was.
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            _state.value = HidService.State.IDLE
            _connectedDevice.value = null
        }
    }

    /** 启动并绑定 HidService */
    fun bind(context: Context, deviceAddress: String) {
        val intent = Intent(context, HidService::class.java).apply {
            action = HidService.ACTION_START
            putExtra(HidService.EXTRA_ADDRESS, deviceAddress)
        }
        // Starting the service before binding means it keeps running after unbind.
        context.startService(intent)
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    /**
     * 纯 bind（不发 START Intent）—— 复用已启动的 Service。
     */
    fun bindOnly(context: Context) {
        val intent = Intent(context, HidService::class.java)
        // Flag 0 (no BIND_AUTO_CREATE) means this connects only to a service that is already
        // running and never creates one.
        context.bindService(intent, conn, 0)
    }

    /**
     * Unbind only — Service keeps running in background.
     */
    fun unbind(context: Context) {
        service?.setOnStateChange(null)
        // runCatching swallows the exception unbindService throws when conn is not bound. The
        // service field stays set here.
        runCatching { context.unbindService(conn) }
    }

    /**
     * Unbind and stop the Service entirely.
     */
    fun stopService(context: Context) {
        service?.setOnStateChange(null)
        service = null
        runCatching { context.unbindService(conn) }
        // The flows are reset here because a normal unbind does not trigger onServiceDisconnected.
        _state.value = HidService.State.IDLE
        _connectedDevice.value = null
        context.startService(
            Intent(context, HidService::class.java).setAction(HidService.ACTION_STOP)
        )
    }

    // ── 操作方法（代理给 Service） ──

    fun sendKey(key: Byte, modifier: Byte = 0): Boolean =
        service?.sendKey(key, modifier) ?: false

    /**
     * Like every proxy below, this returns false when no service is connected.
     */
    fun sendKeySequence(key1: Byte, key2: Byte): Boolean =
        service?.sendKeySequence(key1, key2) ?: false

    /**
     * With the defaults, the key is held for 700 ms with no modifier.
     */
    fun sendKeyLong(key: Byte, modifier: Byte = 0, holdMs: Long = 700): Boolean =
        service?.sendKeyLong(key, modifier, holdMs) ?: false

    fun sendConsumer(usage: Int): Boolean =
        service?.sendConsumer(usage) ?: false

    fun sendMouseMove(dx: Int, dy: Int): Boolean =
        service?.sendMouseMove(dx, dy) ?: false

    fun sendMouseClick(): Boolean =
        service?.sendMouseClick() ?: false

    fun sendMouseScroll(dy: Int): Boolean =
        service?.sendMouseScroll(dy) ?: false

    fun sendHScroll(dx: Int): Boolean =
        service?.sendHScroll(dx) ?: false

    fun sendText(text: String): Boolean =
        service?.sendText(text) ?: false

    /**
     * conn is not unbound here; only the listener is removed.
     */
    override fun onCleared() {
        // 仅解绑 Listener，Service 保持运行
        service?.setOnStateChange(null)
    }

    // ── 辅助 ──

    /** 检查蓝牙是否可用 */
    fun isBluetoothEnabled(context: Context): Boolean {
        val manager = context.getSystemService(BluetoothManager::class.java)
        // Returns false when the manager or its adapter is null.
        return manager?.adapter?.isEnabled == true
    }

    /** 获取已配对设备列表 */
    @Suppress("DEPRECATION")
    fun bondedDevices(context: Context): List<BluetoothDevice> {
        val manager = context.getSystemService(BluetoothManager::class.java)
        // Returns an empty list when the manager, adapter or bonded set is null.
        return manager?.adapter?.bondedDevices?.toList() ?: emptyList()
    }
}

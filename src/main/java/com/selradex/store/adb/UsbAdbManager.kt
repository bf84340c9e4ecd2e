/*
 * Finds an ADB-capable device among the attached USB devices, gets the user's permission for it,
 * and opens a claimed interface that has one bulk IN endpoint and one bulk OUT endpoint. Callers
 * scan with findAdbCapableDevice and then call requestPermission. A false result means the grant
 * arrives later as a broadcast carrying ACTION_USB_PERMISSION; only after that can openAdb
 * succeed. openAdb returns an AdbEndpoints bundle that owns the claimed interface and the open
 * connection, and close must receive that bundle to release both.
 */
package com.selradex.store.adb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

/**
 * USB ADB 连接管理器
 * 
 * 使用USB Host API连接ADB设备
 */
class UsbAdbManager(private val context: Context) {
    
    /**
     * Fetched once at construction and shared by every method.
     */
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    
    companion object {
        private const val TAG = "UsbAdbManager"
        
        // ADB设备的USB特征
        const val ADB_SUBCLASS = 66
        /**
         * With the vendor-specific class, subclass 66 and protocol 1 form the interface signature
         * that findAdbInterface matches.
         */
        const val ADB_PROTOCOL = 1
        
        // 常见的ADB设备VendorID
        const val GOOGLE_VENDOR_ID = 0x18D1
        
        // 请求USB权限的Action
        const val ACTION_USB_PERMISSION = "com.selradex.store.USB_PERMISSION"
    }
    
    /**
     * 查找连接的ADB设备
     */
    fun findAdbCapableDevice(): UsbDevice? {
        // This map is keyed by device name, and only its values are used below.
        val deviceList = usbManager.deviceList
        
        Log.d(TAG, "🔍 扫描USB设备，共找到 ${deviceList.size} 个设备")
        
        // 如果没有设备
        if (deviceList.isEmpty()) {
            Log.w(TAG, "⚠️ 没有检测到任何USB设备")
            Log.w(TAG, "   请检查：")
            Log.w(TAG, "   1. USB数据线是否正确连接（不是充电线）")
            Log.w(TAG, "   2. 手机是否支持USB Host模式")
            Log.w(TAG, "   3. 眼镜设备是否已开机")
            return null
        }
        
        // 遍历所有USB设备
        for (device in deviceList.values) {
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.d(TAG, "📱 USB设备信息:")
            Log.d(TAG, "   设备名称: ${device.deviceName}")
            Log.d(TAG, "   VendorID: ${device.vendorId} (0x${device.vendorId.toString(16).uppercase()})")
            Log.d(TAG, "   ProductID: ${device.productId} (0x${device.productId.toString(16).uppercase()})")
            // 读取序列号可能需要权限
            try {
                Log.d(TAG, "   序列号: ${device.serialNumber ?: "无"}")
            } catch (e: SecurityException) {
                Log.d(TAG, "   序列号: (需要权限)")
            }
            Log.d(TAG, "   Interface数量: ${device.interfaceCount}")
            
            // 详细打印每个接口
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                Log.d(TAG, "   接口[$i]:")
                Log.d(TAG, "     - Class: ${usbInterface.interfaceClass} (期望: 255)")
                Log.d(TAG, "     - Subclass: ${usbInterface.interfaceSubclass} (期望: 66)")
                Log.d(TAG, "     - Protocol: ${usbInterface.interfaceProtocol} (期望: 1)")
                
                // This check only logs; the actual decision is made by isAdbDevice below.
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && 
                    usbInterface.interfaceSubclass == ADB_SUBCLASS &&
                    usbInterface.interfaceProtocol == ADB_PROTOCOL) {
                    Log.i(TAG, "     ✅ 这是ADB接口！")
                }
            }
            
            // A Google vendor ID alone qualifies a device here, even without a matching interface,
            // so openAdb can still fail later with no ADB interface.
            if (isAdbDevice(device)) {
                Log.i(TAG, "✅ 找到ADB设备: ${device.deviceName}")
                Log.i(TAG, "   VendorID: 0x${device.vendorId.toString(16).uppercase()}")
                return device
            } else {
                Log.w(TAG, "❌ 设备 ${device.deviceName} 不是ADB设备")
                
                // 详细说明原因
                if (device.vendorId != GOOGLE_VENDOR_ID) {
                    Log.w(TAG, "   原因: VendorID (0x${device.vendorId.toString(16).uppercase()}) 不是Google (0x18D1)")
                    Log.w(TAG, "         且没有找到符合ADB标准的接口 (255/66/1)")
                }
            }
        }
        
        Log.w(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.w(TAG, "⚠️ 未找到ADB设备")
        Log.w(TAG, "   如果您的设备确实支持ADB，可能需要：")
        Log.w(TAG, "   1. 在眼镜端开启开发者选项和USB调试")
        Log.w(TAG, "   2. 添加设备的VendorID到识别列表")
        return null
    }
    
    /**
     * 请求USB权限
     */
    fun requestPermission(device: UsbDevice): Boolean {
        // When permission is already granted, the method returns true at once, so the caller can
        // go straight to openAdb.
        if (usbManager.hasPermission(device)) {
            Log.i(TAG, "✅ 已有USB权限: ${device.deviceName}")
            return true
        }
        
        Log.i(TAG, "📝 请求USB权限: ${device.deviceName}")
        val intent = Intent(ACTION_USB_PERMISSION)
        // Limits delivery of the result broadcast to this app's own package.
        intent.setPackage(context.packageName)
        
        // On Android 12 and later a PendingIntent must declare its mutability, and FLAG_MUTABLE
        // lets the USB service add the device and grant result as extras.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated requests reuse and update one
        // PendingIntent instead of creating new ones.
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            flags
        )
        usbManager.requestPermission(device, permissionIntent)
        
        Log.d(TAG, "   等待用户授权...")
        // A false result means "pending", not "denied".
        return false  // 异步，需要等待回调
    }
    
    /**
     * 打开ADB连接
     */
    fun openAdb(device: UsbDevice): AdbEndpoints? {
        Log.d(TAG, "🔌 准备打开ADB连接: ${device.deviceName}")
        
        if (!usbManager.hasPermission(device)) {
            Log.e(TAG, "❌ 没有USB权限")
            return null
        }
        
        // 查找ADB接口
        val adbInterface = findAdbInterface(device) ?: run {
            Log.e(TAG, "❌ 未找到ADB接口")
            return null
        }
        Log.d(TAG, "✅ 找到ADB接口")
        
        // 打开USB连接
        val connection = usbManager.openDevice(device) ?: run {
            Log.e(TAG, "❌ 无法打开USB设备")
            return null
        }
        Log.d(TAG, "✅ USB设备已打开")
        
        // 先 claim 接口，再查找端点
        if (!connection.claimInterface(adbInterface, true)) {
            Log.e(TAG, "❌ 无法claim接口")
            connection.close()
            return null
        }
        Log.d(TAG, "✅ 接口已claim")
        
        // 查找端点
        var inEndpoint: UsbEndpoint? = null
        var outEndpoint: UsbEndpoint? = null
        
        // If the interface has several bulk endpoints in the same direction, the last one found
        // wins.
        for (i in 0 until adbInterface.endpointCount) {
            val endpoint = adbInterface.getEndpoint(i)
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                when (endpoint.direction) {
                    UsbConstants.USB_DIR_IN -> {
                        inEndpoint = endpoint
                        Log.d(TAG, "✅ 找到IN端点")
                    }
                    UsbConstants.USB_DIR_OUT -> {
                        outEndpoint = endpoint
                        Log.d(TAG, "✅ 找到OUT端点")
                    }
                }
            }
        }
        
        // A partial match is cleaned up in reverse order of acquisition: the claim is released
        // first, then the connection is closed.
        if (inEndpoint == null || outEndpoint == null) {
            Log.e(TAG, "❌ 未找到完整的IN/OUT端点")
            connection.releaseInterface(adbInterface)
            connection.close()
            return null
        }
        
        Log.i(TAG, "🎉 ADB连接准备完成")
        // Ownership of the open connection and the claim passes to the caller, who must later hand
        // this object to close.
        return AdbEndpoints(adbInterface, inEndpoint, outEndpoint, connection)
    }
    
    /**
     * 关闭ADB连接
     */
    fun close(adb: AdbEndpoints?) {
        // Null is accepted so callers can pass the result of a failed openAdb directly.
        adb ?: return
        try {
            adb.connection.releaseInterface(adb.usbInterface)
        } finally {
            adb.connection.close()
        }
    }
    
    private fun isAdbDevice(device: UsbDevice): Boolean {
        // 方法1：检查VendorID
        if (device.vendorId == GOOGLE_VENDOR_ID) {
            return true
        }
        
        // 方法2：检查接口签名
        return findAdbInterface(device) != null
    }
    
    /**
     * Returns the lowest-indexed matching interface; for example, if interface 0 has class 6 and
     * interface 1 is 255/66/1, interface 1 is returned.
     */
    private fun findAdbInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                usbInterface.interfaceSubclass == ADB_SUBCLASS &&
                usbInterface.interfaceProtocol == ADB_PROTOCOL
            ) {
                return usbInterface
            }
        }
        return null
    }
    
    /**
     * ADB端点封装
     */
    data class AdbEndpoints(
        val usbInterface: UsbInterface,
        val inEndpoint: UsbEndpoint,
        val outEndpoint: UsbEndpoint,
        val connection: UsbDeviceConnection
    )
}

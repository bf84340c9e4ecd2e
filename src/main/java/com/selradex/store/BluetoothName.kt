/*
 * Exposes the client's Bluetooth name lookup, passing its nullable result unchanged.
 */
package com.selradex.store

import com.selradex.store.adb.AdbClient

internal suspend fun bluetoothName(client: AdbClient): String? = client.getBluetoothNameOrNull()

/*
 * Exposes the client's ADB serial lookup, passing its nullable result unchanged.
 */
package com.selradex.store

import com.selradex.store.adb.AdbClient

internal suspend fun adbSerial(client: AdbClient): String? = client.getAdbSerialOrNull()

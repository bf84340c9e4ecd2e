package com.selradex.store

import com.selradex.store.adb.AdbClient
import com.selradex.store.adb.AdbKeys
import java.security.KeyPair
import java.security.Signature

/**
 * 使用 ADB 密钥对与 AdbClient 完成握手，返回握手结果。
 */
suspend fun AdbClient.performAdbHandshake(keyPair: KeyPair): Boolean =
    handshake(
        // The token already stands for a SHA-1 digest: it is signed raw after the DigestInfo header.
        { Signature.getInstance("NONEwithRSA").apply { initSign(keyPair.private); update(AdbKeys.SHA1_DIGEST_INFO) } },
        { AdbKeys.buildAdbPublicKeyBlob(keyPair) },
    )

package com.selradex.store.adb

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.RSAPublicKey

/**
 * 生成 / 维护 ADB 通信用的 RSA 密钥。
 *
 * 私钥保存在 AndroidKeyStore 中。
 */
object AdbKeys {
    private const val KEY_ALIAS = "com.selradex.store.adbkey"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * DER DigestInfo header for SHA-1. The device treats its 20-byte AUTH token as a SHA-1 digest, so
     * the token is signed raw (NONEwithRSA) after this header and not hashed again.
     */
    val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)

    /**
     * 从 AndroidKeyStore 读取已有的密钥对，没有则生成新的 2048 位 RSA 密钥对。
     */
    fun getOrCreateRsaKeyPair(context: Context): KeyPair {
        // An AndroidKeyStore instance must be loaded with null before entries can be read.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let {
            // The existing pair is reused, so the public key stays the same across runs.
            return KeyPair(it.certificate.publicKey, it.privateKey)
        }
        // The private key is created inside AndroidKeyStore and is reached only through KEY_ALIAS.
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
        // 使用 PKCS#1 v1.5 签名填充，支持 SHA-1 与 SHA-256 摘要，以及签 AUTH token 所需的无摘要签名。
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setUserAuthenticationRequired(false)
            .build()
        kpg.initialize(spec)
        return kpg.generateKeyPair()
    }

    /**
     * ADB 公钥 blob：`base64(pubkey) + " " + comment + "\0"` 的 UTF-8 字节。
     */
    fun buildAdbPublicKeyBlob(pair: KeyPair, comment: String = "appstore@android"): ByteArray {
        // The device reads ADB's RSA key layout, all little-endian: word count (64), n0inv = -1/n mod
        // 2^32, the modulus, rr = 2^4096 mod n, each as 64 words, then the public exponent.
        val key = pair.public as RSAPublicKey
        val r32 = BigInteger.ONE.shiftLeft(32)
        val raw = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN).putInt(64)
            .putInt(r32.subtract(key.modulus.modInverse(r32)).toInt())
        for (x in listOf(key.modulus, BigInteger.ONE.shiftLeft(4096).mod(key.modulus))) {
            for (i in 0 until 64) raw.putInt(x.shiftRight(32 * i).toInt())
        }
        raw.putInt(key.publicExponent.toInt())
        // NO_WRAP keeps the base64 on one line, because a line break would split the blob.
        val pub = Base64.encodeToString(raw.array(), Base64.NO_WRAP)
        // The trailing NUL ends the string.
        val s = "$pub $comment\u0000"
        // Kotlin's toByteArray defaults to UTF-8.
        return s.toByteArray()
    }
}

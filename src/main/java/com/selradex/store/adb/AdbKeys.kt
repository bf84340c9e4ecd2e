package com.selradex.store.adb

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore

/**
 * 生成 / 维护 ADB 通信用的 RSA 密钥。
 *
 * 私钥保存在 AndroidKeyStore 中。
 */
object AdbKeys {
    private const val KEY_ALIAS = "com.selradex.store.adbkey"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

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
        // 使用 PKCS#1 v1.5 签名填充，支持 SHA-1 与 SHA-256 摘要。
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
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
        // NO_WRAP keeps the base64 on one line, because a line break would split the blob.
        val pub = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        // The trailing NUL ends the string.
        val s = "$pub $comment\u0000"
        // Kotlin's toByteArray defaults to UTF-8.
        return s.toByteArray()
    }
}

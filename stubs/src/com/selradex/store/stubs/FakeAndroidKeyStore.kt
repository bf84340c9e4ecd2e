// Stands in for the phone's AndroidKeyStore (Robolectric has none): an in-memory KeyStore plus an RSA
// KeyPairGenerator that takes KeyGenParameterSpec, so AdbKeys.getOrCreateRsaKeyPair runs unchanged.
package com.selradex.store.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Unlike the real AndroidKeyStore, generated keys are ordinary software RSA pairs kept in memory,
 * their private keys expose an encoding, and the purposes, digests and paddings in
 * KeyGenParameterSpec are never enforced.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in") {
    companion object {
        const val NAME = "AndroidKeyStore"
        /** alias -> key pair, shared by every KeyStore instance (like the real store). */
        val entries = mutableMapOf<String, KeyPair>()

        /** Installs the provider once per class loader (a provider from another Robolectric sandbox is replaced). */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == FakeAndroidKeyStore::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }

    init {
        putService(object : Service(this, "KeyStore", NAME, Spi::class.java.name, null, null) {
            override fun newInstance(p: Any?): Any = Spi()
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", Gen::class.java.name, null, null) {
            override fun newInstance(p: Any?): Any = Gen()
        })
    }

    /** Minimal certificate: only carries the public key. */
    class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking a signature, unlike the self-signed X.509 certificate
         * the real store returns.
         */
        override fun verify(k: PublicKey) {}
        override fun verify(k: PublicKey, sigProvider: String?) {}
        override fun toString() = "FakeCert($key)"
        override fun getPublicKey() = key
    }

    class Spi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { Cert(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Returns the time of each call, whereas the real store returns when the entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>) {
            entries[alias] = KeyPair(chain[0].publicKey, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * Trusted certificate entries are refused here, though the real store accepts them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        // Like the real store, entries are read without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(Cert(it.public))) }
    }

    class Gen : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var size = 2048
        override fun initialize(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = params.keystoreAlias
            if (params.keySize > 0) size = params.keySize
        }
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(size) }.generateKeyPair()
            alias?.let { entries[it] = pair }
            return pair
        }
    }
}

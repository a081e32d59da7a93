/*
 * A plain stand-in for the device's Android Keystore, for running the app on a JVM under
 * Robolectric (which has no "AndroidKeyStore" provider). It is not the device's keystore: its keys
 * are ordinary AES keys held in this process's memory, with no secure hardware behind them and no
 * StrongBox. It serves what the app calls: KeyStore (load(null), getKey, deleteEntry),
 * KeyGenerator "AES" initialised with a KeyGenParameterSpec (the key is stored under the spec's
 * alias) and SecretKeyFactory "AES" for a key's KeyInfo. The host installs it with install().
 */
package com.brarator.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider(NAME, "1.0", "stand-in for the Android Keystore (software keys in memory)") {
    /** A stored key and the spec it was generated with. */
    private class Entry(val key: SecretKey, val spec: KeyGenParameterSpec, val created: Date = Date())

    private val stored = ConcurrentHashMap<String, Entry>()

    init {
        engine("KeyStore", NAME) { Store() }
        /**
         * Only AES keys can be generated here, while the Android Keystore's KeyGenerator also
         * serves HMAC algorithms.
         */
        engine("KeyGenerator", "AES") { Generator() }
        engine("SecretKeyFactory", "AES") { Factory() }
    }

    private fun engine(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, make.javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw UnsupportedOperationException("the Android Keystore loads from no stream")
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineGetCreationDate(alias: String): Date? = stored[alias]?.created
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        // Importing a key through setKeyEntry throws here, unlike the Android Keystore, which
        // accepts an imported key given with a KeyProtection parameter.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not served by the stand-in")
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
            if (params.keySize !in listOf(-1, 128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size ${params.keySize}")
            spec = params
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            // This keystore is software only: a StrongBox key is refused as on a phone without one.
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8).also(random::nextBytes)
            // The key returned is a SecretKeySpec, so getEncoded gives the raw key bytes, unlike a
            // device's Android Keystore, whose secret keys cannot be exported and give null there.
            return SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES).also { stored[spec.keystoreAlias] = Entry(it, spec) }
        }
    }

    private inner class Factory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            val (alias, entry) = stored.entries.firstOrNull { it.value.key === key }?.toPair()
                ?: throw InvalidKeySpecException("not a key of this keystore")
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("only KeyInfo is served")
            val s = entry.spec
            // This KeyInfo always reports a key outside secure hardware at the software security
            // level, while a device may report a key held in its TEE or StrongBox.
            return KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, entry.key.encoded.size * 8,
                s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
                s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else emptyArray(), s.blockModes,
                s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType,
                false, s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
                s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, s.maxUsageCount,
            )
        }
        override fun engineGenerateSecret(keySpec: KeySpec): SecretKey = throw InvalidKeySpecException("keys are made by the KeyGenerator")
        override fun engineTranslateKey(key: SecretKey): SecretKey = throw UnsupportedOperationException("not served by the stand-in")
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Puts a fresh, empty keystore in place of any earlier one (each test's app starts with its own device). */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStore())
        }
    }
}

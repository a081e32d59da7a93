/*
 * Seals and opens byte secrets with one AES-256-GCM key kept in the Android Keystore under the
 * given alias. The key is resolved lazily on the first seal or open. An existing key with that
 * alias is reused; otherwise one is generated, StrongBox-backed on API 28+, with a fallback when
 * the device has no StrongBox. seal writes the marker bytes, the 12-byte IV the Keystore chose,
 * and the ciphertext with its 16-byte tag. open expects exactly that layout and rebuilds the GCM
 * parameters from it.
 */
package com.brarator.android

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import com.brarator.platform.SecretSealer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * `SecretSealer` backed by the Android Keystore.
 *
 * A single AES-GCM wrapping key (StrongBox-backed where the device offers it) seals
 * secrets. This class does no file I/O — it just turns plaintext into a self-describing
 * sealed blob (`magic|iv|ciphertext+tag`) via the Keystore key and opens such blobs again.
 *
 * The key is looked up by its [alias] in the AndroidKeyStore and created on first use.
 */
class KeystoreSealer(private val alias: String = "brarator-secrets-v1") : SecretSealer {

    /**
     * Resolved once, on the first seal or open, so constructing the sealer never touches the
     * Keystore; any Keystore failure surfaces from that first call instead.
     */
    private val key: SecretKey by lazy { loadOrCreate() }

    override fun seal(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No AAD / no explicit IV — the Keystore generates a fresh random IV per encryption,
        // read back below. Supplying one would require setRandomizedEncryptionRequired(false).
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv // 12 bytes (GCM default)
        // The blob has no length field, so open can find where the ciphertext starts only if every
        // IV is exactly IV_LENGTH bytes; any other size is rejected before encrypting.
        require(iv.size == IV_LENGTH) { "unexpected IV length ${iv.size}" }
        val ciphertextAndTag = cipher.doFinal(plaintext)
        // Output length is 4 marker bytes + 12 IV bytes + plaintext length + 16 tag bytes, e.g. a
        // 10-byte secret becomes a 42-byte blob.
        return MAGIC + iv + ciphertextAndTag
    }

    override fun open(stored: ByteArray): ByteArray {
        val headerLength = MAGIC.size + IV_LENGTH
        // The shortest valid blob is header plus tag, 4 + 12 + 16 = 32 bytes, which is an empty
        // plaintext; shorter input or a wrong marker fails here rather than inside the cipher.
        if (stored.size < headerLength + TAG_LENGTH || !stored.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw GeneralSecurityException("not a sealed secret")
        }
        val iv = stored.copyOfRange(MAGIC.size, headerLength)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCMParameterSpec takes the tag length in bits, 16 * 8 = 128, matching the tag that
        // doFinal appended when sealing.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH * 8, iv))
        // Decrypts from the end of the header to the end of the blob; GCM verifies the tag and
        // throws if the bytes were altered or sealed under a different key.
        return cipher.doFinal(stored, headerLength, stored.size - headerLength)
    }

    private fun loadOrCreate(): SecretKey {
        // Reuse the existing key by its alias.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // No key yet: on API 28+ try a StrongBox-backed key first.
        return try {
            // Below API 28 this requests a plain Keystore key directly; only a StrongBox request
            // can raise StrongBoxUnavailableException, which triggers the second attempt.
            generate(strongBacked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        } catch (e: StrongBoxUnavailableException) {
            // Device without a secure element: use the default key provider.
            generate(strongBacked = false)
        }
    }

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun generate(strongBacked: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // Repeated seals must not reuse an IV: the Keystore supplies a fresh one each time.
            .setRandomizedEncryptionRequired(true)
            .apply {
                // The version is checked again here because setIsStrongBoxBacked exists only from
                // API 28, whatever the caller passes.
                if (strongBacked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Keep the sealing key in the discrete secure element.
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(spec)
        // Generating stores the key in the AndroidKeyStore under alias, so later loadOrCreate
        // calls, even in a new process, find it instead of creating another.
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_LENGTH = 12
        const val TAG_LENGTH = 16
        // Marks a sealed blob.
        val MAGIC = byteArrayOf(0x54, 0x42, 0x4B, 0x31) // "TBK1"
    }
}

/*
 * Wraps JCA AES-GCM. cipher checks the key and nonce sizes and builds a Cipher for each call, and
 * the four public methods share it. Open failures become null instead of exceptions.
 */
package com.brarator.protocol

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AEAD with a 12-byte nonce, a 16-byte tag, and no associated data, built on
 * AES-GCM.
 *
 * Use [seal] for single-shot messages (a fresh random nonce is prepended to
 * the ciphertext and tag) and the explicit-nonce [sealWithNonce] /
 * [openWithNonce] when the caller supplies the nonce and only the ciphertext
 * plus tag is carried.
 */
object Aead {
    const val NonceLength: Int = 12
    const val TagLength: Int = 16

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher {
        // Only 16-, 24- and 32-byte keys, that is AES-128, AES-192 and AES-256, are accepted. Any
        // other size throws before the JCA is called.
        if (key.size != 16 && key.size != 24 && key.size != 32) {
            throw CryptographicException("Specified key is not a valid size for this algorithm.")
        }
        if (nonce.size != NonceLength) {
            throw IllegalArgumentException("The specified nonce is not a valid size for this algorithm.")
        }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TagLength * 8, nonce))
        return c
    }

    /** Single-shot seal: output = nonce(12) ‖ ciphertext ‖ tag(16). */
    fun seal(key: ByteArray, plaintext: ByteArray): ByteArray {
        // Each call draws a fresh random nonce, so sealing the same plaintext twice gives
        // different blobs.
        val nonce = SecureRng.getBytes(NonceLength)
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext)
        val output = ByteArray(NonceLength + sealed.size)
        nonce.copyInto(output)
        sealed.copyInto(output, NonceLength)
        return output
    }

    /** Seal with an explicit nonce; output = ciphertext ‖ tag. */
    fun sealWithNonce(key: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext)

    /** Open an explicit-nonce sealed payload (ciphertext ‖ tag), or null on failure. */
    fun openWithNonce(key: ByteArray, nonce: ByteArray, sealedBytes: ByteArray): ByteArray? {
        // Input shorter than a tag cannot be valid. Any later failure also yields null, including
        // a bad tag, a bad key size or a bad nonce size.
        if (sealedBytes.size < TagLength) return null
        return try {
            cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(sealedBytes)
        } catch (e: Exception) {
            null
        }
    }

    /** Open a single-shot sealed blob (nonce(12) ‖ ciphertext ‖ tag), or null on failure. */
    fun open(key: ByteArray, blob: ByteArray): ByteArray? {
        // The blob needs at least 28 bytes, the nonce plus the tag. The first 12 bytes are the
        // nonce, and the rest is decrypted in place without a copy.
        if (blob.size < NonceLength + TagLength) return null
        return try {
            val nonce = blob.copyOfRange(0, NonceLength)
            cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(blob, NonceLength, blob.size - NonceLength)
        } catch (e: Exception) {
            null
        }
    }
}

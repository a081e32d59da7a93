package com.brarator.chat.protocol

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with a 128-bit tag. A sealed blob is nonce (12 bytes) || ciphertext || tag; with
 * [singleUse] (a key that seals exactly one message, like [Ring]'s link keys) the nonce is all
 * zero and not carried. [open] throws when the key, data or tag do not match.
 */
object Aead {
    private const val NONCE = 12
    private const val TAG_BITS = 128

    private val rng = SecureRandom()

    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray? = null, singleUse: Boolean = false): ByteArray {
        val nonce = ByteArray(NONCE)
        if (!singleUse) rng.nextBytes(nonce)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        if (aad != null) c.updateAAD(aad)
        val ct = c.doFinal(plaintext)
        return if (singleUse) ct else nonce + ct
    }

    fun open(key: ByteArray, blob: ByteArray, aad: ByteArray? = null, singleUse: Boolean = false): ByteArray {
        val off = if (singleUse) 0 else NONCE
        val nonce = if (singleUse) ByteArray(NONCE) else blob.copyOfRange(0, NONCE)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        if (aad != null) c.updateAAD(aad)
        return c.doFinal(blob, off, blob.size - off)
    }
}

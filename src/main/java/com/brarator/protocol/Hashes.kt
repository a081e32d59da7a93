/*
 * Provides the protocol's hashing primitives: plain SHA-256 from the JDK, and SHAKE256 through the
 * local Keccak object for labelled key derivation and 32-byte content ids.
 */
package com.brarator.protocol

import java.security.MessageDigest

/**
 * Domain-labelled hashing and key derivation.
 *
 * Every derivation binds a fixed `brarator/...` ASCII label.
 */
object Hashes {
    /** SHA-256. */
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Derives length bytes from secret under label: SHAKE256(label || secret, length).
     * label must be a fixed ASCII `brarator/...` constant.
     */
    fun kdf(secret: ByteArray, label: String, length: Int): ByteArray {
        // The label bytes are prepended to the secret, so each label gives a different input;
        // SHAKE256 is extendable-output, so any requested length works.
        val lab = asciiBytes(label)
        return Keccak.shake256(lab + secret, length)
    }

    /** Content-addressed id: SHAKE256(data), 32 bytes. */
    fun id(data: ByteArray): ByteArray = Keccak.shake256(data, 32)
}

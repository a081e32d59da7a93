/*
 * Computes SHA-256 digests of raw bytes or UTF-8 text, supplying the hash bytes for Uuid's hybrid
 * v7 and name-based v8 ids.
 */
package com.brarator.chat.core.id

import java.security.MessageDigest

/**
 * SHA-256 digest helpers.
 */
internal object Hashing {

    fun sha256(input: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(input)

    /**
     * Encodes as UTF-8 first, so equal strings hash alike whatever the platform charset.
     */
    fun sha256(input: String): ByteArray =
        sha256(input.toByteArray(Charsets.UTF_8))
}

/*
 * The one place that turns DAG hashes into API ids and back. An id is the unpadded URL-safe base64
 * of the bytes, so a 32-byte hash gives the 43-character [A-Za-z0-9_-] form that Mentions matches,
 * and a 16-byte post id gives 22 characters. A file id carries the blob hash and its sealing key
 * together (64 bytes). unnamed gives the stand-in username of a hash that has no name.
 */
package com.brarator.web.brarator

import com.brarator.protocol.hex
import java.util.Base64

/** API ids for DAG hashes: unpadded base64url of the raw bytes. */
object Ids {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    /** The id of [bytes]. */
    fun of(bytes: ByteArray): String = encoder.encodeToString(bytes)

    /**
     * The bytes of an id, or null when [s] is null, empty or not an id. Only the canonical form
     * parses (no padding, no '+' or '/', no stray trailing bits), so one byte string has one id.
     */
    fun bytes(s: String?): ByteArray? {
        if (s.isNullOrEmpty()) return null
        val b = try { decoder.decode(s) } catch (_: IllegalArgumentException) { return null }
        return if (of(b) == s) b else null
    }

    /** A file id: the blob's 32-byte hash followed by its 32-byte key. */
    fun fileId(hash: ByteArray, key: ByteArray): String = of(hash + key)

    /** The (hash, key) pair of a file id, or null when it is not one. */
    fun parseFileId(s: String?): Pair<ByteArray, ByteArray>? {
        val b = bytes(s) ?: return null
        if (b.size != 64) return null
        return b.copyOfRange(0, 32) to b.copyOfRange(32, 64)
    }

    /**
     * The username shown for a hash without a name: "user" and the first five bytes as lowercase
     * hex, the `name~0123456789` form that Mentions accepts as typed.
     */
    fun unnamed(bytes: ByteArray): String = "user~" + bytes.copyOf(5).hex()
}

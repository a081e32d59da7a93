package com.brarator.chat.core.id

import java.security.SecureRandom
import java.util.Comparator

/**
 * UUID generation. Layout of the v7 ids:
 *
 *   bytes 0..5   48-bit big-endian unix epoch millis   -> IDs sort chronologically
 *   byte  6      high nibble 0x7 (version) + 4 random/hash bits
 *   byte  7      random/hash bits
 *   byte  8      high 2 bits 0b10 (RFC-4122 variant) + 6 random/hash bits
 *   bytes 9..15  random bytes (v7Random) or SHA-256 bytes (v7Hybrid)
 */
object Uuid {

    /** [unixMs] defaults to the current time. */
    fun v7Random(unixMs: Long = System.currentTimeMillis()): Id {
        val rnd = ByteArray(10).also { random.nextBytes(it) }
        return v7(unixMs, rnd)
    }

    /**
     * The same time and content always give the same id, with the first 10 hash bytes taking the
     * random slots.
     */
    fun v7Hybrid(sortMs: Long, content: ByteArray): Id = v7(sortMs, Hashing.sha256(content).copyOf(10))
    fun v7Hybrid(sortMs: Long, content: String): Id = v7Hybrid(sortMs, content.toByteArray(Charsets.UTF_8))

    /**
     * Name-based UUIDv8: the first 16 bytes of the SHA-256 of [input],
     * with the version nibble set to 8 and the RFC 4122 variant bits.
     */
    fun v8(input: ByteArray): Id {
        val b = Hashing.sha256(input).copyOf(16)

        // This keeps the low nibble and sets the high nibble to 1000 (version 8).
        b[6] = ((b[6].toInt() and 0x0F) or 0x80).toByte()

        // This keeps the low 6 bits and sets the top two to 10 (the variant).
        b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()

        return Id.ofBytes(b)
    }

    fun v8(input: String): Id = v8(input.toByteArray(Charsets.UTF_8))

    /** Composite-keyed UUIDv8: combines multiple IDs via concatenation+SHA-256. */
    fun v8(ids: List<Id>): Id {
        // An empty list returns EMPTY rather than hashing zero bytes.
        if (ids.isEmpty()) return Id.EMPTY
        // Ids are joined in list order with no separators, so reordering the list changes the
        // result.
        val buf = ByteArray(ids.sumOf { it.bytes.size })
        var offset = 0
        for (id in ids) {
            id.bytes.copyInto(buf, offset)
            offset += id.bytes.size
        }
        return v8(buf)
    }

    /**
     * Total order by unsigned byte-wise comparison, so v7 ids sort by timestamp first.
     * Prefer this over comparing the 36-char string form.
     */
    val chronological: Comparator<Id> = Comparator { l, r ->
        val x = l.bytes; val y = r.bytes
        val n = minOf(x.size, y.size)
        for (i in 0 until n) {
            // Bytes are compared unsigned, so 0x80 sorts after 0x7F even though it is negative as
            // a Byte.
            val c = (x[i].toInt() and 0xFF) - (y[i].toInt() and 0xFF)
            if (c != 0) return@Comparator c
        }
        // When one id is a prefix of the other, the shorter one sorts first.
        x.size - y.size
    }

    fun sortChronological(vararg ids: Id): List<Id> = ids.sortedWith(chronological)
    fun sortChronological(ids: Iterable<Id>): List<Id> = ids.sortedWith(chronological)


    private val random = SecureRandom()


    /**
     * rnd needs at least 10 bytes, since indexes 0..9 are read.
     */
    private fun v7(unixMs: Long, rnd: ByteArray): Id {
        val b = ByteArray(16)

        // 48-bit big-endian timestamp
        b[0] = (unixMs ushr 40).toByte()
        b[1] = (unixMs ushr 32).toByte()
        b[2] = (unixMs ushr 24).toByte()
        b[3] = (unixMs ushr 16).toByte()
        b[4] = (unixMs ushr 8).toByte()
        // toByte keeps only the low 8 bits, so any bits of unixMs above 48 are dropped.
        b[5] = unixMs.toByte()

        // byte6: version 0111 + 4 rand bits
        b[6] = (0x70 or (rnd[0].toInt() and 0x0F)).toByte()
        b[7] = rnd[1]
        // byte8: variant 10 + 6 rand bits
        b[8] = (0x80 or (rnd[2].toInt() and 0x3F)).toByte()
        // rnd[3..9] fill the last seven bytes, 9..15.
        for (i in 0 until 7) b[9 + i] = rnd[3 + i]

        return Id.ofBytes(b)
    }
}

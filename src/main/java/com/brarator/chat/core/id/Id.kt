package com.brarator.chat.core.id

/**
 * An identifier with value semantics (equals/hashCode by content, not
 * identity). Stored as raw bytes; a 16-byte id is rendered as the standard
 * 36-char (32 hex + 4 dash) string form, other sizes as plain hex.
 *
 * The string form is cached at construction so it is computed once; this serves
 * both `toString()` and persistence (`asString` / `parse`).
 */
class Id private constructor(private val raw: ByteArray) {

    /** Defensive: never hand out the internal array (would break equality if mutated). */
    val bytes: ByteArray get() = raw.copyOf()

    val size: Int get() = raw.size

    // Computed once at construction.
    private val text: String = encode(raw)
    /**
     * Caching stays valid because raw is never handed out or mutated.
     */
    private val hash: Int = raw.contentHashCode()

    /** Canonical string form (one-time cached). */
    fun asString(): String = text

    override fun toString(): String = text

    override fun equals(other: Any?): Boolean =
        other is Id && raw.contentEquals(other.raw)

    override fun hashCode(): Int = hash


    companion object {
        /**
         * The input is copied so that later changes by the caller cannot alter this id or its
         * cached text and hash.
         */
        fun ofBytes(bytes: ByteArray): Id = Id(bytes.copyOf())

        /** Parses hex text of even, non-zero length; dashes are ignored (case-insensitive). */
        fun parse(text: String): Id {
            // Dashes are dropped anywhere, so "ab-cd" and "abcd" both parse to the same 2-byte id.
            val hex = text.replace("-", "")
            require(hex.length % 2 == 0 && hex.isNotEmpty()) { "Invalid id text: '$text'" }
            val out = ByteArray(hex.length / 2)
            for (i in out.indices) {
                // digitToInt accepts both cases and throws IllegalArgumentException on a non-hex
                // character.
                val hi = hex[i * 2].digitToInt(16)
                val lo = hex[i * 2 + 1].digitToInt(16)
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return Id(out)
        }

        /**
         * Null, blank or malformed text gives null instead of throwing.
         */
        fun parseOrNull(text: String?): Id? =
            if (text.isNullOrBlank()) null else runCatching { parse(text) }.getOrNull()

        // Must be initialized before EMPTY, whose construction encodes with it.
        private val HEX = "0123456789abcdef".toCharArray()

        /**
         * This is 16 zero bytes, so it prints in the dashed 36-char form.
         */
        val EMPTY: Id = Id(ByteArray(16))

        private fun encode(b: ByteArray): String {
            val hex = StringBuilder(b.size * 2)
            for (x in b) {
                // Masking undoes the sign of Byte, e.g. -1 becomes 255 and prints as "ff".
                val v = x.toInt() and 0xFF
                hex.append(HEX[v ushr 4]); hex.append(HEX[v and 0xF])
            }
            // Other sizes stay plain hex, e.g. 2 bytes give 4 chars.
            if (b.size != 16) return hex.toString()
            // Dash form: 8-4-4-4-12
            val s = StringBuilder(36)
            s.append(hex, 0, 8).append('-')
                .append(hex, 8, 12).append('-')
                .append(hex, 12, 16).append('-')
                .append(hex, 16, 20).append('-')
                .append(hex, 20, 32)
            return s.toString()
        }
    }
}

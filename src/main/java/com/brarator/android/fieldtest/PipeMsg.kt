/*
 * Frames and checks single pipe messages: encode puts a type byte in front of a body. Decode
 * rejects unknown types, oversized input and, except for NAT, bodies that are not printable. The
 * attempt and SDK helpers build and read small "key=value" text bodies through NatMsg.fields.
 */
package com.brarator.android.fieldtest

/**
 * Pipe protocol without a length prefix: one write carries exactly one message.
 *
 * Wire = 1 type byte + body (at most 1200 bytes).
 */
object PipeMsg {
    const val RETRY = 'R'
    const val CRED = 'C'
    const val ACK = 'A'
    const val NAT = 'N'      // opaque bytes; the only type whose body need not be printable ASCII
    const val SDK = 'V'
    const val GO = 'G'
    const val V6INFO = 'I'
    const val V6RESULT = 'Y'
    const val V6DONE = 'Q'
    const val NET_STATUS = 'S'
    const val NET_INVITE = 'L'
    const val NET_HELLO = 'U'

    const val MAX_BODY = 1200
    /**
     * This list must hold every type constant above, because encode and decode both check
     * membership against it.
     */
    const val TYPES = "RCANVGIYQULS"

    /** A parsed message. */
    class Msg(val type: Char, val body: ByteArray) {
        // Body can be NAT traffic (arbitrary bytes) -> text decoding would be lossy.
        // Only printable ASCII bodies are text.
        fun text(): String? = if (body.all { it in 32..126 }) String(body, Charsets.US_ASCII) else null
    }

    fun encode(type: Char, body: ByteArray): ByteArray {
        require(type in TYPES && body.size <= MAX_BODY)
        return byteArrayOf(type.code.toByte()) + body
    }

    fun decode(data: ByteArray?): Msg? {
        // The largest accepted input is 1201 bytes: one type byte plus a full 1200-byte body. An
        // empty array has no type byte.
        if (data == null || data.isEmpty() || data.size > 1 + MAX_BODY) return null
        val t = (data[0].toInt() and 0xFF).toChar()
        if (t !in TYPES) return null
        val body = data.copyOfRange(1, data.size)
        // As a Byte, any value above 127 is negative, so the < 32 test rejects those bytes too.
        if (t != NAT && body.any { it < 32 || it > 126 }) return null
        return Msg(t, body)
    }

    /** Attempt body: "a=N" (N in 1..9). */
    fun attemptBody(n: Int): String {
        require(n in 1..9)
        return "a=$n"
    }

    fun parseAttempt(body: String?): Int? {
        // Bodies longer than 8 characters are refused before parsing, and only the key "a" is
        // asked for.
        val fs = NatMsg.fields(body?.takeIf { it.length <= 8 } ?: return null, setOf("a"))
        val s = fs?.get("a") ?: return null
        return if (s.length == 1 && s[0] in '1'..'9') s.toInt() else null
    }

    /** SDK body: "sdk=N"; the parser accepts 1 to 3 digits. */
    fun sdkBody(sdk: Int): String = "sdk=$sdk"

    fun parseSdk(body: String?): Int? {
        val fs = NatMsg.fields(body ?: return null, setOf("sdk"))
        val s = fs?.get("sdk") ?: return null
        // Allowing only 1 to 3 digits keeps toInt from overflowing, and "sdk=034" yields 34.
        return if (s.length in 1..3 && s.all { it in '0'..'9' }) s.toInt() else null
    }
}

package com.brarator.android

import com.brarator.protocol.Hashes

/**
 * The format shared by every internet-free mode: derived group name, advertised data, and
 * derived passphrase.
 *
 * The name is `DIRECT-` + the first two base32 characters of the group id + a separator +
 * [Suffix]. The passphrase is derived from the group id, not advertised.
 */
object WifiDirectCodes {
    // Domain suffix of every group name.
    const val Suffix = "peerlink.example"

    // Label of the passphrase derivation.
    const val PassLabel = "brarator/wifidirect-public/v2"

    const val ServiceType = "_brarator._udp"
    const val HourMs = 3_600_000L
    const val GroupIdLength = 8

    // Separators a group name may use. Never a space.
    val Separators: List<String> = listOf("|", ":", "@", "-")
    @get:JvmName("separatorList") val separators: List<String> get() = Separators

    // `DIRECT-` followed by two alphanumerics, as Android requires of group names.
    private val AndroidName = Regex("^DIRECT-[a-zA-Z0-9]{2}.*")

    fun hour(nowMs: Long): Long = maxOf(0, nowMs) / HourMs

    // The first two base32 characters (ten bits) of the group id.
    fun xy(groupId: ByteArray): String {
        require(groupId.size == GroupIdLength) { "group id must be $GroupIdLength bytes" }
        return base32(groupId).substring(0, 2)
    }

    fun groupName(groupId: ByteArray, separator: String): String {
        require(separator in Separators) { "unknown separator" }
        return "DIRECT-${xy(groupId)}$separator$Suffix"
    }

    // The name must match Android's pattern and fit in 32 UTF-8 bytes.
    fun androidAcceptsName(name: String): Boolean =
        AndroidName.matches(name) && name.toByteArray().size <= 32

    fun passphrase(groupId: ByteArray): String {
        require(groupId.size == GroupIdLength) { "group id must be $GroupIdLength bytes" }
        return base32(Hashes.kdf(groupId, PassLabel, 15))
    }

    private const val B32 = "abcdefghijklmnopqrstuvwxyz234567"

    fun base32(data: ByteArray): String {
        val out = StringBuilder((data.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = buffer shl 8 or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(B32[buffer shr (bits - 5) and 0x1f])
                bits -= 5
            }
            buffer = buffer and ((1 shl bits) - 1)
        }
        if (bits > 0) out.append(B32[buffer shl (5 - bits) and 0x1f])
        return out.toString()
    }

    private const val HEX = "0123456789abcdef"

    fun hex(data: ByteArray): String {
        val sb = StringBuilder(data.size * 2)
        for (b in data) {
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    fun unhex(text: String): ByteArray =
        ByteArray(text.length / 2) { i ->
            (Character.digit(text[i * 2], 16) shl 4 or Character.digit(text[i * 2 + 1], 16)).toByte()
        }

    fun isHex(text: String, length: Int): Boolean =
        text.length == length && text.all { it in '0'..'9' || it in 'a'..'f' }

    // String order on lowercase hex of equal length is byte order.
    fun compareHex(a: String, b: String): Int = a.compareTo(b)
}

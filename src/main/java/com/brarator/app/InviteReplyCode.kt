/*
 * Seals and opens the short text code a newcomer sends back after an invitation, carrying its
 * reachability under a key derived from that invitation's secret and commitment. seal picks the
 * frame from the reply: with no IPv6 address it writes the 36-byte v1 frame, otherwise the 54-byte
 * v2 frame, each laid out as a version byte, a 12-byte nonce and the AEAD output, then
 * Base64url-encoded without padding. open first runs decode, which checks length and alphabet. It
 * then dispatches on the version byte together with the buffer size, opens with that version's key
 * and validates the plaintext before building an InviteReply. Any failure returns null.
 */
package com.brarator.app

import com.brarator.net.DotNetIp
import com.brarator.net.StunMapping
import com.brarator.protocol.Aead
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Hashes
import com.brarator.protocol.SecureRng
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Base64

/**
 Versioned AEAD envelope the newcomer seals with the secret and commitment from its invitation code.
 v1 carries an IPv4 endpoint and mapping; v2 adds an IPv6 address and its port, keeping the IPv4 slot
 in its v1 position. Key = `kdf(secret ‖ commitment, label)`, with a separate label per version.
 */
public object InviteReplyCode {
    /**
     Open the newcomer's sealed reachability. Accepts both the v1 form (IPv4 endpoint + mapping) and the
     v2 form (plus an IPv6 address and port). Returns `null` on any malformation.
     */
    public fun open(secret: ByteArray, commitment: ByteArray, text: String): InviteReply? {
        // decode only returns 36 or 54 bytes, so buf[0] always exists.
        val buf = decode(text) ?: return null
        // v1: [v(1)][nonce(12)][seal(7+16)].
        if (buf[0] == Version && buf.size == Length) {
            // The 12 bytes after the version byte are the nonce, and the rest is ciphertext plus
            // the 16-byte tag, so a wrong secret or a single altered byte makes this return null.
            val plain = Aead.openWithNonce(
                key(secret, commitment),
                buf.copyOfRange(1, 13), buf.copyOfRange(13, buf.size)
            ) ?: return null
            if (plain.size != PlainLength) return null
            val mapping = plain[6].toInt() and 0xFF
            // The code is range-checked before fromCode, so only codes up to Dependent's reach it.
            if (mapping > StunMapping.Dependent.code) return null
            return InviteReply(
                address = InetAddress.getByAddress(plain.copyOfRange(0, 4)),
                port = ((plain[4].toInt() and 0xFF) shl 8) or (plain[5].toInt() and 0xFF),
                mapping = StunMapping.fromCode(plain[6])
            )
        }
        // v2: [v(2)][nonce(12)][seal(25+16)], plain = [v4(4)][port(2)][mapping(1)][v6(16)][v6port(2)].
        if (buf[0] == Version2 && buf.size == LengthV2) {
            // Since the labels differ, a frame sealed under the v1 key but marked as version 2
            // fails authentication here.
            val plain = Aead.openWithNonce(
                keyV2(secret, commitment),
                buf.copyOfRange(1, 13), buf.copyOfRange(13, buf.size)
            ) ?: return null
            if (plain.size != PlainLengthV2) return null
            val mapping = plain[6].toInt() and 0xFF
            if (mapping > StunMapping.Dependent.code) return null
            val v4 = plain.copyOfRange(0, 4)
            val v6 = plain.copyOfRange(7, 7 + 16)
            val v6Port = ((plain[23].toInt() and 0xFF) shl 8) or (plain[24].toInt() and 0xFF)
            // IPv4 is optional in v2: an all-zero slot becomes a null address, while the port and
            // mapping bytes are still read.
            val hasV4 = v4.any { it.toInt() != 0 }
            val hasV6 = v6.any { it.toInt() != 0 }
            // A v2 reply needs a non-zero IPv6 address and a port 1-65535.
            if (!hasV6 || v6Port !in 1..65535) return null
            return InviteReply(
                address = if (hasV4) InetAddress.getByAddress(v4) else null,
                port = ((plain[4].toInt() and 0xFF) shl 8) or (plain[5].toInt() and 0xFF),
                mapping = StunMapping.fromCode(plain[6]),
                v6 = DotNetIp.fromBytes(v6),
                v6Port = v6Port
            )
        }
        // A version byte that does not match the buffer size, such as version 2 in a 36-byte
        // buffer, is rejected.
        return null
    }

    /**
     Seal the newcomer's observed reachability for its own invitation code. When [InviteReply.v6] is
     present, this writes a v2 frame, which requires an IPv6 address and a port 1-65535; otherwise it
     writes a v1 frame, which requires an IPv4 address.
     */
    public fun seal(
        secret: ByteArray, commitment: ByteArray, reply: InviteReply,
        nonce: ByteArray = SecureRng.getBytes(12)
    ): String {
        require(reply.port in 0..65535 && nonce.size == 12 && reply.mapping.code in 0..2) {
            "reply code: a port 0-65535 and a 12-byte nonce"
        }
        // address gives 4 bytes for IPv4 and 16 for IPv6; the next check rejects an IPv6 value
        // placed in the IPv4 slot.
        val v4 = reply.address?.address
        require(v4 == null || (reply.address is Inet4Address && v4.size == 4)) { "reply code: the address must be IPv4" }
        // Big-endian port plus mapping code, shared by both frames; with the 4 address bytes this
        // forms the 7-byte v1 plaintext.
        val v4Part = byteArrayOf((reply.port ushr 8).toByte(), reply.port.toByte(), reply.mapping.code.toByte())
        val enc = Base64.getUrlEncoder().withoutPadding()
        val gift = reply.v6
        // No IPv6: the v1 frame.
        if (gift == null) {
            require(v4 != null) { "reply code: no address" }
            val plain = ByteUtil.concat(v4, v4Part)
            return enc.encodeToString(ByteUtil.concat(byteArrayOf(Version), nonce,
                Aead.sealWithNonce(key(secret, commitment), nonce, plain)))
        }
        val v6 = gift.address
        require(
            gift is Inet6Address && v6.size == 16 && reply.v6Port in 1..65535
        ) { "reply code: IPv6 address and a port 1-65535" }
        // A missing IPv4 address is written as zeros.
        val ip4 = v4 ?: ByteArray(4)
        // 25 bytes: IPv4 at 0-3, port at 4-5, mapping at 6, IPv6 at 7-22 and the IPv6 port at
        // 23-24, the same offsets open reads.
        val plain = ByteUtil.concat(ip4, v4Part, v6, byteArrayOf((reply.v6Port ushr 8).toByte(), reply.v6Port.toByte()))
        return enc.encodeToString(ByteUtil.concat(byteArrayOf(Version2), nonce,
            Aead.sealWithNonce(keyV2(secret, commitment), nonce, plain)))
    }

    private fun decode(text: String): ByteArray? {
        // The cap applies to the raw text before whitespace is stripped, so oversized input is
        // refused before any further work.
        if (text.length > MaxTextLength) return null
        val s = text.filterNot { it.isWhitespace() }
        // 36 bytes encode to exactly 48 characters and 54 bytes to 72, so only those two lengths
        // can be valid.
        if (s.length != TextLength && s.length != TextLengthV2) return null
        // Only the URL-safe alphabet without padding is accepted.
        if (!s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) return null
        return try {
            val buf = Base64.getUrlDecoder().decode(s)
            if (buf.size != Length && buf.size != LengthV2) null else buf
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Both keys derive 32 bytes from secret ‖ commitment with a per-version label, so each
     * version's frames open only under their own key.
     */
    public fun key(secret: ByteArray, commitment: ByteArray): ByteArray =
        Hashes.kdf(ByteUtil.concat(secret, commitment), Label, 32)

    public fun keyV2(secret: ByteArray, commitment: ByteArray): ByteArray =
        Hashes.kdf(ByteUtil.concat(secret, commitment), LabelV2, 32)

    public const val Version: Byte = 1
    public const val Version2: Byte = 2
    public const val Label = "brarator/invite-reply/v1"
    public const val LabelV2 = "brarator/invite-reply/v2"

    /**
     * IPv4 address (4) + port (2) + mapping code (1).
     */
    public const val PlainLength = 4 + 2 + 1

    /** The v2 plaintext: the v1 plaintext plus IPv6 (16) + its port (2). */
    public const val PlainLengthV2 = PlainLength + 16 + 2
    /** v1 wire length: 1 (v) + 12 (nonce) + 7 (plain) + 16 (tag). */
    public const val Length: Int = 1 + 12 + PlainLength + 16

    /**
     v2 wire length: the v1 layout with the plaintext grown by 18 bytes — a 16-byte IPv6 address and
     its 2-byte udp port. 1 + 12 + 25 + 16 = 54 bytes, 72 Base64url characters. IPv4 is optional;
     IPv6 is required, with a non-zero udp port.
     */
    public const val LengthV2: Int = 1 + 12 + PlainLengthV2 + 16

    public const val MaxTextLength = 128
    /**
     * Base64 length rounded up to whole 4-character groups: (36 + 2) / 3 * 4 = 48.
     */
    public const val TextLength = (Length + 2) / 3 * 4

    /** 72 Base64url characters. */
    public const val TextLengthV2 = (LengthV2 + 2) / 3 * 4
}

/*
 * Turns an invitation into a shareable link and back. buildInvite packs the first usable IPv6
 * address, the first usable IPv4 address, a big-endian port, a 16-byte secret and a 16-byte
 * commitment into a fixed 54-byte payload, Base64url-encodes it without padding and appends it to
 * BaseUrl; parseInvite reverses that. Parsing takes everything after the last slash, so a bare
 * code works as well as a full link, and any decode failure or wrong length yields null. An
 * all-zero address slot means that family is absent, and a zero port means the IPv4 port was left
 * unspecified.
 */
package com.brarator.app

import com.brarator.net.DotNetIp
import com.brarator.net.PexWire
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.b64
import com.brarator.protocol.slice
import com.brarator.protocol.unb64

/**
 Invite-link parse/build. The payload is IPv6 (16) ‖ IPv4 (4) ‖ port (2) ‖ secret (16) ‖ commitment (16),
 URL-safe Base64 without padding, appended to [BaseUrl].
 */
public object InviteLinks {
    public const val BaseUrl = "https://c.invite.example/"

    /** An invitation plus the contact to reach back to, or `null` for a malformed link. */
    public fun parseInvite(link: String): ParsedInvite? {
        val s = link.trim()
        val slash = s.lastIndexOf('/')
        val code = if (slash >= 0) s.substring(slash + 1) else s
        val bytes = try {
            base64UrlDecode(code)
        } catch (_: Exception) {
            return null
        }
        // A valid payload is always exactly 54 bytes, which is 72 Base64url characters; any other
        // length is rejected here.
        if (bytes.size != PayloadLength) return null

        val v6Bytes = slice(bytes, 0, 16)
        val v4Bytes = slice(bytes, 16, 20)
        // A wire port of 0 means the port is unknown; the default port is used instead.
        val portKnown = ((bytes[20].toInt() and 0xFF) shl 8 or (bytes[21].toInt() and 0xFF)) != 0
        // Big-endian, high byte first: bytes 0x1F and 0x90 give 8080.
        val port = if (portKnown) {
            (bytes[20].toInt() and 0xFF shl 8) or (bytes[21].toInt() and 0xFF)
        } else {
            54345
        }
        val candidates = mutableListOf<String>()
        // The IPv6 candidate always uses the fixed port 54346.
        if (v6Bytes.any { it.toInt() != 0 }) {
            candidates += "[${DotNetIp.formatV6(v6Bytes)}]:54346"
        }
        // Only non-zero address slots produce a dial candidate, so a link with both slots zeroed
        // parses to an empty candidate list.
        if (v4Bytes.any { it.toInt() != 0 }) {
            candidates += "${DotNetIp.formatV4(v4Bytes)}:$port"
        }
        return ParsedInvite(
            slice(bytes, 22, 38),
            slice(bytes, 38, 54),
            candidates,
            portKnown,
        )
    }

    /**
     Group-invite link carrying the first usable IPv6 and the first usable IPv4 candidate from [ips].
     The port written is the IPv4 candidate's port, or 54345 when there is none.
     */
    public fun buildInvite(
        secret: ByteArray,
        commitment: ByteArray,
        ips: List<String>,
        /** When set and an IPv4 address is present, the wire port is written as 0. */
        v4PortVaries: Boolean = false,
    ): String {
        require(secret.size == 16 && commitment.size == 16) { "bad invite secret/commitment length" }
        var v6 = ByteArray(16)
        var v4 = ByteArray(4)
        var port = 54345
        for (raw in ips) {
            val cand = PexWire.parse(raw) ?: continue
            // Scoped (link-local) IPv6 is skipped.
            if (PexWire.isScopedV6(cand.address)) continue
            val ipBytes = cand.address?.address ?: continue
            // Only the first address of each family is kept, because a later one finds its slot no
            // longer all zero.
            if (ipBytes.size == 16 && v6.all { it.toInt() == 0 }) {
                v6 = ipBytes
                // An IPv6 endpoint does not set the port.
            } else if (ipBytes.size == 4 && v4.all { it.toInt() == 0 }) {
                v4 = ipBytes
                port = cand.port
            }
        }
        // A zero port makes parseInvite report the port as unknown and fall back to 54345.
        if (v4PortVaries && v4.any { it.toInt() != 0 }) port = 0
        val payload = ByteUtil.concat(v6, v4, byteArrayOf((port ushr 8).toByte(), port.toByte()), secret, commitment)
        return BaseUrl + base64UrlEncode(payload)
    }

    // URL-safe Base64 without padding.
    private fun base64UrlEncode(data: ByteArray): String =
        b64(data).replace('+', '-').replace('/', '_').trimEnd('=')

    private fun base64UrlDecode(text: String): ByteArray {
        val standard = text.replace('-', '+').replace('_', '/')
        // Restores the '=' padding trimmed on encode: a 70-character code gets "==" and a
        // 71-character one gets "=".
        val padded = when (standard.length % 4) {
            2 -> "$standard=="
            3 -> "$standard="
            0 -> standard
            else -> standard
        }
        return unb64(padded)
    }

    public const val PayloadLength: Int = 54
}

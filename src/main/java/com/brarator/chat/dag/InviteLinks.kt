/*
 * Packs at most one IPv6 address, one IPv4 address, one port and a 20-byte secret into a 42-byte
 * payload, and appends its base64url form to BASE_URL. Parsing reverses the same steps.
 * buildInvite and buildBootstrap both go through encodePayload and differ only in the secret they
 * pass. parseInvite and parseBootstrap both go through decodePayload, then accept or reject the
 * link by whether the secret is all zero. The object keeps no state, so calls need no order.
 */
package com.brarator.chat.dag

import android.util.Base64
import android.util.Log
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Multi-address invite links.
 *
 * URL: `<BASE_URL><base64url-no-padding>`
 *
 * Binary payload (42 bytes):
 * - 16 bytes: IPv6 (zeros if none)
 * -  4 bytes: IPv4 (zeros if none)
 * -  2 bytes: port (big-endian)
 * - 20 bytes: 160-bit context id (secret for authenticated links)
 *
 * For unauthenticated "bootstrap" shares, set secret20 to 20 zero bytes. parseBootstrap() will
 * return the IPs of such links.
 */
object InviteLinks {

    const val BASE_URL = "https://c.chatinvite.example/"

    data class ParsedInvite(
        val key: ByteArray,
        val ips: List<String>
    )

    data class ParsedBootstrap(
        val ips: List<String>
    )

    fun buildInvite(key: ByteArray, ips: List<String>): String {
        require(key.size == 20) { "Secret key must be exactly 20 bytes" }
        return BASE_URL + encodePayload(key, ips)
    }

    fun buildBootstrap(ips: List<String>): String {
        return BASE_URL + encodePayload(ByteArray(20), ips)
    }

    private fun encodePayload(secret20: ByteArray, ips: List<String>): String {
        var v6: Inet6Address? = null
        var v4: Inet4Address? = null
        var port = 54345

        ips.forEach { ipStr ->
            try {
                // Accept: "1.2.3.4:54345", "[::1]:54346", "udp:1.2.3.4:54345"
                val clean = ipStr
                    .removePrefix("udp:")
                    .removePrefix("[")
                val parts = if (clean.contains("]:")) {
                    listOf(clean.substringBefore("]")) + listOf(clean.substringAfter("]:"))
                } else {
                    clean.split(":")               // naive for bare v4:port
                }
                val addr = InetAddress.getByName(parts[0])
                // Only the first IPv6 entry and the first IPv4 entry are kept; later ones of the
                // same family are ignored.
                if (addr is Inet6Address && v6 == null) v6 = addr
                else if (addr is Inet4Address && v4 == null) {
                    v4 = addr
                    // The single encoded port comes only from the first IPv4 entry. Otherwise it
                    // stays 54345.
                    if (parts.size > 1) port = parts[1].toInt()
                }
            } catch (_: Exception) {}
        }

        // Layout is IPv6 (16), IPv4 (4), port (2), secret (20), giving 42 bytes. These are the
        // same offsets decodePayload reads back.
        val buf = ByteBuffer.allocate(16 + 4 + 2 + 20)
        buf.put(v6?.address ?: ByteArray(16))
        buf.put(v4?.address ?: ByteArray(4))
        // A port above 32767 wraps to a negative short. For example, 54345 is stored as -11191,
        // and decodePayload's 0xFFFF mask turns it back into 54345.
        buf.putShort(port.toShort())
        buf.put(secret20)

        // 42 bytes is a multiple of 3, so the text is exactly 56 characters with no padding to
        // drop.
        return Base64.encodeToString(buf.array(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun parseInvite(url: String): ParsedInvite? {
        val parsed = decodePayload(url) ?: return null
        // decodePayload is shared, so every decodable link is accepted by exactly one of
        // parseInvite or parseBootstrap.
        if (parsed.first.all { it == 0.toByte() }) {
            android.util.Log.w("BraratorNet", "parseInvite REJECT: all-zero secret (this is a BOOTSTRAP link, not an invite)")
            return null
        }
        android.util.Log.i("BraratorNet", "parseInvite OK ips=${parsed.second}")
        return ParsedInvite(parsed.first, parsed.second)
    }

    fun parseBootstrap(url: String): ParsedBootstrap? {
        val parsed = decodePayload(url) ?: return null
        if (!parsed.first.all { it == 0.toByte() }) return null
        return ParsedBootstrap(parsed.second)
    }

    private fun decodePayload(url: String): Pair<ByteArray, List<String>>? {
        android.util.Log.i("BraratorNet", "decodePayload len=${url.length} startsOk=${url.startsWith(BASE_URL)}")
        if (!url.startsWith(BASE_URL)) { android.util.Log.w("BraratorNet", "decodePayload REJECT: bad prefix"); return null }
        val b64 = url.substring(BASE_URL.length)
        val bytes = runCatching {
            Base64.decode(b64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }.getOrNull() ?: run { android.util.Log.w("BraratorNet", "decodePayload REJECT: base64 decode failed"); return null }
        // The exact length check guarantees that the fixed reads below never run past the buffer.
        if (bytes.size != 16 + 4 + 2 + 20) { android.util.Log.w("BraratorNet", "decodePayload REJECT: size=${bytes.size} (want 42)"); return null }

        val buf = ByteBuffer.wrap(bytes)
        val v6 = ByteArray(16).also { buf.get(it) }
        val v4 = ByteArray(4).also { buf.get(it) }
        val port = buf.short.toInt() and 0xFFFF
        val secret = ByteArray(20).also { buf.get(it) }

        val ips = mutableListOf<String>()
        if (v4.any { it != 0.toByte() }) {
            runCatching { ips.add("${InetAddress.getByAddress(v4).hostAddress}:$port") }
        }
        // The payload holds one port, so the IPv6 entry always carries the fixed port 54346. The
        // IPv4 entry, added first, uses the decoded port.
        if (v6.any { it != 0.toByte() }) {
            runCatching { ips.add("[${InetAddress.getByAddress(v6).hostAddress}]:54346") }
        }
        return Pair(secret, ips)
    }
}

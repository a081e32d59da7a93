/*
 * Encodes STUN Binding Requests, decodes Binding Success Responses, and sorts the returned
 * addresses into publicly usable or not. A caller builds a request and keys it by transactionId.
 * On receipt it screens the datagram with isStunResponse before parseMappedAddress reads the
 * mapping, and isPublicRoutableV4 or isGlobalV6 then judges the result. The server list comes from
 * servers, which reads a volatile override set by overrideForTests and falls back to
 * defaultServers.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/// RFC 5389 STUN (the bit our peers need): build a Binding Request, and read
/// the XOR-MAPPED-ADDRESS out of the success response.
/// The public standard servers, plus the message codec.
object Stun {
    /**
     * Order matters: clients start at a rotating index into this list and take the first entries
     * that resolve to distinct IPv4 addresses.
     */
    val defaultServers: Array<Pair<String, Int>> = arrayOf(
        Pair("stun.l.google.com", 19302),
        Pair("stun.cloudflare.com", 3478),
        Pair("stun1.l.google.com", 19302),
    )

    /// Test-only replacement for the server list; null means the defaults.
    @Volatile
    private var overrideServers: Array<Pair<String, Int>>? = null

    /**
     * Read fresh on every access, so an override takes effect for the next round without any
     * restart.
     */
    val servers: Array<Pair<String, Int>> get() = overrideServers ?: defaultServers

    /// Parse `host:port,host:port` (e.g. "127.0.0.1:54345,127.0.0.1:54346").
    /// Hosts must be strict IPv4 literals; 1 to 8 entries.
    /// Returns true if accepted. Test-only entry point.
    fun overrideForTests(list: String): Boolean {
        // Entries collect in a local list first, so a rejected input leaves the previous override
        // in place.
        val parsed = ArrayList<Pair<String, Int>>()
        for (s in list.split(',')) {
            val t = s.trim()
            // Blank entries, such as the one after a trailing comma, are skipped rather than
            // rejected.
            if (t.isEmpty()) continue
            val colon = t.lastIndexOf(':')
            val ip = if (colon > 0) SweepTargets.parseStrictV4(t.substring(0, colon)) else null
            val port = if (colon > 0) SweepTargets.tryParsePort(t.substring(colon + 1)) else null
            if (ip == null || port == null) return false
            parsed.add(DotNetIp.format(ip) to port)
        }
        // A list of only blanks yields zero entries and is refused, as is any list with a ninth
        // entry.
        if (parsed.isEmpty() || parsed.size > 8) return false
        overrideServers = parsed.toTypedArray()
        return true
    }

    /// Arbitrary non-well-known ports (any fixed distinct pair works).
    const val Port4 = 54345
    const val Port6 = 54346

    private val magicCookie = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)

    /// The 12-byte transaction id as hex (correlates request/response).
    /// Input shorter than 20 bytes -> null.
    fun transactionId(message: ByteArray): String? {
        if (message.size < 20) return null
        // The id sits in bytes 8 through 19, after the type, length and cookie fields, so a
        // request and its response give the same key.
        return hexUpper(message.copyOfRange(8, 20))
    }

    /// Build a Binding Request: type 0x0001, length 0, the magic cookie, and a
    /// fresh 12-byte transaction id held by the caller.
    fun buildBindingRequest(): ByteArray {
        // With no attributes the message is exactly the 20-byte header, which is why the length
        // field stays zero.
        val msg = ByteArray(20)
        msg[0] = 0x00; msg[1] = 0x01               // type
        msg[2] = 0x00; msg[3] = 0x00               // length
        magicCookie.copyInto(msg, 4)               // cookie
        // Each call draws new id bytes, so two requests in one round get separate pending keys.
        NetRandom.bytes(12).copyInto(msg, 8)       // transaction id
        return msg
    }

    /// True when `data` is at least a full header, carries the STUN magic
    /// cookie and has the Binding Success Response type (0x0101).
    fun isStunResponse(data: ByteArray): Boolean {
        if (data.size < 20) return false
        // Bytes 4 to 7 must equal the cookie exactly, so a datagram from another protocol on the
        // same socket fails here.
        if (data[4] != magicCookie[0] || data[5] != magicCookie[1] ||
            data[6] != magicCookie[2] || data[7] != magicCookie[3]
        ) return false
        return data[0].toInt() == 0x01 && data[1].toInt() == 0x01
    }

    /// Pull the XOR-MAPPED-ADDRESS from a Binding Success Response. Walks the
    /// attributes, XOR-decodes the port and IPv4. Null if no IPv4 mapping is found.
    fun parseMappedAddress(data: ByteArray): java.net.InetSocketAddress? {
        // Reads the big-endian body length from bytes 2 and 3, so the buffer must hold at least 4
        // bytes.
        val length = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        // Clamping to data.size stops a declared length longer than the datagram from walking past
        // the buffer.
        val end = minOf(data.size, 20 + length)
        var i = 20
        while (i + 4 <= end) {
            val type = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            val attrLen = ((data[i + 2].toInt() and 0xFF) shl 8) or (data[i + 3].toInt() and 0xFF)
            i += 4
            // XOR-MAPPED-ADDRESS is attribute type 0x0020; a value under 8 bytes cannot hold
            // family, port and an IPv4 address, so it is stepped over.
            if (type == 0x0020 && attrLen >= 8 && i + 8 <= data.size) {
                // Byte 0 of the value is reserved, so the family is read from byte 1.
                val family = data[i + 1].toInt()
                if (family == 0x01) { // IPv4
                    // The port is XORed with the cookie's top 16 bits, and each address byte with
                    // the matching cookie byte.
                    val port = (((data[i + 2].toInt() and 0xFF) shl 8) or
                        (data[i + 3].toInt() and 0xFF)) xor 0x2112
                    val ip = ByteArray(4)
                    for (k in 0 until 4) ip[k] = (data[i + 4 + k].toInt() xor magicCookie[k].toInt()).toByte()
                    // Only the first IPv4 mapping is returned; an IPv6 mapping is stepped over and
                    // the walk goes on.
                    return java.net.InetSocketAddress(java.net.InetAddress.getByAddress(ip), port)
                }
            }
            // Values are padded to a multiple of 4: attrLen 5 adds 3 padding bytes for an 8-byte
            // step, and attrLen 8 adds none.
            i += attrLen + (4 - attrLen % 4) % 4
        }
        return null
    }

    /// True when `address` is a PUBLIC routable IPv4: loopback(127),
    /// RFC1918(10/172.16-31/192.168), CGNAT(100.64/10), link-local(169.254),
    /// TEST-NET(192.0.2 / 198.51.100 / 203.0.113), benchmarking(198.18/15),
    /// multicast/reserved(224+), and unspecified(0.x) are all rejected. A STUN
    /// mapping that resolves to any of these is useless for a WAN invite.
    fun isPublicRoutableV4(address: java.net.InetAddress): Boolean {
        if (address !is java.net.Inet4Address) return false
        // Masking with 0xFF turns signed bytes into 0 to 255, so 203 is not read as -53.
        val b = address.address.map { it.toInt() and 0xFF }
        if (b[0] == 0 || b[0] == 127) return false
        if (b[0] == 10) return false
        if (b[0] == 172 && b[1] in 16..31) return false
        if (b[0] == 192 && b[1] == 168) return false
        if (b[0] == 100 && b[1] in 64..127) return false
        if (b[0] == 169 && b[1] == 254) return false
        if (b[0] == 192 && b[1] == 0 && b[2] == 2) return false
        if (b[0] == 198 && b[1] == 51 && b[2] == 100) return false
        if (b[0] == 203 && b[1] == 0 && b[2] == 113) return false
        // 198.18/15 covers second octets 18 and 19.
        if (b[0] == 198 && (b[1] == 18 || b[1] == 19)) return false
        if (b[0] >= 224) return false
        return true
    }

    /// True when `address` is a GLOBAL unicast IPv6: not loopback, link-local,
    /// site-local, multicast, Teredo or unique-local (fc00::/7).
    fun isGlobalV6(address: java.net.InetAddress): Boolean {
        if (address !is java.net.Inet6Address) return false
        val b = address.address
        val b0 = b[0].toInt() and 0xFF
        val b1 = b[1].toInt() and 0xFF
        val linkLocal = b0 == 0xFE && (b1 and 0xC0) == 0x80
        val siteLocal = b0 == 0xFE && (b1 and 0xC0) == 0xC0
        val multicast = b0 == 0xFF
        // Teredo addresses sit in 2001:0000::/32, matched on the first four bytes.
        val teredo = b0 == 0x20 && b1 == 0x01 && b[2] == 0.toByte() && b[3] == 0.toByte()
        if (DotNetIp.isLoopback(address) || linkLocal || siteLocal || multicast || teredo) return false
        // Masking off the low bit of the first byte matches both fc and fd, which is fc00::/7;
        // anything still left counts as global.
        return (b0 and 0xFE) != 0xFC
    }
}

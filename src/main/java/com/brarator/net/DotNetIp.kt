/*
 * IP address and endpoint text in the forms the other nodes write: dotted IPv4, RFC 5952 IPv6
 * (lower case, the longest zero run as "::", a dotted tail for IPv4-mapped addresses, "%scope" when
 * set) and "[v6]:port". Parsing takes literals only and never asks DNS.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/** Literal IP parsing and formatting shared by the transports, the registry and invites. */
object DotNetIp {

    /** Text of [address]; IPv6 with its scope id when it has one. */
    fun format(address: InetAddress): String = when (address) {
        is Inet6Address -> formatV6(address.address) + if (address.scopeId != 0) "%${address.scopeId}" else ""
        else -> formatV4(address.address)
    }

    /** "a.b.c.d:port", or "[v6]:port". */
    fun formatEndpoint(endpoint: InetSocketAddress): String {
        val address = endpoint.address ?: return "${endpoint.hostString}:${endpoint.port}"
        return if (address is Inet6Address) "[${format(address)}]:${endpoint.port}" else "${format(address)}:${endpoint.port}"
    }

    /** Dotted text of 4 address bytes. */
    fun formatV4(bytes: ByteArray): String = bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }

    /** RFC 5952 text of 16 address bytes. */
    fun formatV6(bytes: ByteArray): String {
        val words = IntArray(8) { ((bytes[2 * it].toInt() and 0xFF) shl 8) or (bytes[2 * it + 1].toInt() and 0xFF) }
        // IPv4-mapped (::ffff:a.b.c.d) keeps its dotted tail.
        if (words.take(5).all { it == 0 } && words[5] == 0xFFFF)
            return "::ffff:" + formatV4(bytes.copyOfRange(12, 16))
        // The longest run of two or more zero words becomes "::" (the first of equal runs).
        var bestStart = -1; var bestLen = 1
        var i = 0
        while (i < 8) {
            if (words[i] != 0) { i++; continue }
            var j = i
            while (j < 8 && words[j] == 0) j++
            if (j - i > bestLen) { bestStart = i; bestLen = j - i }
            i = j
        }
        if (bestStart < 0) return words.joinToString(":") { Integer.toHexString(it) }
        val head = (0 until bestStart).joinToString(":") { Integer.toHexString(words[it]) }
        val tail = (bestStart + bestLen until 8).joinToString(":") { Integer.toHexString(words[it]) }
        return "$head::$tail"
    }

    /** The address of 4 or 16 bytes; 16 bytes stay IPv6 even when IPv4-mapped. */
    fun fromBytes(bytes: ByteArray): InetAddress =
        if (bytes.size == 16) Inet6Address.getByAddress(null, bytes, -1) else InetAddress.getByAddress(bytes)

    /** 127.0.0.0/8, ::1, or an IPv4-mapped loopback address. */
    fun isLoopback(address: InetAddress): Boolean {
        val b = address.address
        return when {
            b.size == 4 -> b[0].toInt() == 127
            address.isLoopbackAddress -> true
            else -> b.take(10).all { it.toInt() == 0 } && b[10].toInt() == -1 && b[11].toInt() == -1 && b[12].toInt() == 127
        }
    }

    /** An IPv4 or IPv6 literal (IPv6 may be bracketed), or null; never a DNS lookup. */
    fun tryParse(text: String?): InetAddress? {
        if (text.isNullOrEmpty()) return null
        if (text.startsWith("[") && text.endsWith("]")) return parseV6(text.substring(1, text.length - 1))
        return if (':' in text) parseV6(text) else parseV4(text)
    }

    /** "a.b.c.d:port", "[v6]:port", or a bare literal with port 0; null on anything else. */
    fun tryParseEndpoint(text: String?): InetSocketAddress? {
        if (text.isNullOrEmpty()) return null
        var host = text
        var port = 0
        val colon = text.lastIndexOf(':')
        if (text.startsWith("[")) {
            val close = text.indexOf(']')
            if (close < 0) return null
            host = text.substring(1, close)
            val rest = text.substring(close + 1)
            if (rest.isNotEmpty()) {
                if (!rest.startsWith(":")) return null
                port = parsePort(rest.substring(1)) ?: return null
            }
            return InetSocketAddress(parseV6(host) ?: return null, port)
        }
        if (colon >= 0 && text.indexOf(':') == colon) {
            host = text.substring(0, colon)
            port = parsePort(text.substring(colon + 1)) ?: return null
        }
        return InetSocketAddress(tryParse(host) ?: return null, port)
    }

    /** An IPv6 literal, with an optional numeric "%scope", kept as IPv6 even when IPv4-mapped. */
    fun parseV6(text: String): Inet6Address? {
        var s = text
        var scope = -1
        val pct = s.indexOf('%')
        if (pct >= 0) {
            scope = s.substring(pct + 1).toIntOrNull()?.takeIf { it >= 0 } ?: return null
            s = s.substring(0, pct)
        }
        val bytes = v6Bytes(s) ?: return null
        return Inet6Address.getByAddress(null, bytes, scope)
    }

    private fun parseV4(text: String): Inet4Address? =
        v4Bytes(text)?.let { InetAddress.getByAddress(it) as Inet4Address }

    private fun v4Bytes(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val p = parts[i]
            if (p.isEmpty() || p.length > 3 || !p.all { it in '0'..'9' }) return null
            val v = p.toInt()
            if (v > 255) return null
            out[i] = v.toByte()
        }
        return out
    }

    private fun v6Bytes(text: String): ByteArray? {
        if (text.isEmpty()) return null
        var s = text
        val out = ByteArray(16)
        var tailV4: ByteArray? = null
        // A dotted IPv4 tail fills the last two words.
        val lastColon = s.lastIndexOf(':')
        if (lastColon >= 0 && '.' in s.substring(lastColon + 1)) {
            tailV4 = v4Bytes(s.substring(lastColon + 1)) ?: return null
            s = s.substring(0, lastColon + 1) + "0:0"
        }
        val double = s.indexOf("::")
        if (double >= 0 && s.indexOf("::", double + 1) >= 0) return null
        fun words(part: String): List<Int>? {
            if (part.isEmpty()) return emptyList()
            return part.split(':').map { w ->
                if (w.isEmpty() || w.length > 4 || !w.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                w.toInt(16)
            }
        }
        val words: List<Int> = if (double >= 0) {
            val head = words(s.substring(0, double)) ?: return null
            val tail = words(s.substring(double + 2)) ?: return null
            if (head.size + tail.size > 7) return null
            head + List(8 - head.size - tail.size) { 0 } + tail
        } else {
            words(s)?.takeIf { it.size == 8 } ?: return null
        }
        for (i in 0 until 8) {
            out[2 * i] = (words[i] shr 8).toByte()
            out[2 * i + 1] = words[i].toByte()
        }
        tailV4?.copyInto(out, 12)
        return out
    }

    private fun parsePort(text: String): Int? =
        text.takeIf { it.isNotEmpty() && it.length <= 5 && it.all { c -> c in '0'..'9' } }?.toInt()?.takeIf { it <= 65535 }
}

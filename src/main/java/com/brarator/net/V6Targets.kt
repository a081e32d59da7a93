/*
 * Checks IPv6 targets that users type, in two steps. parseInput checks only syntax and returns the
 * address and an optional port. refusal then decides whether that address may be used, so callers
 * need both calls in that order.
 */
package com.brarator.net

import java.net.Inet6Address
import java.net.InetAddress

/** Typed IPv6 address validation. */
object V6Targets {
    const val MaxInputLength = 64

    /**
     * Strict parse: a bare IPv6 address (compressed/full) or the bracketed
     * authority form "[addr]:port". Rejects scope ids (%zone) and anything else.
     */
    fun parseInput(input: String): Pair<InetAddress, Int?>? {
        val text = input.trim()
        // Empty input and input longer than MaxInputLength are rejected before any parsing.
        if (text.isEmpty() || text.length > MaxInputLength) {
            return null
        }
        // Only hex digits, colons, dots and brackets pass, so text with '%' fails here before the
        // scope check.
        if (!text.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.'
                    || it == '[' || it == ']' }) {
            return null
        }

        var host = text
        var port: Int? = null

        if (text[0] == '[') {
            val close = text.indexOf(']')
            // Exactly one '[' (at index 0) and one ']' may appear, so for example "[::1]]" is
            // refused.
            if (close < 0 || text.indexOf('[', 1) >= 0 ||
                text.indexOf(']', close + 1) >= 0) {
                return null
            }
            host = text.substring(1, close)
            val rest = text.substring(close + 1)
            if (rest.isNotEmpty()) {
                // Text after ']' must be ':' followed by a port that tryParsePort accepts, or the
                // whole input fails. With nothing after ']', the port stays null.
                if (rest[0] != ':') return null
                port = SweepTargets.tryParsePort(rest.substring(1))
                if (port == null) return null
            }
        } else if (text.contains('[') || text.contains(']')) {
            return null
        }

        // Requiring a colon keeps plain dotted IPv4 text out.
        if (!host.contains(':')) {
            return null
        }

        val address = DotNetIp.parseV6(host) ?: return null
        if (address.scopeId != 0) {
            return null // scope ids are never valid here
        }
        return Pair(address, port)
    }

    fun refusal(target: InetAddress, ownLocal: List<InetAddress>? = null): String? {
        if (target !is Inet6Address) {
            return "Only an IPv6 address can be used here."
        }
        val b = target.address.map { it.toInt() and 0xFF }

        // The top three bits must be 001 (2000::/3). Anything outside that range counts as local
        // or special.
        val global = (b[0] and 0xE0) == 0x20
        val documentation = (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0D && b[3] == 0xB8) ||
                (b[0] == 0x3F && b[1] == 0xFF && ((b[2] and 0xF0) == 0x00))
        val benchmark = b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x00 && b[3] == 0x02 &&
                b[4] == 0x00 && b[5] == 0x00
        val teredo = b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x00 && b[3] == 0x00
        val allZero = (0..9).all { b[it] == 0 }
        // Ten zero bytes followed by two 0xFF bytes mark an IPv4-mapped address.
        val mapped = allZero && b[10] == 0xFF && b[11] == 0xFF

        if (mapped || !global || documentation || benchmark || teredo) {
            return "That is not a public IPv6 address (local, example, special or IPv4-in-IPv6 addresses can't be used)."
        }

        // Both sides go through the same format and stripScope steps, so they compare as equal
        // strings. Non-IPv6 entries are skipped, and a null ownLocal skips the self check.
        val text = EndpointRegistry.stripScope(DotNetIp.format(target))
        if (ownLocal != null && ownLocal.any { it is Inet6Address &&
                EndpointRegistry.stripScope(DotNetIp.format(it)) == text }) {
            return "That is this device's own address. Enter the other person's."
        }
        return null
    }
}

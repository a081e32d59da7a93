/*
 * Turns the user's typed target text into an IPv4 address and optional port, then decides whether
 * that address may be swept. parseInput trims the text and splits it at the first colon, passing
 * the address to parseStrictV4 and the port to tryParsePort, and fails as a whole if either part
 * fails. refusal then judges the parsed address against the device's own public and local
 * addresses. Nothing here does a DNS lookup, because getByAddress only wraps the four bytes it is
 * given.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.InetAddress

/**
 * The manual sweep's target vocabulary: strict parsing and host refusals.
 * Everything here is pure logic over a typed [InetAddress].
 *
 * Strict on input and conservative on hosts: public IPv4 (and optional
 * port) only, explicit address entry only. [refusal] is the one
 * classification every consumer shares, so callers can never classify
 * the same target differently.
 */
object SweepTargets {
    /**
     * Strict dotted-quad parse: exactly four parts, each 1–3 ASCII digits
     * ≤ 255 (no leading '+'/'-', no spaces, no hex/octal). Avoids
     * `InetAddress.getByName`, which goes out to DNS for anything that
     * isn't syntactically a literal.
     */
    fun parseStrictV4(text: String): InetAddress? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (i in 0 until 4) {
            val p = parts[i]
            // Empty parts catch inputs like "1..2.3", and the three-character cap keeps each part
            // at 999 or below before the range check.
            if (p.isEmpty() || p.length > 3) return null
            if (!p.all { it in '0'..'9' }) return null
            // toInt cannot overflow on at most three ASCII digits, and leading zeros are read as
            // decimal, so "010" is 10.
            val v = p.toInt()
            if (v > 255) return null
            // toByte keeps the low eight bits, so 200 is stored as the signed byte -56, which is
            // the same bit pattern getByAddress expects.
            bytes[i] = v.toByte()
        }
        return InetAddress.getByAddress(bytes)
    }

    /** Parse `1..65535` as a port, or null. */
    fun tryParsePort(text: String): Int? {
        // The five-digit cap plus the digit check keep toInt within Int range, and the range test
        // sends "0" and "65536" to null.
        if (text.isEmpty() || text.length > 5) return null
        if (!text.all { it in '0'..'9' }) return null
        val v = text.toInt()
        return if (v in 1..65535) v else null
    }

    /**
     * Parse the manual sweep's target field.
     *
     * Grammar: `a.b.c.d` (no port) or `a.b.c.d:port`, strict dotted-quad
     * ([parseStrictV4]). Returns null for anything else, including a bare
     * hostname. A present-but-non-numeric or out-of-range port is rejected
     * rather than silently dropped.
     */
    fun parseInput(input: String): Pair<InetAddress, Int?>? {
        val text = input.trim()
        if (text.isEmpty() || text.length > 21) return null // "255.255.255.255:65535"
        val colon = text.indexOf(':')
        val address = parseStrictV4(if (colon < 0) text else text.substring(0, colon))
            ?: return null
        if (colon < 0) return address to null
        val port = tryParsePort(text.substring(colon + 1)) ?: return null
        return address to port
    }

    /**
     * The host refusals a manual sweep enforces: IPv4 literal only,
     * public-routable per [Stun.isPublicRoutableV4], `192.0.0.0/24` and
     * `192.88.99.0/24` excluded, and never this device's own addresses.
     * Returns the refusal reason, or null when sendable.
     */
    fun refusal(
        target: InetAddress,
        ownPublic: InetAddress?,
        ownLocal: List<InetAddress>? = null,
    ): String? {
        // Non-IPv4 targets are refused before any byte is inspected.
        val v4 = target as? Inet4Address ?: return "Only an IPv4 address can be used here."
        val bytes = v4.address
        // Bytes are masked with 0xFF before comparing with 192 because Kotlin bytes are signed,
        // and 192 is stored as -64.
        val rfc7526 = (bytes[0].toInt() and 0xFF) == 192 &&
                bytes[1] == 0.toByte() && bytes[2] == 0.toByte()
        // 6to4 relay anycast range 192.88.99.0/24.
        val anycast6to4 = (bytes[0].toInt() and 0xFF) == 192 &&
                (bytes[1].toInt() and 0xFF) == 88 && (bytes[2].toInt() and 0xFF) == 99
        if (!Stun.isPublicRoutableV4(target) || rfc7526 || anycast6to4) {
            return "That is not a public internet address " +
                "(home-network, shared, reserved or special addresses can't be used)."
        }
        // InetAddress equality compares the address, so an own public address held in a different
        // object still matches.
        if (ownPublic != null && ownPublic == target) {
            return "That is your own public address. Enter the other person's."
        }
        // Any of this device's local addresses.
        if (ownLocal?.any { it == target } == true) {
            // A null ownLocal skips this check, and because of the order, a special-range address
            // gets the generic message even if it is also local.
            return "That is this device's own address. Enter the other person's."
        }
        return null
    }

}

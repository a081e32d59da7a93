/*
 * Converts IPv6 text, including a bracketed endpoint form on the fixed port NODE_PORT, into 16
 * bytes and back, and picks one address from candidate lists. parse accepts only hex groups and at
 * most one `::`. parseNodeEndpoint strips the brackets and port and then calls parse.
 */
package com.brarator.android.fieldtest

/** An IPv6 address as 16 big-endian bytes. */
object V6Addr {
    const val NODE_PORT = 54346

    /** A textual address into 16 bytes, or null. Only full form and `::`. */
    fun parse(text: String?): ByteArray? {
        // The upper limit of 39 is eight four-digit groups plus seven colons, and the lower limit
        // of 2 admits a bare `::`.
        if (text == null || text.length !in 2..39) return null
        // Dots are not allowed, so any form ending in a dotted IPv4 part is rejected.
        if (text.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' && it != ':' }) return null
        // `::` may appear at most once; zone ids ("%wlan0") stay outside.
        val dbl = text.indexOf("::")
        if (dbl >= 0 && text.indexOf("::", dbl + 1) >= 0) return null
        val head: List<Int>
        val tail: List<Int>
        if (dbl >= 0) {
            head = parseGroups(text.substring(0, dbl)) ?: return null
            tail = parseGroups(text.substring(dbl + 2)) ?: return null
            // With `::` present, at most seven explicit groups may remain. For example, "fe80::1"
            // gives head [0xfe80], tail [1] and six zero groups between them.
            if (head.size + tail.size > 7) return null
        } else {
            head = parseGroups(text) ?: return null
            tail = emptyList()
            if (head.size != 8) return null
        }
        // `::` stands for at least one group, so it cannot stand for zero.
        val all = head + List(8 - head.size - tail.size) { 0 } + tail
        return ByteArray(16).also { out ->
            all.forEachIndexed { i, g -> out[i * 2] = (g ushr 8).toByte(); out[i * 2 + 1] = g.toByte() }
        }
    }

    private fun parseGroups(part: String): List<Int>? {
        if (part.isEmpty()) return emptyList()
        // An empty piece, such as one left by a single leading or trailing colon, fails the 1..4
        // length check. The non-local return then makes parseGroups, and so parse, return null.
        return part.split(':').map { if (it.length !in 1..4) return null; it.toInt(16) }
    }

    /** A node endpoint string into the address bytes, or null. */
    fun parseNodeEndpoint(text: String?): ByteArray? {
        if (text == null || text.length > 48 || !text.startsWith("[")) return null
        val close = text.indexOf(']')
        // The text after the bracket must be exactly ":54346", so any other port or trailing text
        // is refused.
        if (close < 0 || text.substring(close + 1) != ":$NODE_PORT") return null
        return parse(text.substring(1, close))
    }

    fun nodeEndpoint(address: ByteArray): String {
        require(address.size == 16)
        return "[${V6.text(address)}]:$NODE_PORT"
    }

    /**
     * The first global candidate that is active and not temporary, else the
     * first active one, else the first not temporary, else the first global
     * one; null when no candidate is global.
     */
    fun pick(candidates: List<ByteArray>, active: List<ByteArray>, temporary: List<ByteArray>): ByteArray? {
        val global = candidates.filter(V6::isGlobal)
        // contentEquals is needed because ByteArray equality compares identity, not bytes.
        fun inList(a: ByteArray, xs: List<ByteArray>) = xs.any { it.contentEquals(a) }
        return global.firstOrNull { inList(it, active) && !inList(it, temporary) }
            ?: global.firstOrNull { inList(it, active) }
            ?: global.firstOrNull { !inList(it, temporary) }
            ?: global.firstOrNull()
    }

    /** The upper 64 bits. */
    fun prefix64(address: ByteArray) = address.copyOfRange(0, 8)
}

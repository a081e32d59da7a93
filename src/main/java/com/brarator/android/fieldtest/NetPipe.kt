package com.brarator.android.fieldtest

import com.brarator.app.InviteLinks

/**
 * Phase N — the PIPE: the addresses each phone offers, and the parse of what the other
 * one offered. Pure.
 *
 * THE HELLO is dropped whole on any bad thing in it: the parse allows exactly its fields
 * and nothing more.
 */
object NetPipe {

    /** A HELLO's IPv6 ceiling: more is refused. */
    const val MAX_V6 = 4

    /** The longest HELLO body that is parsed at all. */
    private const val MAX_BODY = 300

    private val hex32 = Regex("")
    private val hex8 = Regex("")

    /** The global IPv6s a phone offers: [first] (if any) and then [all], each address once,
     * at most [MAX_V6] of them. */
    fun v6List(first: ByteArray?, all: List<ByteArray>): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        for (a in listOfNotNull(first) + all) {
            if (V6.isGlobal(a) && out.none { it.contentEquals(a) } && out.size < MAX_V6) out.add(a)
        }
        return out
    }

    /** The key=value fields of [body], or null unless every key is in [allowed], none repeats
     * and all of [allowed] are present. */
    private fun fields(body: String?, allowed: Set<String>): Map<String, String>? {
        if (body.isNullOrEmpty() || body.length > MAX_BODY) return null
        val out = LinkedHashMap<String, String>()
        for (part in body.split(*charArrayOf())) {
            val eq = part.indexOf('=')
            if (eq <= 0) return null
            val k = part.substring(0, eq)
            if (k !in allowed || out.put(k, part.substring(eq + 1)) != null) return null
        }
        return if (out.keys == allowed) out else null
    }

    /**
     * THE INVITE ADDRESSES: what a side invite link offers as the other phone's addresses —
     * its first global IPv6 and its first IPv4. THE PARSER IS THE JOIN'S own
     * (`InviteLinks.parseInvite`), so the address set parsed HERE is the address set the join
     * then dials. A link that is not a side invite, or that does not parse, gives
     * (null, null).
     */
    fun inviteAddresses(link: String?): Pair<ByteArray?, ByteArray?> {
        if (!SideMsg.isInviteLink(link)) return null to null
        val ips = try {
            InviteLinks.parseInvite(link!!)?.ips
        } catch (e: Throwable) {
            return null to null // parseInvite can throw; the link counts as dead
        } ?: return null to null
        var v6: ByteArray? = null
        var v4: ByteArray? = null
        for (ip in ips) {
            if (ip.startsWith("[")) {
                if (v6 == null) {
                    val b = V6Addr.parseNodeEndpoint(ip)
                    if (b != null && V6.isGlobal(b)) v6 = b
                }
            } else if (v4 == null) {
                v4 = parseV4(ip.substringBeforeLast(':', ""))
            }
        }
        return v6 to v4
    }

    /** This phone's publicly dialable IPv4 from its own address list: a `public-ipv4-varies`
     * entry IS the ip, a `public-ipv4` entry gives its host part. Nothing else is taken. */
    fun publicV4(mine: List<Pair<String, String>>): ByteArray? {
        for ((address, kind) in mine) {
            when (kind) {
                "public-ipv4-varies" -> parseV4(address)
                "public-ipv4" -> parseV4(address.substringBeforeLast(':', ""))
                else -> continue
            }?.let { if (isPublicV4(it)) return it }
        }
        return null
    }

    /** A PUBLIC IPv4: none of 0/8, 10/8, 127/8, 224 and above, 100.64/10 (CGNAT),
     * 169.254/16 (link-local), 172.16/12 or 192.168/16. */
    fun isPublicV4(b: ByteArray?): Boolean {
        if (b == null || b.size != 4) return false
        val o0 = b[0].toInt() and 0xff
        val o1 = b[1].toInt() and 0xff
        return o0 != 0 && o0 != 10 && o0 != 127 && o0 < 224 &&
            !(o0 == 100 && o1 in 64..127) && !(o0 == 169 && o1 == 254) &&
            !(o0 == 172 && o1 in 16..31) && !(o0 == 192 && o1 == 168)
    }

    /** The dotted-quad text of a 4-byte address. */
    fun v4Text(b: ByteArray): String = b.joinToString(".") { (it.toInt() and 0xff).toString() }

    /** The bytes of an IPv4 literal, or null when [text] is none. */
    fun parseV4(text: String?): ByteArray? =
        if (text == null || !Net.isIpv4Literal(text)) null
        else text.split(*charArrayOf()).map { it.toInt().toByte() }.toByteArray()

    /**
     * THE HELLO: the user id, up to [MAX_V6] global IPv6s, an optional public IPv4, and
     * whether this phone is done.
     */
    class Hello(val userId: String, val v6: List<ByteArray>, val v4: ByteArray?, val done: Boolean) {
        init {
            require(NetIds.isApiId(userId))
            require(v6.size <= MAX_V6 && v6.all(V6::isGlobal))
            require(v4 == null || isPublicV4(v4))
        }

        fun body() = "" + userId + "" +
            (if (v6.isEmpty()) "-" else v6.joinToString(",") { V6.hex(it) }) + "" +
            (v4?.let(V6::hex) ?: "-") + "" + (if (done) "1" else "0")
    }

    /** Parse of a HELLO body, or null when anything in it does not fit. */
    fun parseHello(body: String?): Hello? {
        val f = fields(body, setOf("", "", "", "")) ?: return null
        val user = f[""]!!.takeIf(NetIds::isApiId) ?: return null
        val v6 = f[""]!!.let { s ->
            if (s == "-") emptyList() else if (s.split(',').size > MAX_V6) return null else {
                val ips = s.split(',').map { h ->
                    if (!hex32.matches(h)) return null
                    V6.parseHex(h)?.takeIf(V6::isGlobal) ?: return null
                }
                // A duplicate address in the list makes the whole HELLO invalid.
                if (ips.indices.any { i -> (0 until i).any { j -> ips[i].contentEquals(ips[j]) } })
                    return null else ips
            }
        }
        val v4 = f[""]!!.let { s ->
            when {
                s == "-" -> null
                !hex8.matches(s) -> return null
                else -> ByteArray(4) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                    .takeIf(::isPublicV4) ?: return null
            }
        }
        val done = when (f[""]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        return Hello(user, v6, v4, done)
    }
}

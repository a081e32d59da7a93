/*
 * Side-channel message bodies of the two-phone probes. A body is space-separated key=value fields;
 * fields reads one back against the keys the caller allows. The NAT probe's own bodies live here
 * too: HELLO (cell, ready, Wi-Fi), START (wall-clock start and the delay to it), INFO (what this
 * phone measured on its chosen path, its token and whether it has the other's INFO) and STATE
 * (one stage's progress). Builders and parsers agree on the keys; parsers return null instead of
 * throwing on bad input. stageToken gives each stage of the punch test its own packet token.
 */
package com.brarator.android.fieldtest

import java.security.MessageDigest

/** Bodies of side-channel messages. */
object NatMsg {
    /**
     * The fields of [body] ("k1=v1 k2=v2"), or null when a field has no '=', a key is not in
     * [allowed] or a key appears twice. Keys may be missing; callers check what they need.
     */
    fun fields(body: String, allowed: Set<String>): Map<String, String>? {
        val out = LinkedHashMap<String, String>()
        if (body.isEmpty()) return out
        for (field in body.split(' ')) {
            val eq = field.indexOf('=')
            if (eq <= 0) return null
            val key = field.substring(0, eq)
            if (key !in allowed || key in out) return null
            out[key] = field.substring(eq + 1)
        }
        return out
    }

    /** Most ports per list in an INFO, and most IPv6 addresses or /64 prefixes. */
    private const val MAX_PORTS = 8
    private const val MAX_V6 = 4

    internal fun flag(b: Boolean) = if (b) "1" else "0"

    internal fun flag(v: String?): Boolean? = when (v) { "1" -> true; "0" -> false; else -> null }

    /** A non-negative decimal of at most [digits] digits, or null. */
    internal fun number(v: String?, digits: Int = 15): Long? =
        if (v != null && v.length in 1..digits && v.all { it in '0'..'9' }) v.toLong() else null

    /** HELLO body: "c=1 r=0 w=1" (has mobile data, finished its own checks, has Wi-Fi). */
    fun hello(cell: Boolean, ready: Boolean, wifi: Boolean): String = "c=${flag(cell)} r=${flag(ready)} w=${flag(wifi)}"

    /** Cell and ready from a HELLO, or null when either is missing or malformed. */
    fun parseHello(body: String?): Pair<Boolean, Boolean>? {
        if (body == null || body.length > 20) return null
        val f = fields(body, setOf("c", "r", "w")) ?: return null
        val cell = flag(f["c"]) ?: return null
        val ready = flag(f["r"]) ?: return null
        return cell to ready
    }

    /** The Wi-Fi flag of a HELLO; null when the HELLO carries none (or is malformed). */
    fun parseHelloWifi(body: String?): Boolean? {
        if (body == null || body.length > 20) return null
        return flag(fields(body, setOf("c", "r", "w"))?.get("w"))
    }

    /** START body: the wall-clock start [startWall] and the [delayMs] left until it. */
    fun start(startWall: Long, delayMs: Long): String = "t=$startWall d=${delayMs.coerceAtLeast(0L)}"

    /** Start time and delay from a START, or null. The delay is at most a minute. */
    fun parseStart(body: String?): Pair<Long, Long>? {
        if (body == null || body.length > 40) return null
        val f = fields(body, setOf("t", "d")) ?: return null
        val t = number(f["t"]) ?: return null
        val d = number(f["d"], 5)?.takeIf { it <= 60_000L } ?: return null
        return t to d
    }

    /**
     * What one phone tells the other before the cross stages: the [path] it tests on
     * ("wifi" or "cellular"), its outside IPv4 [ip], the outside ports STUN saw for its punch and
     * sweep sockets, its [mapping] and [alloc] verdicts (lowercase kind names), the global IPv6
     * addresses of its test socket, its sweep opt-in, its 16-byte session [token], whether it
     * [have]s the other's INFO, the outside IPv4 of its Wi-Fi path and its Wi-Fi /64 prefixes
     * (8 bytes each).
     */
    class Info(
        val path: String,
        val ip: ByteArray?,
        val punchPorts: List<Int>,
        val sweepPorts: List<Int>,
        val mapping: String,
        val alloc: String,
        val v6: List<ByteArray>,
        val optIn: Boolean,
        val token: ByteArray,
        val have: Boolean,
        val wifiIp: ByteArray?,
        val wifi64: List<ByteArray>,
    ) {
        /** The same INFO with [have] set as given. */
        fun withHave(have: Boolean) =
            Info(path, ip, punchPorts, sweepPorts, mapping, alloc, v6, optIn, token, have, wifiIp, wifi64)

        /** The body; an unknown address leaves its field out. */
        fun body(): String = listOfNotNull(
            "k=$path",
            ip?.let { "i=${V4.text(it)}" },
            "p=${punchPorts.take(MAX_PORTS).joinToString(",")}",
            "s=${sweepPorts.take(MAX_PORTS).joinToString(",")}",
            "m=$mapping",
            "a=$alloc",
            "6=${v6.take(MAX_V6).joinToString(",") { V6.hex(it) }}",
            "o=${flag(optIn)}",
            "t=${V6.hex(token)}",
            "h=${flag(have)}",
            wifiIp?.let { "w=${V4.text(it)}" },
            "x=${wifi64.take(MAX_V6).joinToString(",") { V6.hex(it) }}",
        ).joinToString(" ")
    }

    private val INFO_KEYS = setOf("k", "i", "p", "s", "m", "a", "6", "o", "t", "h", "w", "x")
    private val PATHS = setOf("wifi", "cellular")

    /** Comma-separated items through [one], at most [max]; null when any item fails. */
    internal fun <T> list(v: String?, max: Int, one: (String) -> T?): List<T>? {
        if (v == null) return null
        if (v.isEmpty()) return emptyList()
        val parts = v.split(',')
        if (parts.size > max) return null
        return parts.map { one(it) ?: return null }
    }

    /** 8 bytes from 16 hex digits, or null. */
    internal fun hex8(s: String): ByteArray? =
        if (s.length == 16) V6.parseHex(s + "0".repeat(16))?.copyOf(8) else null

    /** An INFO, or null when a field is missing or malformed. */
    fun parseInfo(body: String?): Info? {
        if (body == null || body.length > SideMsg.MAX_BODY) return null
        val f = fields(body, INFO_KEYS) ?: return null
        val path = f["k"]?.takeIf { it in PATHS } ?: return null
        val ip = f["i"]?.let { V4.parse(it) ?: return null }
        val port: (String) -> Int? = { p -> number(p, 5)?.toInt()?.takeIf { it in 1..65535 } }
        val punch = list(f["p"], MAX_PORTS, port) ?: return null
        val sweep = list(f["s"], MAX_PORTS, port) ?: return null
        val mapping = f["m"]?.takeIf { m -> MappingKind.values().any { it.name.lowercase() == m } } ?: return null
        val alloc = f["a"]?.takeIf { a -> AllocKind.values().any { it.name.lowercase() == a } } ?: return null
        val v6 = list(f["6"], MAX_V6) { V6.parseHex(it) } ?: return null
        val optIn = flag(f["o"]) ?: return null
        val token = V6.parseHex(f["t"]) ?: return null
        val have = flag(f["h"]) ?: return null
        val wifiIp = f["w"]?.let { V4.parse(it) ?: return null }
        val wifi64 = list(f["x"], MAX_V6, ::hex8) ?: return null
        return Info(path, ip, punch, sweep, mapping, alloc, v6, optIn, token, have, wifiIp, wifi64)
    }

    /**
     * One stage's progress as one phone sees it: when the other's first packet arrived
     * ([heardMs] after the start, -1 while not heard), the outside port it came from (0 when not
     * heard), the packets sent, whether a reply came back, and whether the stage is [done].
     */
    class State(
        val stage: Char,
        val heardMs: Long,
        val fromPort: Int,
        val sent: Long,
        val gotReply: Boolean,
        val done: Boolean,
    ) {
        fun body(): String =
            "g=$stage h=$heardMs f=$fromPort n=$sent r=${flag(gotReply)} d=${flag(done)}"
    }

    /** The stages of the cross test: a (IPv6), b (punch), c (sweep or knock). */
    private const val STAGES = "abc"

    /** A STATE, or null when a field is missing or malformed. */
    fun parseState(body: String?): State? {
        if (body == null || body.length > 80) return null
        val f = fields(body, setOf("g", "h", "f", "n", "r", "d")) ?: return null
        val stage = f["g"]?.singleOrNull()?.takeIf { it in STAGES } ?: return null
        val h = f["h"] ?: return null
        val heard = if (h == "-1") -1L else number(h) ?: return null
        val from = number(f["f"], 5)?.toInt()?.takeIf { it <= 65535 } ?: return null
        val sent = number(f["n"]) ?: return null
        val reply = flag(f["r"]) ?: return null
        val done = flag(f["d"]) ?: return null
        return State(stage, heard, from, sent, reply, done)
    }

    /**
     * The 16-byte token of [stage]'s packets: the first half of SHA-256 over the session token
     * and the stage letter, so a packet of one stage is never taken for another's.
     */
    fun stageToken(token: ByteArray, stage: Char): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(token)
        md.update(stage.code.toByte())
        return md.digest().copyOf(PunchPacket.TOKEN)
    }
}

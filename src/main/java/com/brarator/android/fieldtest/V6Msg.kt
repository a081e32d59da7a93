/*
 * Bodies of the IPv6 test's Bluetooth messages, as space-separated key=value fields read through
 * NatMsg.fields: INFO (tag 'I': this node's chosen public IPv6 address, the phone's networks, its
 * Wi-Fi /64 prefixes, the node's user id, the Wi-Fi radio state and the node's other addresses)
 * and RESULT (tag 'Y': when this node first heard the other and when its link became usable).
 * Parsers return null instead of throwing on bad input; an unknown value leaves its field out.
 */
package com.brarator.android.fieldtest

/** Bodies of the IPv6 test's messages. */
object V6Msg {
    /** Most other addresses and Wi-Fi /64 prefixes an INFO carries. */
    private const val MAX_OTHERS = 8
    private const val MAX_PREFIXES = 4

    /**
     * One phone's IPv6 view: the node's chosen public address [addr] (null when it has none),
     * mobile data and Wi-Fi present, the Wi-Fi /64 prefixes (8 bytes each), the node's [userId],
     * the Wi-Fi [radio] state (null when not known) and the node's [others] addresses.
     */
    class Info(
        val addr: ByteArray?,
        val cell: Boolean,
        val wifi: Boolean,
        val wifi64: List<ByteArray>,
        val userId: String?,
        val radio: Boolean?,
        val others: List<ByteArray>,
    ) {
        fun body(): String = listOfNotNull(
            addr?.let { "a=${V6.hex(it)}" },
            "c=${NatMsg.flag(cell)}",
            "w=${NatMsg.flag(wifi)}",
            "p=${wifi64.take(MAX_PREFIXES).joinToString(",") { V6.hex(it) }}",
            userId?.let { "u=$it" },
            radio?.let { "r=${NatMsg.flag(it)}" },
            "o=${others.take(MAX_OTHERS).joinToString(",") { V6.hex(it) }}",
        ).joinToString(" ")

        /** The chosen address first, then the others, each once. */
        fun allAddresses(): List<ByteArray> = (listOfNotNull(addr) + others).distinctBy { V6.hex(it) }
    }

    /** The global addresses of [candidates] other than [chosen], each once, at most eight. */
    fun others(chosen: ByteArray?, candidates: List<ByteArray>): List<ByteArray> =
        candidates.filter { V6.isGlobal(it) && (chosen == null || !it.contentEquals(chosen)) }
            .distinctBy { V6.hex(it) }.take(MAX_OTHERS)

    /** An INFO, or null when a field is missing or malformed. */
    fun parseInfo(body: String?): Info? {
        if (body == null || body.length > PipeMsg.MAX_BODY) return null
        val f = NatMsg.fields(body, setOf("a", "c", "w", "p", "u", "r", "o")) ?: return null
        val addr = f["a"]?.let { V6.parseHex(it) ?: return null }
        val cell = NatMsg.flag(f["c"]) ?: return null
        val wifi = NatMsg.flag(f["w"]) ?: return null
        val wifi64 = NatMsg.list(f["p"], MAX_PREFIXES, NatMsg::hex8) ?: return null
        val user = f["u"]?.let { u -> u.takeIf { NetIds.isApiId(it) } ?: return null }
        val radio = f["r"]?.let { NatMsg.flag(it) ?: return null }
        val others = NatMsg.list(f["o"], MAX_OTHERS) { V6.parseHex(it) } ?: return null
        return Info(addr, cell, wifi, wifi64, user, radio, others)
    }

    /**
     * One phone's timings, both counted from when it added the other as a manual peer: when its
     * node first heard the other ([heardMs]) and when the link became usable ([usableMs]); null
     * when that never happened.
     */
    class Result(val heardMs: Long?, val usableMs: Long?) {
        fun body(): String = listOfNotNull(heardMs?.let { "h=$it" }, usableMs?.let { "u=$it" }).joinToString(" ")
    }

    /** A RESULT, or null when malformed. */
    fun parseResult(body: String?): Result? {
        if (body == null || body.length > 40) return null
        val f = NatMsg.fields(body, setOf("h", "u")) ?: return null
        val heard = f["h"]?.let { NatMsg.number(it, 12) ?: return null }
        val usable = f["u"]?.let { NatMsg.number(it, 12) ?: return null }
        return Result(heard, usable)
    }
}

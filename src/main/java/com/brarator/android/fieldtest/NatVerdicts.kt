/*
 * Turns lists of STUN observations into verdicts on NAT behaviour, each with a reason text. There
 * are three kinds of verdict: mapping, from several servers or from RFC 5780 alternate-address
 * answers; filtering, from the change-request results; and port allocation, from several
 * inside-to-outside port samples. Each function works only from its arguments, and each needs a
 * minimum amount of evidence before it gives anything other than UNKNOWN or null.
 */
package com.brarator.android.fieldtest

/**
 * Turns the raw STUN evidence into verdicts on mapping, filtering and port
 * allocation.
 */
internal object NatVerdicts {
    /**
     * One observed port pair: inside is the phone's own port and outside is the port the NAT
     * showed for it.
     */
    class AllocSample(val inside: Int, val outside: Int)

    fun mapping(obs: List<StunObs>): Verdict<MappingKind> {
        // Only one answer per server address counts: two names for the same
        // address would compare a server with itself.
        val answered = obs.distinctBy { it.server.ipText }
        /**
         * distinctBy keeps the first answer for each server address, so two names resolving to one
         * address count once.
         */
        if (answered.size < 2) return Verdict(MappingKind.UNKNOWN, "fewer than 2 servers at different addresses answered: cannot tell")
        val ports = answered.map { it.mapped.port }.toSet()
        val ips = answered.map { it.mapped.ipText }.toSet()
        val ipNote = if (ips.size > 1) "; it also used ${ips.size} different outside addresses (${ips.joinToString(", ")})" else ""
        /**
         * Independent only when every distinct server saw one port and one address. For example,
         * ports 5000 and 5000 from one IP give INDEPENDENT, while the same port from two outside
         * IPs still gives DEPENDENT.
         */
        return if (ports.size == 1 && ips.size == 1) {
            Verdict(MappingKind.INDEPENDENT, "keeps one outside port per socket (endpoint-independent): the address STUN learns works for anyone$ipNote")
        } else Verdict(MappingKind.DEPENDENT, "gives a different outside port for each server (endpoint-dependent): the address STUN learns is not the one the other phone would see$ipNote")
    }

    /**
     * RFC 5780 mapping verdict from the primary answer, the answer from the
     * server's second address, and the answer from its second address and
     * port; null when the first two are missing.
     */
    fun mapping5780(primary: V4Endpoint?, altIp: V4Endpoint?, altBoth: V4Endpoint?): String? =
        if (primary != null && altIp != null) when {
            // Ordered from least to most strict. A match with altIp decides the result before
            // altBoth is looked at.
            primary.same(altIp) -> "endpoint-independent (same outside port toward the server's second address)"
            altBoth == null -> "dependent (address-dependent or stricter; the third check got no answer)"
            altBoth.same(altIp) -> "address-dependent: one outside port per remote IP (a sweep can find it)"
            else -> "address-and-port-dependent: a new outside port for every remote IP AND port (the hardest kind)"
        } else null

    /**
     * changeBoth wins over changePort. A null changePort means the port-only test was not run, so
     * the verdict stays open.
     */
    fun filtering(changeBoth: Boolean, changePort: Boolean?): String = when {
        changeBoth -> "endpoint-independent filtering: lets in packets from anyone once the socket has sent anything"
        changePort == true -> "address-dependent filtering: lets in packets from any port of an IP it has written to"
        changePort == false -> "address-and-port-dependent filtering: lets in only the exact address:port it has written to"
        else -> "address-dependent or stricter (the port-only check was not made)"
    }

    fun allocation(samples: List<AllocSample>): Verdict<AllocKind> {
        // Fewer than three samples give fewer than two deltas, which is too few to call a pattern.
        if (samples.size < 3) return Verdict(AllocKind.UNKNOWN, "only ${samples.size} answer(s): cannot tell")
        val out = samples.map { it.outside }
        val deltas = this.deltas(out)
        val summary = "inside->outside ${samples.joinToString(" ") { "${it.inside}->${it.outside}" }}; deltas ${deltas.joinToString(",")}"
        val preserved = samples.count { it.inside == it.outside }
        return when {
            preserved == samples.size -> Verdict(AllocKind.PRESERVED, "preserved: the outside port equals the phone's own port ($summary)")
            // A wrap-around or a drop gives a negative delta and so a RANDOM verdict. For example,
            // outside ports 40000, 40001 and 40002 give deltas 1,1 and "sequential, step 1", while
            // 40000, 51234 and 40010 give deltas 11234,-11224 and RANDOM.
            deltas.all { it in 1..64 } -> Verdict(AllocKind.SEQUENTIAL,
                (if (deltas.toSet().size == 1) "sequential, step ${deltas[0]}" else "sequential (small increasing steps)") +
                    ": the next outside port is predictable ($summary)")
            else -> Verdict(AllocKind.RANDOM,
                "random: the outside ports jump around, so the next one cannot be predicted" +
                    (if (preserved > 0) " ($preserved of ${samples.size} kept the inside port)" else "") + " ($summary)")
        }
    }

    /** Differences between consecutive ports. */
    fun deltas(ports: List<Int>): List<Int> = ports.zipWithNext { a, b -> b - a }
}

/*
 * Plans recall probes by picking which (member hash, peer id) pairs to probe on a profile round,
 * and leaves the sending to the caller. The caller first asks roundDue whether a round runs, then
 * calls plan with its own last-probe timestamps (keyed by probeKey) and its count of datagrams
 * sent in the last minute. plan filters members, collects every peer target that is off its
 * backstop interval, orders them and cuts the list to the round and minute budget. The unreached
 * window is held in a volatile field that tests can shorten, but plan uses whatever window its
 * caller passes.
 */
package com.brarator.net

/**
 * Pure planning for recall probes: which (member, peer) pairs to probe on a profile round.
 * Decides only; the caller performs the sends and updates the rate tracking.
 */
object RecallPolicy {

    /** A conversation member for recall planning. */
    class Member(
        val hashHex: String,
        val lastAuthAt: Long,
        val usable: Boolean,
        val sharesNetwork: Boolean,
        /** Peer ids to probe on a shared network. */
        val addresses: List<String>,
    )

    /** Probe backstop interval per (peer, member). */
    const val ProbeEveryMs = 15_000L

    /** Per-minute datagram cap. */
    const val MaxPerMinute = 96

    /** Probe backstop interval. */
    val probeInterval: Long get() = ProbeEveryMs

    // A member counts as unreached after this long without an authenticated record; tests may
    // shorten it via [overrideForTests].
    const val UnreachedAfterMs = 60_000L

    /**
     * Volatile so an override made on a test thread is seen by other threads without locking.
     */
    @Volatile
    private var unreachedAfterMs: Long = UnreachedAfterMs

    val unreachedAfter: Long get() = unreachedAfterMs

    /** Test hook; the value is clamped to [TestMinMs]..[UnreachedAfterMs]. */
    fun overrideForTests(ms: Long) {
        // Out-of-range values are clamped rather than rejected: 500 becomes 1000 and 120000
        // becomes 60000.
        unreachedAfterMs = ms.coerceIn(TestMinMs, UnreachedAfterMs)
    }

    /** Lowest accepted unreached-window override. */
    const val TestMinMs = 1_000L

    /** Test/simulator flag. */
    @Volatile
    var pausedForTests: Boolean = false

    /** Probe cap per planning round. */
    const val MaxPerRound = 24

    /** Rolling window for the per-minute datagram cap. */
    const val CapWindowMs = 60_000L

    /**
     * Whether a profile round is due: a new connection (`lastRoundAt < 0`) or [profileChanged]
     * always qualifies; otherwise once [roundEveryMs] has passed since [lastRoundAt].
     */
    fun roundDue(nowMs: Long, lastRoundAt: Long, roundEveryMs: Long, profileChanged: Boolean): Boolean {
        // A negative cadence turns rounds off completely, even for a new connection or a profile
        // change.
        if (roundEveryMs < 0L) return false
        if (lastRoundAt < 0L || profileChanged) return true
        // With zero cadence, only new connections and profile changes start a round.
        if (roundEveryMs == 0L) return false // cadence disabled
        // Example: with lastRoundAt 10000 and roundEveryMs 30000, the round is due at now 40000,
        // not due at 39999, and due at 5000 because the clock went backwards.
        return nowMs - lastRoundAt >= roundEveryMs || nowMs < lastRoundAt // backward clock = due
    }

    /** Stable key for per-(member, peer) backstop state. */
    fun probeKey(hashHex: String, peerId: String) = "$hashHex|$peerId"

    /**
     * probed is the last probe time, or Long.MIN_VALUE if never probed. member is the rank among
     * members that passed the filters, and index is the peer's position in that member's
     * addresses.
     */
    private class Due(val probed: Long, val member: Int, val index: Int, val hashHex: String, val peerId: String)

    /**
     * On a profile round: the `(hashHex, peerId)` recall probe targets to send now. A probe
     * fires for each unusable member on a shared network whose last authentication is at least
     * [unreachedAfterMs] old, on each of its peers, rate-limited by [probeEveryMs] per
     * (member, peer) and by the per-round and per-minute caps. Never-probed and longest-unprobed
     * targets go first, then by member (most recently authenticated first) and peer order.
     */
    fun plan(
        nowMs: Long,
        members: Iterable<Member>,
        lastProbed: Map<String, Long>,
        sentLastMinute: Int,
        probeEveryMs: Long,
        unreachedAfterMs: Long,
    ): List<Pair<String, String>> {
        /**
         * Example: with sentLastMinute 80 the budget is min(24, 16) = 16. At 96 or more sent,
         * nothing is planned.
         */
        val budget = minOf(MaxPerRound, MaxPerMinute - sentLastMinute)
        if (budget <= 0) return emptyList()
        val due = ArrayList<Due>()
        var member = 0
        /**
         * Ties in lastAuthAt fall back to hashHex, so member rank is deterministic for the same
         * input.
         */
        for (m in members.sortedWith(compareByDescending<Member> { it.lastAuthAt }.thenBy { it.hashHex })) {
            if (m.usable || !m.sharesNetwork) continue
            // Example: with a window of 60000, a member last authenticated at 50000 is skipped at
            // now 100000, because 50000 is less than 60000.
            if (nowMs - m.lastAuthAt < unreachedAfterMs) continue
            for ((index, p) in m.addresses.withIndex()) {
                val probed = lastProbed[probeKey(m.hashHex, p)]
                // A probe stamp later than now counts as recent, so a backward clock suppresses
                // the probe instead of firing it.
                if (probed != null && (nowMs - probed < probeEveryMs || nowMs < probed)) continue
                due.add(Due(probed ?: Long.MIN_VALUE, member, index, m.hashHex, p))
            }
            // The rank goes up for every member that passed the filters, even when all of its
            // peers were skipped as recently probed.
            member++
        }
        /**
         * Long.MIN_VALUE sorts first, so never-probed targets come before all probed ones, then
         * the oldest probes.
         */
        due.sortWith(compareBy<Due> { it.probed }.thenBy { it.member }.thenBy { it.index })
        return due.take(budget).map { it.hashHex to it.peerId }
    }

}

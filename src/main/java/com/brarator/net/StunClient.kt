/*
 * Runs STUN rounds that discover the data socket's public IPv4 mapping and publish it to the
 * endpoint registry. tick and refreshAndWait ask StunPolicy whether a round may start. begin
 * publishes a single Round under gate and hands DNS lookup and sending to a background worker.
 * onResponse matches replies to pending transactions, and finish closes the round once every sent
 * request has answered or the timeout fires. A round is finished exactly once, and its latch then
 * releases any waiters.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/// Owns the STUN lifecycle: policy ticks -> build -> send -> complete ->
/// commit -> time out. Thread-safe (tick + onResponse race on gate).
/// `onResponse` re-verifies the binding (pending map + echoed source) before
/// trusting anything in the body.
///
/// A STUN failure is non-fatal: LAN still works; one log line, then retry later.
class StunClient(
    /// Sends the prepared datagram to `to` via the DATA socket; returns whether
    /// it went out.
    private val send: (ByteArray, InetSocketAddress) -> Boolean,
    private val endpoints: EndpointRegistry,
    private val log: (String) -> Unit,
    /// Mapping-behaviour observer, fed each round that got at least one valid
    /// answer, before that round's mapping is committed.
    private val nat: NatObserver? = null,
) {
    /**
     * One probing attempt; its fields are read and written only under gate, except the latch,
     * which finish counts down once.
     */
    private class Round {
        /// Request transaction-id hex -> the server endpoint that must answer.
        val pending = LinkedHashMap<String, InetSocketAddress>()
        /// Valid public mappings received so far.
        val answers = ArrayList<InetSocketAddress>()
        /**
         * Number of requests registered in pending; the round catches up when answers reach this
         * count.
         */
        var sent = 0
        /**
         * Guards finish so the catch-up path and the timeout path cannot both commit the same
         * round.
         */
        var finished = false
        val done = CountDownLatch(1)
    }

    private val gate = Any()
    /**
     * The in-flight round, or null; while it is set, new rounds are refused and callers join this
     * one.
     */
    private var round: Round? = null
    /**
     * Timestamps use -1 to mean "never".
     */
    private var lastRoundAt = -1L
    private var lastSuccessAt = -1L
    private var lastNetworkResetAt = -1L
    /**
     * Consecutive failed rounds, passed to StunPolicy.decide; reset on success and on a network
     * change.
     */
    private var failures = 0
    // Counter for where the NEXT round's server pair starts in Stun.servers,
    // so later servers actually get used. Advanced in begin() under gate.
    private var rotation = 0

    @Volatile
    private var failureLogged = false
    @Volatile
    private var nonRoutableLogged = false

    /// Milliseconds since the last successful round; null if there has been
    /// none (or a network change cleared it). Snapshotted under the lock.
    val lastSuccessAgoMs: Long?
        get() = synchronized(gate) { if (lastSuccessAt < 0) null else (tickCount64() - lastSuccessAt) }

    /// Periodic tick: maybe start a round.
    fun tick(activeProfile: Boolean, unreached: Boolean) {
        val reason = synchronized(gate) {
            // Returning inside the inline synchronized block leaves tick entirely, so a tick
            // during a round does nothing.
            if (round != null) return
            StunPolicy.decide(
                tickCount64(), lastRoundAt, lastSuccessAt, failures,
                activeProfile, unreached, false,
            )
        }
        // begin runs after gate is released and rechecks round itself, since another thread may
        // have started one in between.
        if (reason != StunReason.None) begin(reason)
    }

    /// User "Refresh STUN" button. Never bypasses pacing/cap/single-flight:
    /// an in-flight round is JOINED; otherwise the same decide() rules apply
    /// with demand ON, and a denial returns at once.
    /// `maxWaitMs` bounds the block; unanswered servers fail the round on
    /// their own (3 s) and still count as a failure.
    fun refreshAndWait(maxWaitMs: Int) {
        val joined = synchronized(gate) {
            // An in-flight round is joined even when policy would deny a new one.
            round // join in-flight
                ?: if (StunPolicy.decide(
                        tickCount64(), lastRoundAt, lastSuccessAt, failures, true, false, true,
                    ) != StunReason.None
                ) null else return
        }
        // begin can still hand back another thread's round if one started after the check above.
        val waiting = joined ?: begin(StunReason.Demand)
        // The timed await returns after maxWaitMs even if the round is still running; no outcome
        // is reported to the caller.
        waiting?.done?.await(maxWaitMs.toLong(), TimeUnit.MILLISECONDS)
    }

    /// Reset the cadence and schedule revalidation after a network switch.
    /// Debounced: the round pacing is reset at most once per
    /// NetworkChangeSpacingMs, however many change events arrive.
    fun networkChanged() {
        synchronized(gate) {
            val now = tickCount64()
            // Invalidate immediately: the old mapping no longer counts.
            lastSuccessAt = -1L
            // Clearing failures and failureLogged gives the new network a fresh failure streak and
            // a fresh log line.
            failures = 0
            failureLogged = false
            // Example: changes at 0 s and 10 s reset lastRoundAt only at 0 s; a change at 70 s
            // resets it again.
            if (lastNetworkResetAt < 0 ||
                now - lastNetworkResetAt >= NetworkChangeSpacingMs
            ) {
                lastNetworkResetAt = now
                // Allow a new round right away.
                lastRoundAt = -1L
            }
        }
    }

    private fun begin(reason: StunReason): Round? {
        val r = Round()
        val servers = Stun.servers
        // Take the round's starting server under gate, off the PRE-advance
        // rotation; the NEXT round starts one server over.
        val start = synchronized(gate) {
            // The second check under gate covers the race with tick; the loser joins the winner's
            // round and its own Round is discarded.
            if (round != null) return round
            round = r
            lastRoundAt = tickCount64()
            // Post-increment yields the old value, so with three servers successive rounds start
            // at indices 0, 1, 2, 0.
            rotation++
        }
        // Server names need BLOCKING DNS resolution, so the whole round setup
        // runs on the background worker. `round` is already published, so
        // refreshAndWait waiters can join it right away.
        Background.run {
            try {
                // Start from the rotated server, then take the first two
                // servers that actually RESOLVE to distinct IPv4 addresses.
                val sent = ArrayList<Pair<ByteArray, InetSocketAddress>>()
                val usedV4 = ArrayList<InetAddress>()
                for (i in 0 until servers.size) {
                    if (usedV4.size >= 2) break
                    // With three servers and start 2, candidates are tried in the order 2, 0, 1
                    // until two distinct addresses are found.
                    val pair = servers[(start + i) % servers.size]
                    val (host, port) = pair
                    val server = try {
                        // Only the first IPv4 result per host is used; a host with no IPv4 record
                        // or a failed lookup is skipped.
                        InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }
                    } catch (_: Exception) {
                        null
                    } ?: continue
                    // Two names that resolve to one address would produce duplicate probes, so the
                    // second is skipped.
                    if (usedV4.any { it == server }) continue
                    usedV4.add(server)
                    sent.add(Stun.buildBindingRequest() to InetSocketAddress(server, port))
                }
                // Transactions are registered before any send, so a fast reply already finds its
                // pending entry.
                synchronized(gate) {
                    for ((req, to) in sent) {
                        r.pending[Stun.transactionId(req)!!] = to
                        r.sent++
                    }
                }
                for ((req, to) in sent) send(req, to)
            } catch (_: Exception) {
                // Requests already registered may still be answered.
            }
            val sentCount = synchronized(gate) { r.sent }
            if (sentCount == 0) {
                // With nothing registered no reply can come, so the round fails at once instead of
                // waiting out the timeout.
                finish(r, "no server could be looked up")
            } else {
                // Transaction expiry: stray answers are dropped after 3 s.
                // The worker owns it so the UI "refresh" wait sees the round
                // fail on ANY path that doesn't answer.
                Background.run {
                    // An interrupt only cuts the wait short.
                    try { Thread.sleep(RoundTimeoutMs) } catch (_: InterruptedException) {}
                    // If the round already finished by catching up, this call returns at once.
                    finish(r, "no answer")
                }
            }
        }
        return r
    }

    /// Handles a STUN response received from `source`.
    fun onResponse(source: InetSocketAddress, data: ByteArray) {
        val txHex = Stun.transactionId(data) // shorter than 20 bytes -> null
        var completed: Round
        synchronized(gate) {
            // A reply that arrives after the round finished finds round null and is dropped.
            val r = round ?: return
            val expected = if (txHex == null) null else r.pending[txHex]
            // Transaction id AND source must both match what we sent, so a
            // stray magic-cookie datagram is not trusted.
            if (txHex == null || expected == null || expected.address != source.address ||
                expected.port != source.port
            ) return
            // Removing the entry makes a duplicated reply fail the lookup above, so it is never
            // counted twice.
            r.pending.remove(txHex)
            completed = r
        }
        // A body with no IPv4 mapping is dropped after its transaction is consumed, so the round
        // can then end only by timeout.
        val mapped = Stun.parseMappedAddress(data) ?: return // parse off-lock
        // A private or reserved mapping is not added either, so the round cannot catch up and ends
        // by timeout.
        if (!Stun.isPublicRoutableV4(mapped.address)) {
            if (!nonRoutableLogged) {
                nonRoutableLogged = true
                log("[STUN] Ignoring non-routable mapping ${DotNetIp.format(mapped.address)}")
            }
            return
        }
        val catchUp: Boolean
        synchronized(gate) {
            completed.answers.add(mapped)
            // With two requests sent, the second valid answer triggers finish without waiting for
            // the timeout.
            catchUp = completed.answers.size >= completed.sent && completed.sent > 0
        }
        if (catchUp) finish(completed, null) // this round caught up
    }

    private fun finish(r: Round, failureNote: String?) {
        val answers: List<InetSocketAddress>
        synchronized(gate) {
            // finish is reached from catch-up, timeout and the no-server path; only the first call
            // commits.
            if (r.finished) return
            r.finished = true
            // The identity check keeps a late finish from clearing a newer round.
            if (round === r) round = null
            answers = ArrayList(r.answers)
            // A single answer while the mapping behaviour is still unknown
            // does not count as a success.
            val partial = answers.size == 1 && endpoints.publicMapping == StunMapping.Unknown
            if (answers.isEmpty() || partial) failures++
            else {
                failures = 0
                lastSuccessAt = tickCount64()
            }
        }
        when {
            // Only the first failure of a streak is logged; later empty rounds stay silent until a
            // success clears the flag.
            answers.isEmpty() -> if (!failureLogged) {
                failureLogged = true
                log("[STUN] no answer from the address servers (${failureNote ?: "no answer"}); " +
                    "retrying later, LAN still works.")
            }
            else -> {
                failureLogged = false
                // Feed the observer, then commit the first answer with the
                // policy's verdict over all answers.
                nat?.onStunRound(answers, tickCount64())
                endpoints.setPublicV4(answers[0], StunPolicy.verdict(answers))
            }
        }
        // Counted down after the commit, so a refreshAndWait waiter sees the registry already
        // updated.
        r.done.countDown()
    }

    companion object {
        /// STUN transaction expiry.
        const val RoundTimeoutMs = 3000L
        /// Minimum spacing between network-change resets of the round pacing.
        const val NetworkChangeSpacingMs = 60_000L
    }
}

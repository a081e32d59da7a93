/*
 * Runs up to three IPv6 hello attempts, keyed by slot name. Each attempt sends a datagram to one
 * endpoint again and again until a datagram is heard back from that address, the attempt is
 * cancelled, or its time cap passes. start records an attempt under the gate lock, launches the
 * shared loop thread if none exists, and sends the first hello at once through tick; the loop then
 * calls tick about every 250 ms and exits once nothing is running. Every ending goes through
 * endLocked, so each attempt ends exactly once. sendHello, onConnected, log and runningChanged are
 * called after the lock is released.
 */
package com.brarator.net

import java.net.Inet6Address
import java.net.InetSocketAddress

/**
 * Keeps saying hello to one IPv6 endpoint per slot, every 2 seconds, until it
 * answers, the attempt is cancelled, or its time runs out (30 minutes at most).
 * Attempts live in three independent slots and share one background thread.
 */
class HelloLinker(
    /** Send one hello datagram to an endpoint. Returns false if it could not even be sent. */
    private val sendHello: (InetSocketAddress) -> Boolean,
    /** An endpoint answered &#8212; the link is concluded. kind is the link it was for. */
    private val onConnected: (InetSocketAddress, String) -> Unit,
    /** Plain-language diagnostic sink. */
    private val log: (String) -> Unit,
) {
    companion object {
        const val ReasonIpv6 = "ipv6"
        const val ModeHello = "hello"

        /** The three independent slots. */
        const val SlotManual = "manual"
        const val SlotInvite = "invite"
        const val SlotJoin = "join"

        /** How often an attempt says hello to its target. */
        const val RepeatMs: Long = 2_000

        /** An attempt gives up after this long with no answer: 30 minutes. */
        const val MaxAttemptMs: Long = 30 * 60 * 1000L

        /** Monotonic milliseconds. */
        private fun mono(): Long = tickCount64()
    }

    /**
     * Mutable record of one attempt; its var fields are read and written only while gate is held.
     */
    private class Attempt(
        val kind: String,
        val target: InetSocketAddress,
        /** Monotonic ms timestamp (via [mono]) when the attempt started. */
        val startedAt: Long,
        val maxMs: Long,
    ) {
        var state = "running" // running | connected | cancelled | expired
        var connectedTo: String? = null
        /**
         * Zero means the attempt has not ended, so status measures elapsed time up to the current
         * clock instead.
         */
        var endedAt: Long = 0
        var owner: String? = null
        var sent = 0L
        /**
         * MIN_VALUE marks "never sent", so the first tick sends right away instead of waiting
         * RepeatMs.
         */
        var lastSentAt = Long.MIN_VALUE
    }

    private val gate = Any()
    /**
     * At most one attempt per slot. An ended attempt stays here, visible to status, until a later
     * start replaces it.
     */
    private val attempts = LinkedHashMap<String, Attempt>()
    /**
     * Cleared by loop under the lock when it retires, so the next start launches a fresh thread.
     */
    private var thread: Thread? = null
    /**
     * Last value reported to runningChanged, so the callback fires only when the overall state
     * flips.
     */
    private var wasRunning = false

    /** Fires from whichever thread moved an attempt to running or stopped. [running] = anything still listening. */
    @Volatile
    var runningChanged: ((Boolean) -> Unit)? = null

    fun running(slot: String): Boolean = synchronized(gate) { attempts[slot]?.state == "running" }

    val anyRunning: Boolean
        get() = synchronized(gate) { attempts.values.any { it.state == "running" } }

    /**
     * Begin saying hello to one IPv6 endpoint, or join an attempt already
     * saying hello to the same one in this slot, so the same endpoint does
     * not get two live attempts at once.
     * @return null once the attempt is running (or was already, for the same
     * endpoint), else a short plain-language problem for the user.
     */
    fun start(slot: String, kind: String, target: InetSocketAddress, maxMs: Long = MaxAttemptMs, owner: String? = null): String? {
        if (target.address !is Inet6Address || target.port !in 1..65535) {
            return "Only an IPv6 address and port can be used here."
        }
        val shortAddress = "[${EndpointRegistry.stripScope(DotNetIp.format(target.address))}]"
        synchronized(gate) {
            val existing = attempts[slot]
            // The same endpoint already running is reused and only changes owner. A different
            // endpoint is refused in the manual slot. In the invite and join slots it replaces the
            // old attempt, which is dropped without going through endLocked or being logged.
            if (existing != null && existing.state == "running") {
                if (sameEndpoint(existing.target, target)) {
                    existing.owner = owner
                    return null
                }
                if (slot == SlotManual) return "Another attempt is already running. Stop it first."
            }
            // maxMs is clamped to between 1 s and 30 min; for example, 500 becomes 1000 and
            // 3_600_000 becomes 1_800_000.
            attempts[slot] = Attempt(kind, target, mono(), maxMs.coerceIn(1000, MaxAttemptMs)).apply { this.owner = owner }
            if (thread == null) {
                thread = daemon("ipv6-hello") { loop() }
            }
        }
        log("[Link] $kind link over IPv6: saying hello to $shortAddress:${target.port} every ${RepeatMs / 1000} s (no port search on IPv6)")
        // The first hello goes out on the caller's thread rather than up to 250 ms later on the
        // loop; other slots that are due are ticked too.
        tick(mono())
        return null
    }

    /** The user moved on from this slot. */
    fun cancel(slot: String) {
        // endLocked returns false for an attempt that has already ended, so a second cancel logs
        // nothing.
        val ended = synchronized(gate) { attempts[slot]?.let { endLocked(it, "cancelled") } ?: false }
        if (ended) log("[Link] IPv6 $slot attempt stopped")
        raiseIfChanged()
    }

    /** Cancel every attempt that belongs to one owner. Returns how many were stopped. */
    fun cancelOwnedBy(owner: String, why: String): Int {
        val cancelled = mutableListOf<String>()
        synchronized(gate) {
            for ((slot, attempt) in attempts) {
                if (attempt.owner == owner && endLocked(attempt, "cancelled")) cancelled.add(slot)
            }
        }
        for (slot in cancelled) log("[Link] IPv6 $slot attempt stopped: $why")
        raiseIfChanged()
        return cancelled.size
    }

    /** Stop the attempt in every slot. */
    fun cancelAll() {
        // raiseIfChanged runs after each slot, but it fires at most once, on the call that stops
        // the last running attempt.
        for (slot in listOf(SlotManual, SlotInvite, SlotJoin)) cancel(slot)
    }

    fun status(slot: String): SweepStatus = synchronized(gate) {
        val attempt = attempts[slot]
        if (attempt == null) {
            SweepStatus("idle", null, null, 0, 0, 0, 0, 0, null, 0, ModeHello, ReasonIpv6)
        } else {
            // An ended attempt reports a fixed duration; a running one reports time so far.
            val end = if (attempt.endedAt != 0L) attempt.endedAt else mono()
            SweepStatus(
                attempt.state, attempt.kind,
                "[${EndpointRegistry.stripScope(DotNetIp.format(attempt.target.address))}]:${attempt.target.port}",
                attempt.sent, 0, 0, end - attempt.startedAt, 0, attempt.connectedTo, attempt.maxMs,
                ModeHello, ReasonIpv6,
            )
        }
    }

    /** Monotonic start time of a slot's attempt, or -1 when the slot has none. */
    fun startedAt(slot: String): Long = synchronized(gate) {
        attempts[slot]?.startedAt ?: -1L
    }

    /** True when both endpoints have the same address and port. */
    private fun sameEndpoint(a: InetSocketAddress, b: InetSocketAddress): Boolean =
        a.address == b.address && a.port == b.port

    /**
     * One tick: due hellos and the attempt time cap, the same two checks the
     * loop runs each spin.
     */
    fun tick(nowMs: Long) {
        val due = mutableListOf<InetSocketAddress>()
        val expired = mutableListOf<String>()
        synchronized(gate) {
            for ((slot, attempt) in attempts) {
                if (attempt.state != "running") continue
                // Expiry is checked before sending, so an attempt reaching its cap sends nothing
                // on that tick. With maxMs 1000 and startedAt 5000, a tick at 6000 expires it.
                if (nowMs - attempt.startedAt >= attempt.maxMs) {
                    endLocked(attempt, "expired", null, nowMs)
                    expired.add(slot)
                    continue
                }
                // With lastSentAt 10_000, ticks at 11_750 skip and the tick at 12_000 sends.
                // Because the loop ticks about every 250 ms, hellos come roughly every 2 s,
                // sometimes a little later.
                if (attempt.lastSentAt == Long.MIN_VALUE || nowMs - attempt.lastSentAt >= RepeatMs) {
                    attempt.lastSentAt = nowMs
                    attempt.sent++
                    due.add(attempt.target)
                }
            }
        }
        for (slot in expired) {
            log("[Link] IPv6 $slot attempt stopped after ${MaxAttemptMs / 60000} min without an answer")
        }
        for (target in due) sendHello(target)
        raiseIfChanged()
    }

    /**
     * A datagram was heard from an endpoint. Any live attempt to that same
     * address is now a connection.
     */
    fun onHeardFrom(source: InetSocketAddress) {
        if (source.address !is Inet6Address) return
        // Matching uses the formatted address with its scope stripped and ignores the port. A
        // datagram from any port of the target host concludes every running attempt to that host.
        val heardKey = EndpointRegistry.stripScope(DotNetIp.format(source.address))
        val matched = mutableListOf<Pair<String, InetSocketAddress>>()
        synchronized(gate) {
            for (attempt in attempts.values) {
                if (attempt.state != "running") continue
                if (EndpointRegistry.stripScope(DotNetIp.format(attempt.target.address)) != heardKey) continue
                // connectedTo records the port the datagram actually came from, which may differ
                // from the target port.
                if (endLocked(attempt, "connected", "[$heardKey]:${source.port}")) {
                    matched.add(Pair(attempt.kind, attempt.target))
                }
            }
        }
        for ((kind, target) in matched) {
            val shortAddress = "[${EndpointRegistry.stripScope(DotNetIp.format(target.address))}]"
            log("[Link] got through over IPv6: heard from $shortAddress:${source.port} ($kind link)")
            // onConnected receives the original target and kind, not the source address.
            onConnected(target, kind)
        }
        raiseIfChanged()
    }

    /**
     * End an attempt for one reason. Returns true only when THIS call ended
     * it &#8212; the account happens exactly once.
     */
    private fun endLocked(attempt: Attempt, state: String, connectedTo: String? = null, nowMs: Long? = null): Boolean {
        // This guard keeps the log line and onConnected to a single call per attempt when a
        // cancel, an expiry and an answer race.
        if (attempt.state != "running") return false
        attempt.state = state
        attempt.connectedTo = connectedTo
        // tick passes its own nowMs so the end time matches the expiry check; other callers read
        // the clock here.
        attempt.endedAt = nowMs ?: mono()
        return true
    }

    private fun raiseIfChanged() {
        val running: Boolean
        synchronized(gate) {
            val now = attempts.values.any { it.state == "running" }
            // The early return also releases the lock. Nothing is invoked when the overall state
            // has not flipped.
            if (now == wasRunning) return
            wasRunning = now
            running = now
        }
        // Listener exceptions are swallowed so they cannot abort tick, cancel or the loop.
        try { runningChanged?.invoke(running) } catch (_: Exception) {}
    }

    /**
     * The hello spinner: one thread, started the first time an attempt runs,
     * retiring itself once no attempt remains running. Spins every ~250 ms.
     */
    private fun loop() {
        while (true) {
            // A failing tick is logged and the loop keeps spinning.
            try { tick(mono()) } catch (e: Exception) { log("[Link] IPv6 hello error: ${e.message}") }
            try { Thread.sleep(250) } catch (_: InterruptedException) {}
            synchronized(gate) {
                // This check holds the same lock start uses to read thread. A start that sees a
                // non-null thread has already added a running attempt, which this check will then
                // see.
                if (attempts.values.none { it.state == "running" }) {
                    thread = null
                    return
                }
            }
        }
    }
}

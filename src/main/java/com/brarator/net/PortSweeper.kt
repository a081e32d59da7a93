package com.brarator.net

import com.brarator.protocol.Clock
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * Self-paced peer hunting.
 *
 * THE DAILY PROBE CAP. At most DailyProbeCap (1,000,000) probes per rolling 24 hours, counted in
 * per-hour slots; when spent, the run ends with an explicit "daily allowance used" stop.
 */
class PortSweeper(
    private val send: (ByteArray, InetSocketAddress) -> Boolean,
    private val onConnected: (endpoint: InetSocketAddress, kind: String) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Tuning limits for the sweep, all in milliseconds except the per-second answer limit and the
     * probe cap.
     */
    companion object {
        /**
         * mayAnswer allows at most this many echo replies within one whole second of the monotonic
         * clock.
         */
        private const val AnswersPerSecond = 5
        const val PriorityRepeatMs = 5_000L
        /**
         * Equals the 30-minute upper bound that start clamps maxMs to.
         */
        const val MaxAttemptMs = 30L * 60 * 1000
        const val LingerMs = 60_000L
        const val DailyProbeCap = 1_000_000L

        private fun mono(): Long = tickCount64()
    }

    /**
     * Every mutable field below is read and written only while holding this lock; callbacks and
     * sends run outside it.
     */
    private val gate = Any()
    /**
     * Holds "idle" before the first run, "running" during one, then one of "expired", "limit",
     * "connected" or "cancelled".
     */
    private var state = "idle"
    private var request: SweepRequest? = null
    private var startedAt = 0L
    private var endedAt = 0L
    private var sentCount = 0L
    private var sweeps = 0
    private var progress = 0
    private var connectedTo: String? = null
    /**
     * Bumped by every start and every successful end, so a worker whose captured generation no
     * longer matches exits on its next check.
     */
    private var generation = 0
    /**
     * Slot i counts the probes sent during the hour number stored in hourIndex[i], where the slot
     * is that hour modulo 24.
     */
    private val hourProbes = LongArray(24)
    private val hourIndex = LongArray(24)
    /**
     * answerWindow is the second number currently being counted and answersInWindow the replies
     * granted within it.
     */
    private var answerWindow = 0L
    private var answersInWindow = 0

    /** Invoked with the request's owner once a sweep gets through. */
    @Volatile public var ownerLinked: ((owner: String) -> Unit)? = null

    /** Invoked with true after a run begins and false after it reaches a terminal state
     *  (expired/limit/connected/cancelled). */
    @Volatile public var runningChanged: ((running: Boolean) -> Unit)? = null

    /** Probe budget left in the sliding 24-hour window. Probes are folded into per-hour slots so
     *  the sum needs no allocation. Protected by [gate]. */
    private fun budgetLeftLocked(): Long {
        // For example, a monotonic reading of 7,200,000 ms gives hour 2.
        val hour = mono() / 3_600_000L  // sliding 24 h: slots are never reset wholesale
        var spent = 0L
        for (i in 0 until 24) {
            // A slot counts only if its hour lies in the last 24; at hour 30 a slot stamped with
            // hour 6 gives a difference of 24 and is excluded.
            if (hour - hourIndex[i] < 24 && hour >= hourIndex[i]) spent += hourProbes[i]
        }
        return maxOf(0L, DailyProbeCap - spent)
    }
    private fun spendLocked(n: Long) {
        val hour = mono() / 3_600_000L
        val slot = (hour % 24).toInt()
        // A slot still holding an hour from a day ago is zeroed before reuse; at hour 26, slot 2
        // stamped with hour 2 restarts at 0.
        if (hourIndex[slot] != hour) { hourIndex[slot] = hour; hourProbes[slot] = 0 }
        hourProbes[slot] += n
    }

    /** Test seam: record probe spend directly (no socket), exercising the slots and the sliding 24 h window. */
    fun spendForTests(n: Long) = synchronized(gate) { spendLocked(n) }

    val budgetLeft: Long get() = synchronized(gate) { budgetLeftLocked() }

    val running: Boolean get() = synchronized(gate) { state == "running" }

    /** null on success; otherwise a user-facing stop reason. */
    fun start(req: SweepRequest): String? {
        val normalized: SweepRequest
        val myGen: Int
        synchronized(gate) {
            // Only one run at a time; a second start is refused instead of replacing the first.
            if (state == "running") return "Another attempt is already running. Stop it first."
            // The megabyte figure is the cap times 49 divided by a million, which reads 49 for a
            // cap of 1,000,000.
            if (budgetLeftLocked() <= 0) return "Today's allowance for link attempts is used up (about ${DailyProbeCap * 49 / 1_000_000} MB). Try again tomorrow."
            // Rate is clamped to 50..SweepRate.ceiling and maxMs to 1 s..30 min; a maxMs of 500
            // becomes 1,000.
            normalized = req.copy(rate = req.rate.coerceIn(50, SweepRate.ceiling),
                maxMs = req.maxMs.coerceIn(1_000, 30L * 60_000))
            request = normalized
            // All counters reset and the generation bump invalidates any worker still running from
            // an earlier run.
            state = "running"; startedAt = mono(); endedAt = 0; sentCount = 0; sweeps = 0; progress = 0; connectedTo = null; generation++
            myGen = generation
        }
        log("[Sweep] ${req.kind} link: trying ${DotNetIp.format(req.target)} at up to ${normalized.rate} " +
            "packets/s, ${if (req.mode == SweepMode.Knock) "knocking on their port and its neighbours" else "sweeping all ports"} " +
            "(${req.reason})")
        // The worker starts after the state is published and carries myGen so it can tell when it
        // has been superseded.
        daemon("port-sweep") { run(myGen) }
        raiseRunning(true)
        return null
    }

    fun cancel() { if (end("cancelled")) log("[Sweep] cancelled") }

    /** Stops the running sweep only if [owner] started it; a sweep without an owner never matches.
     *  Returns whether anything was stopped. */
    fun cancelOwnedBy(owner: String, why: String): Boolean {
        // end refuses when nothing is running or when the running request's owner differs,
        // including a null owner.
        if (!end("cancelled", onlyOwner = owner)) return false
        log("[Sweep] stopped: $why"); return true
    }

    fun status(): SweepStatus = synchronized(gate) {
        val r = request; val idle = state == "idle"
        SweepStatus(state, r?.kind, r?.target?.let(DotNetIp::format),
            sentCount, sweeps, progress,
            if (idle) 0L else (if (endedAt != 0L) endedAt else mono()) - startedAt,
            r?.rate ?: 0, connectedTo, r?.maxMs ?: 0L,
            if (r?.mode == SweepMode.Knock) "knock" else "sweep", r?.reason)
    }

    /** [onlyOwner]: when set, stop ONLY a running sweep that owner started.
     *  A null `request.owner` never matches. */
    private fun end(newState: String, to: String? = null, onlyOwner: String? = null): Boolean {
        synchronized(gate) {
            if (state != "running") return false
            if (onlyOwner != null && request?.owner != onlyOwner) return false
            // The generation bump makes the worker stop even if it is mid-tick.
            state = newState; connectedTo = to; endedAt = mono(); generation++
        }
        // Listeners are told outside the lock, so a callback that calls back into this class
        // cannot deadlock.
        raiseRunning(false)
        return true
    }
    private fun raiseRunning(running: Boolean) { try { runningChanged?.invoke(running) } catch (_: Exception) {} }

    private fun current(myGen: Int): Boolean = synchronized(gate) { generation == myGen && state == "running" }

    private fun run(myGen: Int) {
        // start sets request before launching the worker, so it is non-null here.
        val req = synchronized(gate) { request!! }
        val priority = SweepOrder.priority(req.knownPorts)
        // The backlog starts with the priority ports already queued, which is why the first tick
        // skips re-adding them.
        val backlog = ArrayDeque(priority)
        var pass = SweepOrder.permutation(); var passIndex = 0
        var lastPrio = 0L
        var sent = 0L
        val started = mono()
        // tokenAt starts at 0 to match elapsed 0, so the token is regenerated roughly once per
        // second of elapsed time.
        var token = req.sendToken(Clock.nowMs()); var tokenAt = 0L
        // A Knock run only sends the priority ports; a Sweep run also walks full port permutations until maxMs.
        val knockOnly = req.mode == SweepMode.Knock
        // Priority ports are re-queued every 2 s for a knock and every 5 s for a sweep.
        val priorityRepeatMs = if (knockOnly) 2_000L else PriorityRepeatMs
        while (current(myGen)) {
            val elapsed = mono() - started
            if (elapsed >= req.maxMs) {
                if (end("expired")) log("[Sweep] stopped after ${elapsed / 60000} min without getting through")
                return
            }
            if (elapsed - tokenAt >= 1000) { token = req.sendToken(Clock.nowMs()); tokenAt = elapsed }
            if (elapsed - lastPrio >= priorityRepeatMs) {
                lastPrio = elapsed
                // The first tick already has the priority ports queued.
                if (elapsed > 0L) backlog.addAll(priority)
            }
            // At most 256 probes go out per tick, whatever SweepRate.allowed returns for the
            // elapsed time, rate and count sent.
            val allowed = minOf(SweepRate.allowed(elapsed, req.rate, sent), 256L)
            // Frame kind 0 is a probe, 1 is an echo.
            val frame = SweepWire.encode(0, token)
            for (i in 0L until allowed) {
                val port: Int
                // Re-queued priority ports always go before the next port of the permutation.
                if (backlog.isNotEmpty()) port = backlog.removeFirst() else {
                    if (knockOnly) break   // Knock: only priority ports are sent
                    // Reaching the end of a permutation counts one full sweep and draws a fresh
                    // order.
                    port = pass[passIndex]; passIndex++
                    if (passIndex >= pass.size) { pass = SweepOrder.permutation(); passIndex = 0; synchronized(gate) { sweeps++ } }
                }
                // The generation and the daily cap are checked per probe under the gate, so a
                // superseded worker stops at once and the cap is never overshot.
                var overBudget = false
                synchronized(gate) {
                    // This return leaves run itself, not just the lock block, so a cancelled or
                    // replaced worker sends nothing more.
                    if (generation != myGen || state != "running") return
                    val left = budgetLeftLocked()
                    if (left <= 0L) { overBudget = true; return@synchronized }
                    spendLocked(1L)
                }
                if (overBudget) {
                    // end() returns true only when this worker moved the run to "limit".
                    if (end("limit")) log("[Sweep] stopped: the daily allowance of ${DailyProbeCap} probes is used up")
                    return
                }
                // The result of send is ignored; sent counts every probe handed over.
                send(frame, InetSocketAddress(req.target, port))
                sent++
                synchronized(gate) { sentCount = sent; progress = passIndex }
            }
            // Knock runs idle longer between ticks once their queue is empty, since they only wait
            // for an answer.
            Thread.sleep(if (knockOnly && backlog.isEmpty()) 20L else 5L) // Knock with nothing queued: keep waiting for answers
        }
    }

    /** Inbound datagram from the sweep socket. */
    fun onDatagram(source: InetSocketAddress, data: ByteArray) {
        // Undecodable frames and non-IPv4 sources are dropped before any state is read.
        val frame = SweepWire.decode(data) ?: return
        if (source.address !is Inet4Address) return
        val req: SweepRequest; val sourceWasCurrent: Boolean
        synchronized(gate) {
            req = request ?: return; sourceWasCurrent = state == "running"
            // Frames are accepted while running or for LingerMs after connecting; 30 s after
            // connecting a probe is still answered, 61 s after it is not.
            if (!sourceWasCurrent && !(state == "connected" && mono() - endedAt < LingerMs)) return
            // Only the target may be answered, also while lingering after connecting.
            if (req.target != source.address) return
        }
        // The frame's token must match one of those accepted at the current time, compared in
        // constant time.
        if (req.acceptTokens(Clock.nowMs()).none { MessageDigest.isEqual(it, frame.second) }) return

        // A valid probe gets an echo, limited to a few answers per second.
        if (frame.first == 0.toByte()) {
            // The echo carries a freshly generated token, not the one received.
            if (mayAnswer()) send(SweepWire.encode(1, req.sendToken(Clock.nowMs())), source)
        }
        // Only a frame that arrived during a running sweep can end it; during the linger it just
        // gets echoed.
        if (sourceWasCurrent && end("connected", DotNetIp.formatEndpoint(source))) {
            log("[Sweep] got through: ${DotNetIp.formatEndpoint(source)} answered (${req.kind} link)")
            onConnected(source, req.kind)
            raiseOwnerLinked(req.owner)
        }
    }

    /** Traffic heard from the running sweep's target counts as getting through. */
    fun onHeardFrom(source: InetSocketAddress) {
        val kind: String; val owner: String?
        synchronized(gate) {
            val r = request ?: return
            // Traffic counts only from the target while a sweep is running; a finished or idle
            // sweeper ignores it.
            if (state != "running" || r.target != source.address) return
            kind = r.kind; owner = r.owner
        }
        // If onDatagram and onHeardFrom race, end lets only one of them move the run to connected
        // and fire the callbacks.
        if (end("connected", DotNetIp.formatEndpoint(source))) {
            log("[Sweep] got through: heard from ${DotNetIp.formatEndpoint(source)} ($kind link)")
            onConnected(source, kind)
            raiseOwnerLinked(owner)
        }
    }

    private fun raiseOwnerLinked(owner: String?) {
        // A sweep without an owner links nobody.
        if (owner == null) return
        // A throwing ownerLinked callback is logged instead of breaking the caller.
        try {
            ownerLinked?.invoke(owner)
        } catch (e: Exception) {
            log("[Sweep] error after linking: ${e.message}")
        }
    }

    private fun mayAnswer(): Boolean = synchronized(gate) {
        // Windows are whole seconds of the monotonic clock; the sixth reply within the same second
        // is refused.
        val now = mono() / 1000
        if (now != answerWindow) { answerWindow = now; answersInWindow = 0 }
        answersInWindow++
        answersInWindow <= AnswersPerSecond
    }

}

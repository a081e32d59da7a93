/*
 * Runs one timed stage of a UDP hole-punching test between this phone and another. It waits for a
 * shared wall-clock start, then sends tagged probes to a target chosen from the packet count until
 * the other phone's packet is heard, and after that sends periodic replies to the address it was
 * heard from. A receive thread runs beside the send loop, and both write into one StageRun.
 * Progress goes out through side.myStates and comes in through side.peerStates, so either phone
 * can stop once both directions are confirmed. The sweep helpers turn a packet count into a
 * destination port from a shuffled order that is built lazily for each sweep.
 */
package com.brarator.android.fieldtest

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class NatProbe {

    /** The address for packet [bursts]: [target] at the ports of [ports] in turn. */
    private fun crossAddress(target: InetAddress, ports: List<Int>, bursts: Long) =
        InetSocketAddress(target, ports[(bursts % ports.size).toInt()])

    /**
     * The port for packet [bursts]: each sweep walks its own shuffled order of the 64512 ports from 1024 up;
     * packets past the last sweep stay in it.
     */
    private fun crossPort(limits: SweepLimits, orders: Array<IntArray?>, bursts: Long): Int {
        // 64512 is the count of ports 1024 through 65535. For bursts 70000, the sweep is 1 (if
        // limits.sweeps is at least 2) and the index is 5488. With only one sweep, the sweep is
        // held at 0 and the index wraps modulo 64512.
        val ports = 64512L
        val sweep = (bursts / ports).toInt().coerceAtMost(limits.sweeps - 1)
        // Each sweep's permutation is built on first use and cached in orders, so orders needs at
        // least limits.sweeps slots.
        val order = orders[sweep] ?: SweepOrder.permutation(random).also { orders[sweep] = it }
        return order[(bursts % ports).toInt()]
    }

    /**
     * Same as the list-based overload, except the port comes from the sweep permutation instead of
     * cycling a fixed list.
     */
    private fun crossAddress(
        target: InetAddress,
        limits: SweepLimits,
        orders: Array<IntArray?>,
        bursts: Long,
    ) = InetSocketAddress(target, crossPort(limits, orders, bursts))

    /**
     * Builds a one-line summary of the other phone's Info, writing "none" when there is no IPv4
     * address and "-" for an empty port list.
     */
    private fun describeInfo(i: NatMsg.Info) = "outside IPv4 ${i.ip?.let { V4.text(it) } ?: "none"}, " +
        "STUN ports ${i.punchPorts.joinToString(",").ifEmpty { "-" }} / " +
        "${i.sweepPorts.joinToString(",").ifEmpty { "-" }}, mapping ${i.mapping}, allocation ${i.alloc}, " +
        "global IPv6 ${i.v6.size}, sweep opt-in ${if (i.optIn) "yes" else "no"}"

    @Throws(InterruptedException::class, SocketException::class, NoSuchAlgorithmException::class)
    private fun stage(
        ctx: Ctx,
        side: Side,
        watch: NetWatch,
        stage: Char,
        socket: DatagramSocket,
        token: ByteArray,
        peerToken: ByteArray,
        startWall: Long,
        durationMs: Long,
        rate: Int,
        maxPackets: Long,
        allowed: (InetAddress) -> Boolean,
        target: (Long) -> InetSocketAddress,
        stopReason: () -> String? = { null },
        pacing: ((Long, Long) -> Long)? = null,
    ): StageRun {
        val r = StageRun(stage, startWall)
        // Our packets carry mine, and incoming packets are only accepted when PunchPacket.parse
        // matches them against theirs.
        val mine = NatMsg.stageToken(token, stage)
        val theirs = NatMsg.stageToken(peerToken, stage)
        // Packet tags: 80 marks a probe, 82 a reply to one.
        val probe = PunchPacket.encode(mine, 80)
        val reply = PunchPacket.encode(mine, 82)
        // Waits in steps of 1 to 200 ms. If ctx.sleep returns false, the still-empty StageRun is
        // returned before the receiver thread starts.
        while (System.currentTimeMillis() < startWall) {
            if (!ctx.sleep(min(200L, startWall - System.currentTimeMillis()).coerceAtLeast(1L))) return r
        }
        ctx.log("stage $stage starts")
        val rxRunning = AtomicBoolean(true)
        // The 50 ms timeout makes receive return often, so the thread sees rxRunning go false soon
        // after the sender clears it.
        socket.soTimeout = 50
        // Receives the other phone's packets and answers its probes with replies.
        val rx = Thread({
            // A 64-byte buffer means any longer datagram arrives truncated, and p.length is capped
            // at 64.
            val buf = ByteArray(64)
            var lastReply = 0L
            while (rxRunning.get() && !socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(p)
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: Exception) {
                    // Any failure other than a timeout, such as the socket being closed, ends the
                    // receive thread.
                    return@Thread
                }
                val from = p.address ?: continue
                val tag = PunchPacket.parse(p.data, p.length, theirs)
                // A packet without the right token counts as rejected. A packet with the right
                // token from an address that allowed refuses counts separately, and neither kind
                // is answered.
                if (tag == null) {
                    r.rejected.incrementAndGet()
                } else if (!allowed(from)) {
                    r.rightTokenWrongSource.incrementAndGet()
                } else {
                    val src = InetSocketAddress(from, p.port)
                    // Only the first accepted packet sets heardFrom, heardAt and the sent-count
                    // snapshot. Later packets only update gotReply or trigger replies.
                    if (r.heardAt < 0L) {
                        r.heardFrom = src
                        r.sentWhenHeard = r.sent.get()
                        r.heardAt = System.currentTimeMillis() - startWall
                        ctx.log(
                            "stage $stage: the other phone's packet arrived from ${from.hostAddress}:${p.port}" +
                                " after ${ReportFormat.seconds(r.heardAt)}"
                        )
                    }
                    if (tag == 82.toByte()) {
                        r.gotReply = true
                    }
                    val now = SystemClock.elapsedRealtime()
                    // Probes are answered at most once per 20 ms and 500 times per stage. For
                    // example, 1000 probes arriving within one second draw about 50 replies.
                    if (tag == 80.toByte() && now - lastReply >= 20L && r.replies.get() < 500L) {
                        lastReply = now
                        r.replies.incrementAndGet()
                        try {
                            socket.send(DatagramPacket(reply, reply.size, src))
                            r.sent.incrementAndGet()
                            r.sentOk.incrementAndGet()
                        } catch (e: Exception) {
                            r.sendError(e, src, socket)
                        }
                    }
                }
            }
        }, "fieldtest-nat-$stage")
        // Daemon, so a thread still stuck in receive cannot keep the process alive.
        rx.isDaemon = true
        rx.start()
        val t0 = SystemClock.elapsedRealtime()
        var lastPublish = 0L
        var lastConfirm = 0L
        var confirmsAfterDone = 0
        try {
            while (true) {
                val now = SystemClock.elapsedRealtime()
                val elapsed = now - t0
                // The duration is counted on the monotonic clock from t0, after the start wait,
                // not from startWall.
                if (elapsed >= durationMs) break
                // stopReason is consulted only when watch.check returns null.
                val reason = watch.check() ?: stopReason()
                if (reason != null) {
                    r.aborted = reason
                    break
                }
                val peerState = side.peerStates[stage]
                if (peerState != null && peerState.heardMs >= 0L) {
                    r.peerHeardViaSide = true
                }
                val heard = r.heardFrom
                // Both directions work once the other phone was heard and it got through to us as well.
                val both = heard != null && (r.gotReply || r.peerHeardViaSide)
                // Stops after five confirmations sent once both directions were known, which is
                // about 500 ms at the 100 ms spacing.
                if (both && confirmsAfterDone >= 5) break
                if (peerState != null && peerState.done && peerState.gotReply && heard != null) break
                // Publishes progress with done=false every 500 ms, and the other phone reads this
                // as its peerStates entry.
                if (now - lastPublish >= 500L) {
                    lastPublish = now
                    side.myStates[stage] =
                        NatMsg.State(stage, r.heardAt, heard?.port ?: 0, r.sent.get(), r.gotReply, false)
                }
                // Probes are sent only until the other phone is heard. After that, only replies go
                // to heardFrom.
                if (heard == null) {
                    if (r.capReached) {
                        if (peerState != null && peerState.done) break
                    } else {
                        val due = if (pacing == null) {
                            Pacer.due(elapsed, rate, r.sent.get(), maxPackets)
                        } else {
                            pacing(elapsed, r.sent.get())
                        }
                        // The cap latches once nothing is due and the attempt count has reached
                        // maxPackets. From then on no probes go out, and the loop waits for the
                        // time limit or for the other phone to finish.
                        if (due == 0L && r.sent.get() >= maxPackets) {
                            r.capReached = true
                            ctx.log(
                                "stage $stage: packet cap reached (${r.sent.get()}); " +
                                    "listening until the time is up or the other phone is done"
                            )
                        }
                        // At most 200 packets per pass, so the stop checks and state publishing
                        // still run often during a large backlog.
                        var left = min(due, 200L)
                        while (left-- > 0L) {
                            val to = target(r.sent.get())
                            try {
                                socket.send(DatagramPacket(probe, probe.size, to))
                                r.sentOk.incrementAndGet()
                            } catch (e: Exception) {
                                r.sendError(e, to, socket)
                            }
                            // sent counts attempts, so the target index advances even when a send
                            // fails. Only successes reach sentOk.
                            r.sent.incrementAndGet()
                        }
                    }
                } else if (now - lastConfirm >= 100L) {
                    lastConfirm = now
                    try {
                        socket.send(DatagramPacket(reply, reply.size, heard))
                        r.sent.incrementAndGet()
                        r.sentOk.incrementAndGet()
                    } catch (e: Exception) {
                        r.sendError(e, heard, socket)
                    }
                    if (both) {
                        confirmsAfterDone++
                    }
                }
                try {
                    // Sleeps longer once heard, since only the 100 ms replies remain to be sent.
                    Thread.sleep(if (heard != null) 20L else 5L)
                } catch (e: InterruptedException) {
                    break
                }
            }
        } finally {
            // Lingers 1.5 s so the receiver can still answer late probes. It then stops the
            // thread, waits up to 1 s for it, and publishes the final state with done=true.
            ctx.sleep(1500L)
            rxRunning.set(false)
            rx.join(1000L)
            side.myStates[stage] =
                NatMsg.State(stage, r.heardAt, r.heardFrom?.port ?: 0, r.sent.get(), r.gotReply, true)
        }
        // Give the other phone a few seconds to report that it is done too.
        val w = System.currentTimeMillis()
        // Polls every 200 ms for up to 5 s until the other phone reports done, ending early if
        // ctx.sleep returns false.
        do {
            val state = side.peerStates[stage]
        } while (state?.done != true && System.currentTimeMillis() - w < 5000L && ctx.sleep(200L))
        val state1 = side.peerStates[stage]
        // Rechecked after the wait, because the other phone's final state may show it heard us
        // only after our loop ended.
        if (state1 != null && state1.heardMs >= 0L) {
            r.peerHeardViaSide = true
        }
        ctx.log(
            "stage $stage ended: sent ${r.sent.get()}, heard ${r.heardAt >= 0L}, reply ${r.gotReply}, " +
                "other heard us ${r.peerHeardViaSide}"
        )
        return r
    }

    companion object {
        /**
         * One shared generator for every sweep permutation built by crossPort.
         */
        private val random = SecureRandom()
    }
}

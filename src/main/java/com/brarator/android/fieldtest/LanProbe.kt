/*
 * Measures multicast, directed-broadcast and unicast UDP round trips to the other phone on the
 * same Wi-Fi, then checks the node mesh and message sync over that link. run opens one socket on
 * PORT, starts a daemon receive thread and drives a once-a-second send loop. The two threads share
 * nothing but a State instance: the receiver writes it and the loop reads it. A ping (2) goes out,
 * the peer echoes it as a pong (3) carrying the original stamp, and the receiver records the round
 * trip for that mode. After the loop ends, the thread is stopped and report records one result per
 * mode; nodeMesh and MsgSync run only afterwards, using the peer address learned here.
 */
package com.brarator.android.fieldtest

import android.net.wifi.WifiManager
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * C. LAN broadcast, unicast and multicast between the two phones.
 *
 * This probe measures the three LAN modes head to head:
 *   - multicast 239.255.77.77, directed broadcast, unicast sweep of the /24
 *   - ~1/s ping + echo in each mode, so all three are measured concurrently and equal
 *     WiFi collisions cost every mode roughly the same
 *   - then the live node and messaging converge over the LAN link
 */
object LanProbe {
    const val COUNT = 10
    const val PORT = 54399

    /**
     * Mode tags carried as the single payload byte of every packet; the receiver uses them to echo
     * a pong in the mode the ping arrived in and to file round trips per mode.
     */
    private const val VIA_M: Byte = 'M'.code.toByte()
    private const val VIA_B: Byte = 'B'.code.toByte()
    private const val VIA_U: Byte = 'U'.code.toByte()

    /** How long to wait for the other phone to finish once our measurements are done. */
    private const val MEASURE_MS = 45_000L
    /**
     * Round trips needed per mode before the loop counts that mode as complete; the loop stops
     * pinging a mode once it has this many.
     */
    private const val SAMPLES = 10

    /** How long to wait for the other phone to be heard, counted from the probe's start. */
    private const val RENDEZVOUS_MS = 150_000L

    /** Keep measuring at most this long after the other phone was first heard. */
    private const val LINGER_MS = 45_000L

    /** Multicast group 239.255.77.77 used by this probe. */
    internal val GROUP = byteArrayOf(239.toByte(), 255.toByte(), 77, 77)

    /**
     * Shared between the send loop and the receive thread. Each rtt list is guarded by
     * synchronizing on the list itself. The scalar fields the loop reads are volatile so it sees
     * the receiver's writes. A zero timestamp means the event has not happened yet.
     */
    private class State {
        val rtt = ConcurrentHashMap<Byte, MutableList<Double>>()
        @Volatile var peerSeenAt = 0L
        @Volatile var peerAddress: InetAddress? = null
        @Volatile var peerDone = false
        var pongsServed = 0
        @Volatile var sweepFoundAt = 0L
        val heardVia = Collections.synchronizedSet(mutableSetOf<String>())

        // Returns a copy taken under the list's lock, so callers can count or summarise without
        // racing the receive thread; a mode with no list yet gives an empty list.
        fun samples(via: Byte): List<Double> = rtt[via]?.let { synchronized(it) { ArrayList(it) } } ?: emptyList()
    }

    fun run(ctx: Ctx) {
        val ids = listOf("lan.multicast_pingpong", "lan.broadcast_pingpong", "lan.unicast_sweep", "lan.node_mesh")
        val lan = Net.lan(ctx.context)
        // Without an IPv4 LAN every LAN result, the node mesh included, is recorded as skipped,
        // and neither the mesh check nor message sync runs.
        if (lan == null) { ids.forEach { ctx.record(it, skipped("this phone is not on Wi-Fi (or Ethernet) with an IPv4 address")) }; return }
        ctx.fact("lan") { "${lan.iface} ${lan.address.hostAddress}/${lan.prefix}, broadcast ${lan.broadcast().hostAddress}" }

        val wifi = ctx.context.applicationContext.getSystemService(WifiManager::class.java)
        // Not reference counted, so the single release in finally frees it however many acquires
        // happened.
        val mcLock = wifi?.createMulticastLock("brarator-fieldtest-c")?.apply { setReferenceCounted(false) }
        val group = InetAddress.getByAddress(GROUP)
        val st = State()
        var socket: MulticastSocket? = null
        val startedAt = System.currentTimeMillis()
        try {
            // Without the lock the Wi-Fi chip may drop multicast frames in power save.
            runCatching { mcLock?.acquire() }
            // Created unbound so reuseAddress can be set before bind, letting another socket share
            // PORT. The 250 ms timeout lets the receive thread recheck its stop conditions four
            // times a second.
            val s = MulticastSocket(null).apply {
                socket = this
                reuseAddress = true
                bind(InetSocketAddress(PORT))
                broadcast = true
                soTimeout = 250
                // TTL 1: the test multicast stays on the local link.
                timeToLive = 1
            }
            var joinError: String? = null
            val nif = lan.nif
            try {
                // With a known interface the join is pinned to the LAN interface; otherwise the
                // system picks one. A failed join is kept rather than thrown, so broadcast and
                // unicast are still measured and the report can cite the multicast failure.
                if (nif != null) s.joinGroup(InetSocketAddress(group, 0), nif) else s.joinGroup(group)
                if (nif != null) runCatching { s.networkInterface = nif }
            } catch (e: Exception) {
                joinError = describe(e)
            }
            ctx.fact("test socket") { "0.0.0.0:$PORT, multicast group 239.255.77.77 ${if (joinError != null) "join FAILED: $joinError" else "joined on ${lan.iface}"}" }

            // Daemon thread, so it cannot keep the process alive if run is abandoned.
            val rx = Thread({ receive(ctx, s, st, group, lan) }, "fieldtest-lan-rx").apply { isDaemon = true; start() }

            // One loop, three modes: every second we send a hello in all three modes and
            // one timestamped ping per mode (if that mode still lacks samples), so any
            // collision or loss costs every mode the same.
            var seq = 0
            var lastSweep = 0L
            var measureStart = 0L
            ctx.log("listening on UDP $PORT; waiting up to ${RENDEZVOUS_MS / 1000} s for the other phone")
            // Three phases. First it waits for the peer, bounded by RENDEZVOUS_MS from start. Then
            // it measures until every mode has SAMPLES, or until LINGER_MS after first contact.
            // Last, it announces done until the peer also says done or MEASURE_MS passes. Example:
            // peer first heard at 20 s with modes still incomplete; measuring ends at 65 s and the
            // loop ends by 110 s at the latest.
            while (true) {
                val now = System.currentTimeMillis()
                val peerHeard = st.peerSeenAt != 0L
                val done = st.samples(VIA_M).size >= SAMPLES && st.samples(VIA_B).size >= SAMPLES && st.samples(VIA_U).size >= SAMPLES
                // Never heard anything: wait out the rendezvous window, then report no peer.
                if (!peerHeard && now - startedAt > RENDEZVOUS_MS) break
                // Heard: measure until all three modes have SAMPLES (or linger out).
                if (measureStart == 0L && peerHeard && (done || now - st.peerSeenAt > LINGER_MS)) {
                    measureStart = now
                    ctx.log("measurements finished; waiting for the other phone to finish")
                }
                val finished = measureStart != 0L && (st.peerDone || now - measureStart > MEASURE_MS)
                // Six done packets 250 ms apart give the peer several chances to hear one before
                // this side stops listening.
                if (finished) { repeat(6) { send(s, 4, seq++, VIA_M, group, lan, st); Thread.sleep(250) }; break }

                // 4 = done, 1 = hello
                send(s, if (measureStart != 0L) 4 else 1, seq++, VIA_M, group, lan, st)
                if (measureStart == 0L) {
                    if (st.samples(VIA_M).size < SAMPLES) ping(s, seq++, VIA_M, group, PORT)
                    if (st.samples(VIA_B).size < SAMPLES) ping(s, seq++, VIA_B, lan.broadcast(), PORT)
                    // Unicast: one /24 sweep every ~10 s until a sweep ping is answered,
                    // then straight to the peer's IP.
                    if (st.samples(VIA_U).size < SAMPLES) {
                        // Read once so the check and the send use the same address even if the
                        // receiver updates it in between.
                        val knownIp = st.peerAddress
                        if (st.sweepFoundAt == 0L) {
                            if (now - lastSweep > 10_000) {
                                lastSweep = now
                                // The sweep runs at most once per 10 s, and only until the first
                                // unicast pong sets sweepFoundAt.
                                for (ip in lan.sweepTargets()) { ping(s, seq++, VIA_U, ip, PORT) }
                            }
                        } else if (knownIp != null) ping(s, seq++, VIA_U, knownIp, PORT)
                    }
                }
                Thread.sleep(1000)
            }

            // Interrupt, then close: closing the socket ends a blocked receive with an exception,
            // so the thread stops even between timeouts. The join waits up to 2 s so report reads
            // settled state.
            rx.interrupt()
            Net.closeQuietly(s)
            rx.join(2000)
            report(ctx, st, startedAt, joinError)
        } catch (e: Exception) {
            // Any failure in setup or the loop is recorded as this one result, and the per-mode
            // results are not recorded.
            ctx.record("lan.test_socket", fail("could not run the LAN test", e))
        } finally {
            Net.closeQuietly(socket)
            // Released only while held, with errors ignored, because this runs on every exit path,
            // including after a failed acquire.
            runCatching { if (mcLock != null && mcLock.isHeld) mcLock.release() }
        }

        // Node mesh over the LAN link.
        val peerIp = st.peerAddress?.hostAddress ?: ctx.peer.lanIp
        nodeMesh(ctx, peerIp)

        MsgSync.run(ctx, "lan.messages", 'c', 10, 180_000L, 10_000L)
    }

    /**
     * The send time goes in the stamp field and comes back unchanged in the pong, so the round
     * trip is measured on this phone's own nanoTime clock alone.
     */
    private fun ping(s: MulticastSocket, seq: Int, via: Byte, target: InetAddress, port: Int) {
        // 2 = ping
        val pkt = TestPacket.encode(2, Kit.testId, seq, System.nanoTime(), byteArrayOf(via))
        runCatching { s.send(DatagramPacket(pkt, pkt.size, target, port)) }
    }

    /** Sends one control packet to the group, the broadcast address and, once known, the peer. */
    private fun send(s: MulticastSocket, type: Int, seq: Int, via: Byte, group: InetAddress, lan: Net.Lan, st: State) {
        val pkt = TestPacket.encode(type, Kit.testId, seq, System.nanoTime(), byteArrayOf(via))
        runCatching { s.send(DatagramPacket(pkt, pkt.size, group, PORT)) }
        runCatching { s.send(DatagramPacket(pkt, pkt.size, lan.broadcast(), PORT)) }
        // The unicast copy is sent only once the receiver has recorded a peer address.
        st.peerAddress?.let { runCatching { s.send(DatagramPacket(pkt, pkt.size, it, PORT)) } }
    }

    /**
     * Runs on the rx thread until the socket closes, the thread is interrupted or a receive fails
     * with anything other than a timeout.
     */
    private fun receive(ctx: Ctx, s: MulticastSocket, st: State, group: InetAddress, lan: Net.Lan) {
        val buf = ByteArray(2048)
        while (!s.isClosed && !Thread.currentThread().isInterrupted) {
            val dp = DatagramPacket(buf, buf.size)
            try { s.receive(dp) } catch (_: SocketTimeoutException) { continue } catch (e: Exception) { break }
            val pk = TestPacket.decode(dp.data, dp.length) ?: continue
            if (pk.id == Kit.testId) continue                      // our own packets
            if (pk.type >= 18) continue                            // not one of this probe's packet types
            val from = dp.address ?: continue
            // Packets whose id ctx.peer.saw rejects are dropped before they change any state.
            if (!ctx.peer.saw(pk.id, "LAN")) continue

            if (st.peerSeenAt == 0L) {
                st.peerSeenAt = System.currentTimeMillis()
                ctx.log("the other phone (${pk.id}) answered from ${from.hostAddress}")
            }
            // Every accepted packet refreshes the address, so the most recent source wins.
            st.peerAddress = from
            ctx.peer.lanIp = from.hostAddress
            // A payload of any length other than one byte yields tag 0; a ping with that tag is
            // echoed straight to its sender, and a pong with it is discarded.
            val via: Byte = if (pk.payload.size == 1) pk.payload[0] else 0
            when (pk.type) {
                1 -> st.heardVia += "hello"
                2 -> {
                    // Echo the ping back as a pong (3) in the mode it came in.
                    val reply = TestPacket.encode(3, Kit.testId, pk.seq, pk.stamp, byteArrayOf(via))
                    // A multicast ping is answered to the group and a broadcast ping to the
                    // broadcast address, so each mode's round trip uses that mode in both
                    // directions.
                    val dst = when (via) { VIA_M -> group; VIA_B -> lan.broadcast(); else -> from }
                    runCatching { s.send(DatagramPacket(reply, reply.size, dst, PORT)) }
                    st.pongsServed++
                }
                3 -> {
                    if (via != VIA_M && via != VIA_B && via != VIA_U) continue
                    // The stamp is this phone's own nanoTime echoed back, so the difference is
                    // elapsed time on one clock; results below 0 or above 10_000 are discarded.
                    val rtt = Stats.ms(System.nanoTime() - pk.stamp)
                    if (rtt < 0 || rtt > 10_000) continue
                    if (via == VIA_U && st.sweepFoundAt == 0L) st.sweepFoundAt = System.currentTimeMillis()
                    // getOrPut on the concurrent map hands both lookups the same list, and the add
                    // happens under that list's lock, so samples never copies a half-made change.
                    synchronized(st.rtt.getOrPut(via) { mutableListOf() }) { st.rtt.getOrPut(via) { mutableListOf() }.add(rtt) }
                }
                // Tells the send loop the peer has finished, so it can stop waiting for it.
                4 -> st.peerDone = true
            }
        }
    }

    private fun report(ctx: Ctx, st: State, startedAt: Long, joinError: String?) {
        val peerHeard = st.peerSeenAt != 0L

        // Picks the outcome for one mode. With no peer heard it reports no peer. Any sample at
        // all, even fewer than SAMPLES, is a pass. A peer heard with no pong in this mode is a
        // failure, and for multicast that failure also cites the join error.
        fun resultFor(name: String, via: Byte, label: String, detail: String = "") {
            val samples = st.samples(via)
            val r = when {
                !peerHeard -> noPeer("nothing heard from the other phone on this Wi-Fi in ${RENDEZVOUS_MS / 1000} s "
                        + "(different network? client isolation? the other phone not running C?)")
                samples.isNotEmpty() -> pass("$label: ${Stats.latency(samples)}$detail")
                else -> fail("the other phone was heard (${st.peerAddress?.hostAddress}), but no $label reply came back" +
                    (if (via == VIA_M && joinError != null) "; our multicast join had failed: $joinError" else ""))
            }
            ctx.record(name, r)
        }
        resultFor("lan.multicast_pingpong", VIA_M, "multicast")
        resultFor("lan.broadcast_pingpong", VIA_B, "directed broadcast")
        // Time from probe start to the first unicast pong, which may come several sweeps in.
        val sweepDetail = if (st.sweepFoundAt != 0L)
            ", found ${st.peerAddress?.hostAddress} after ${ReportFormat.seconds(st.sweepFoundAt - startedAt)}" else ""
        resultFor("lan.unicast_sweep", VIA_U, "/24 sweep", sweepDetail)
        ctx.fact("pings answered for the other phone") { st.pongsServed }
    }

    private fun nodeMesh(ctx: Ctx, peerIp: String?) {
        // Waits up to 60 s for the node; a null status means it never reported running.
        val status = Kit.node.awaitRunning(60_000)
        ctx.probe("lan.node_mesh") {
            if (status == null) return@probe fail("the node is not running")
            // Confirmed transit over this exact LAN address is the proof, polled
            // for a bounded 90 s.
            if (peerIp == null || !Net.isIpv4Literal(peerIp))
                return@probe noPeer("the other phone's LAN address is unknown; node keyed peers: ${status.optJSONArray("keyed")}")
            val start = System.currentTimeMillis()
            // Polls the node's link state for this address every 3 s; if ctx.sleep returns false
            // the wait ends early and falls through to the failure.
            while (System.currentTimeMillis() - start < 90_000) {
                val linkJson = Kit.node.query("link:$peerIp")
                val v = linkJson?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (v != null && v.optBoolean("usable")) {
                    return@probe pass(
                        "the nodes are keyed (transit confirmed) with $peerIp after ${ReportFormat.seconds(System.currentTimeMillis() - start)} " +
                            "of waiting; last heard ${v.optLong("heardAgoMs")} ms ago, last sealed frame ${v.optLong("sealedAgoMs")} ms ago")
                }
                if (!ctx.sleep(3_000)) break
            }
            val lastDetail = Kit.node.query("link:$peerIp") ?: "?"
            // Attaches the last 8 of the 500 most recent node log lines that mention the address.
            val nodeLog = Kit.node.recentLog(500).filter { peerIp in it }.takeLast(8).joinToString("\n")
            fail("no confirmed transit key with $peerIp within 90 s; link=$lastDetail" +
                "\nnode log lines mentioning it:\n${nodeLog.ifEmpty { "(none)" }}")
        }
        // Recorded outside the probe, so these facts are kept whatever the probe's outcome.
        ctx.fact("node /api/peers") { val r = Kit.node.apiGet("/api/peers"); "HTTP ${r.first} ${r.second}" }
        ctx.fact("node keyed peers") { Kit.node.status()?.optJSONArray("keyed")?.toString() ?: "?" }
    }

}

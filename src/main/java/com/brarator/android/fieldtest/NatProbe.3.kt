/*
 * Probes how the network path's NAT maps and filters UDP traffic by using STUN exchanges, and runs
 * a side channel between two phones over a BLE pipe or LAN UDP. The STUN part runs as classify,
 * which opens several sockets at once, and rfc5780, which uses a server's second address, with
 * results passed to ctx.record or ctx.probe. The side channel runs beacon as the sender loop and
 * receive as the listener loop, both reading and writing one shared Side. The first HELLO that
 * handle accepts pins the peer's address, and from then on beacon sends INFO, START and STATE to
 * that address.
 */
package com.brarator.android.fieldtest

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.jvm.internal.Ref

object NatProbe {
    /**
     * Used as the sender address for every message read from the BLE pipe, so handle's IPv4 check
     * and address pinning work the same way for BLE as for LAN.
     */
    private val BLE_PEER = InetAddress.getByAddress(byteArrayOf(169.toByte(), 254.toByte(), 23, 53)) // BLE-peer marker
    /**
     * Holds the resolved STUN servers and the Route whose rewrite is applied to every server
     * address before it is contacted.
     */
    class ServerSet(val list: List<Pair<String, InetSocketAddress>>, val route: Route)

    // Eight fresh sockets against the first server: how the NAT allocates external ports.
    private fun classify(servers: List<Pair<String, InetSocketAddress>>, allocKind: Ref.ObjectRef<AllocKind?>, path: PathNet, rt: (InetSocketAddress) -> InetSocketAddress, outside: Ref.ObjectRef<ByteArray?>): Outcome {
        // Only the first resolved server is queried, and an empty list fails at once.
        val server = servers.firstOrNull()?.second ?: return fail("no STUN server resolved over this path")
        // Every socket stays open until the finally block, so the eight local ports are allocated
        // at the same time and none is reused between samples.
        val sockets = ArrayList<DatagramSocket>()
        try {
            val samples = ArrayList<NatVerdicts.AllocSample>()
            repeat(8) {
                val s = udp(path.network)
                sockets.add(s)
                // A socket that gets no answer after its retries adds no sample, but it still
                // counts toward the eight, so the text can read, for example, "5 of 8 sockets
                // answered".
                val a = stun(s, rt(server), retries = 2) ?: return@repeat
                samples.add(NatVerdicts.AllocSample(s.localPort, a.mapped.port))
                // The first mapped IP that any socket sees becomes the outside address, and later
                // answers never overwrite it.
                if (outside.element == null) outside.element = a.mapped.ip
            }
            val v = NatVerdicts.allocation(samples)
            allocKind.element = v.kind
            val base = "${v.text}; ${samples.size} of 8 sockets answered by ${server.address.hostAddress}:${server.port}"
            // The verdict kind is stored for the caller even when the result fails, which happens
            // when it is UNKNOWN.
            return if (v.kind == AllocKind.UNKNOWN) fail(base) else pass(base)
        } finally {
            sockets.forEach { Net.closeQuietly(it) }
        }
    }

    private fun rfc5780(ctx: Ctx, path: PathNet, k: String, set: ServerSet) {
        val server0 = set.list.firstOrNull()?.second
        // Every address, including OTHER-ADDRESS from the server's reply, goes through the route
        // rewrite before it is sent to.
        val rt: (InetSocketAddress) -> InetSocketAddress = set.route::rewrite
        val noFiltering = "filtering can only be tested between the two phones (nat.cross.*)"
        if (server0 == null) {
            ctx.record("$k.rfc5780", unsupported(
                "stun.stunprotocol.org did not resolve over this path (nor over another one): " +
                    "no RFC 5780 checks; $noFiltering"
            ))
            return
        }
        val server = rt(server0)
        var altAddr: V4Endpoint? = null
        ctx.probe("$k.rfc5780") {
            udp(path.network).use { s ->
                val base = stun(s, server)
                    ?: return@probe unsupported(
                        "stun.stunprotocol.org (${server.address.hostAddress}) did not answer; $noFiltering"
                    )
                // OTHER-ADDRESS is used only if it is public, has an IP other than the primary
                // server's and has a nonzero port.
                val other = base.other?.takeIf { V4.isPublic(it.ip) && !it.sameIp(ep(server0)) && it.port != 0 }
                    ?: return@probe unsupported(
                        "stun.stunprotocol.org answered (${base.mapped}) but gave no usable second " +
                            "address (OTHER-ADDRESS); $noFiltering"
                    )
                // The filtering test below runs only if this assignment happened, meaning the
                // server answered and named a usable second address.
                altAddr = other
                // The first query keeps the primary port but changes the IP. All queries share one
                // socket, so the mapped endpoints can be compared.
                val d1 = stun(s, rt(InetSocketAddress(InetAddress.getByAddress(other.ip), server0.port)))
                // The query to the second IP and second port is sent only when the mapping seen
                // from the second IP differs from the base mapping.
                val d2 = d1?.takeIf { !it.mapped.same(base.mapped) }
                    ?.let { stun(s, rt(InetSocketAddress(InetAddress.getByAddress(other.ip), other.port))) }
                // A null verdict is turned into unsupported rather than fail.
                val v = NatVerdicts.mapping5780(base.mapped, d1?.mapped, d2?.mapped)
                    ?: return@probe unsupported(
                        "the server's second address ${other.ipText}:${server0.port} did not answer; $noFiltering"
                    )
                pass(
                    "mapping: $v. Raw: ${ep(server0)} saw ${base.mapped}; " +
                        "${other.ipText}:${server0.port} saw ${d1?.mapped}" +
                        when {
                            d2 != null -> "; $other saw ${d2.mapped}"
                            d1 == null || d1.mapped.same(base.mapped) -> ""
                            else -> "; $other saw ${d2?.mapped}"
                        }
                )
            }
        }
        if (altAddr == null) {
            ctx.record("$k.filtering", unsupported("no RFC 5780 server answered; $noFiltering"))
            return
        }
        ctx.probe("$k.filtering") {
            udp(path.network).use { s ->
                stun(s, server) ?: return@probe unsupported("stun.stunprotocol.org stopped answering; $noFiltering")
                // 6: answer from another IP and port; 2: from another port of the same IP
                val fromAlt = stun(s, server, 6, 3, 1000L)
                // The same-IP, other-port request is sent only after the other-IP request gets no
                // answer, so filtering gets null as its second flag when the first one came in.
                val fromAltPort = if (fromAlt == null) {
                    stun(s, server, 2, 3, 1000L)
                } else null
                pass(
                    "${NatVerdicts.filtering(
                        fromAlt != null,
                        if (fromAlt == null) fromAltPort != null else null,
                    )} (answers from another IP+port: ${fromAlt?.let { "came in" } ?: "blocked"}" +
                        (if (fromAlt == null) "; from another port of the same IP: " +
                            (fromAltPort?.let { "came in" } ?: "blocked") else "") +
                        "; a lost answer reads as blocked, so this errs on the strict side)"
                )
            }
        }
    }

    // Sends a NatMsg body to the other phone over the side channel: through the
    // BLE pipe if there is one, else by UDP to the target address.
    private fun sideSend(side: Side, type: Int, to: String?, body: String, target: InetAddress?) {
        // Each datagram carries this phone's test id and the current time, and wraps the recipient
        // id (which may be null) and the body in a SideMsg.
        val p = TestPacket.encode(type, Kit.testId, 0, System.currentTimeMillis(), SideMsg.encode(to, body))
        when {
            // The pipe always wins over UDP, and a target is then ignored.
            side.pipe != null -> side.pipe?.send('N', p)
            // A failed UDP send is swallowed, and if there is neither a pipe nor a target, nothing
            // is sent.
            target != null -> runCatching {
                side.socket?.send(DatagramPacket(p, p.size, target, 54399))
            }
        }
    }

    // Sends HELLO every 500 ms over LAN (2 s over BLE) while the side channel runs;
    // once the peer is pinned, also INFO, the pending START and the STATEs.
    // Before pinning, LAN HELLOs go to the peer's known LAN IP and the subnet broadcast.
    private fun beacon(ctx: Ctx, side: Side) {
        val lanPeerIp: InetAddress? = Kit.peer.lanIp?.let {
            V4.parse(it)?.let { ip -> InetAddress.getByAddress(ip) }
        }
        var tick = 0
        // The loop ends when the side channel stops or closes, or when a sleep is interrupted.
        while (side.running && !side.closed) {
            val addr = side.peerAddr
            val to = ctx.peer.id
            val hello = NatMsg.hello(side.myCell, side.myReady, side.myWifi)
            when {
                // Over BLE before pinning, HELLO is addressed to the expected peer id, since the
                // pipe has only one other end.
                side.pipe != null && addr == null ->
                    sideSend(side, 18, to, hello, null) // BLE: through the pipe
                // Over LAN before pinning, HELLO goes out with no recipient id because the peer's
                // address is not known yet.
                addr == null -> {
                    // LAN: the peer's known LAN IP and the subnet broadcast.
                    lanPeerIp?.let { sideSend(side, 18, null, hello, it) }
                    side.lan?.let { sideSend(side, 18, null, hello, it.broadcast()) }
                }
                // After pinning, messages are sent only if the peer id is known, and every message
                // is addressed to it.
                to != null -> {
                    sideSend(side, 18, to, hello, addr)
                    side.myInfo?.let {
                        // The INFO is re-marked on each tick with whether the peer's INFO has
                        // arrived yet.
                        sideSend(side, 19, to, it.withHave(side.peerInfo != null).body(), addr)
                    }
                    val start = side.myStart
                    val now = System.currentTimeMillis()
                    // START is repeated only until its time has passed, and it carries the
                    // remaining delay. For example, a start 3000 ms away sends a delay of 3000,
                    // and on the next LAN tick it sends about 2500.
                    if (start != 0L && now < start) {
                        sideSend(side, 20, to, NatMsg.start(start, start - now), addr)
                    }
                    // Every stored STATE is resent on every tick, which makes up for lost
                    // datagrams.
                    for (st in side.myStates.values) {
                        sideSend(side, 21, to, st.body(), addr)
                    }
                }
            }
            tick++
            try { Thread.sleep(if (side.pipe != null) 2000L else 500L) } catch (_: InterruptedException) { return }
        }
    }

    private fun receive(ctx: Ctx, side: Side) {
        // On LAN, handle reads straight from this reused buffer, so each datagram must be fully
        // handled before the next receive.
        val buf = ByteArray(2048)
        while (side.running && !side.closed && !Thread.currentThread().isInterrupted) {
            val data: ByteArray
            val len: Int
            val fromAddr: InetAddress?
            if (side.pipe != null) {
                // An empty poll just loops again, so the running and closed flags are checked at
                // least once per poll.
                val m = side.pipe?.receive('N', 250) ?: continue
                data = m.body
                len = m.body.size
                fromAddr = BLE_PEER
            } else {
                val s = side.socket ?: return
                val dp = DatagramPacket(buf, buf.size)
                try {
                    s.receive(dp)
                } catch (_: SocketTimeoutException) {
                    // A socket timeout only re-checks the loop flags, while any other receive
                    // error, or a missing socket, ends the loop.
                    continue
                } catch (_: Exception) {
                    return
                }
                data = dp.data
                len = dp.length
                fromAddr = dp.address
            }
            try {
                // Both a rejected message and one that threw an exception raise the dropped count.
                if (!handle(ctx, side, data, len, fromAddr)) side.dropped.incrementAndGet()
            } catch (_: Exception) {
                side.dropped.incrementAndGet()
            }
        }
    }

    // Accepts a side message only from the pinned peer address. Before pinning,
    // only a HELLO from the expected peer id (and, over LAN, from its known LAN IP)
    // that ctx.peer.saw accepts may pin the address. Returns false for a dropped message.
    private fun handle(ctx: Ctx, side: Side, data: ByteArray, len: Int, fromAddr: InetAddress?): Boolean {
        val pkt = TestPacket.decode(data, len) ?: return false
        // A packet that is not a side-channel message returns true, so it is ignored without
        // counting as dropped.
        if (pkt.type !in 18..21) return true // not a side-channel message
        if (pkt.id == Kit.testId) return true // bounced own datagram
        val addr = fromAddr as? Inet4Address ?: return false // IPv4 only
        val side0 = SideMsg.decode(pkt.payload) ?: return false
        // A message addressed to a different test id is dropped, and one with no recipient id
        // passes this check.
        if (side0.to != null && side0.to != Kit.testId) return false
        // Once the expected peer id is known, only packets carrying that id are handled.
        ctx.peer.id?.let { if (pkt.id != it) return false }
        val pinned = side.peerAddr
        if (pinned == null) {
            // Before pinning, only a HELLO may pin the address.
            if (pkt.type != 18) return false
            // Over LAN, a known LAN IP must match the sender.
            Kit.peer.lanIp?.let { if (side.pipe == null && addr.hostAddress != it) return false }
            // The pin is refused if ctx.peer.saw rejects the id for this route.
            if (!ctx.peer.saw(pkt.id, if (side.pipe != null) "BLE (section I)" else "LAN (section I)")) return false
            side.peerAddr = addr
            ctx.log("the other phone (${pkt.id}) is ${side.where()} (pinned)")
        } else if (pinned != addr) {
            return false // pinned checks are strict
        }
        // Everything but HELLO must be addressed to us.
        if (pkt.type != 18 && side0.to != Kit.testId) return false
        when (pkt.type) {
            18 -> { // HELLO
                val (cell, ready) = NatMsg.parseHello(side0.body) ?: return false
                side.peerCell = cell
                side.peerWifi = NatMsg.parseHelloWifi(side0.body)
                // The ready flag only ever goes from false to true, so a later HELLO that is not
                // ready does not clear it.
                if (ready) side.peerReady = true
            }
            19 -> { // INFO
                val info = NatMsg.parseInfo(side0.body) ?: return false
                // A later INFO must carry the same token.
                if (side.peerInfo != null && !side.peerInfo!!.token.contentEquals(info.token)) return false
                side.peerInfo = info
            }
            20 -> { // START
                // Only the side for which Roles.isInitiator returns true takes a START, and only
                // the first one does. Later STARTs return true without changing the start time.
                if (Roles.isInitiator(pkt.id, Kit.testId) != true || side.peerStartLocal != 0L) return true
                val (t, delay) = NatMsg.parseStart(side0.body) ?: return false
                // The peer's start time converted with the clock offset from N is used when that
                // offset belongs to this peer, its RTT is at most 500 ms and the result is plausible;
                // else arrival time plus the announced delay.
                val now = System.currentTimeMillis()
                val shared = Kit.shared
                val off = shared?.takeIf {
                    it.peerTestId == pkt.id && it.clockOffsetMs != null && (it.clockRttMs ?: Long.MAX_VALUE) <= 500
                }
                val otLocal = off?.let { t - it.clockOffsetMs!! }
                // For example, with t = 1_000_000 and an offset of 200, otLocal is 999_800. It is
                // accepted only if it falls between now minus 5 s and now plus 60 s.
                val plausible = otLocal != null && otLocal <= now + 60_000 && otLocal >= now - 5_000
                when {
                    plausible -> {
                        side.startVia = "the other phone's start time converted with the clock offset from N " +
                            "(${shared!!.clockOffsetMs} ms, +/- ${shared.clockRttMs!! / 2} ms)"
                        side.peerStartLocal = otLocal!!
                    }
                    else -> {
                        side.startVia = "arrival time + the announced delay (no usable clock offset from N)"
                        side.peerStartLocal = now + delay
                    }
                }
            }
            21 -> { // STATE
                val st = NatMsg.parseState(side0.body) ?: return false
                // STATEs are keyed by stage, so a newer STATE for the same stage replaces the
                // older one.
                side.peerStates[st.stage] = st
            }
        }
        return true
    }

}

/*
 * Runs the cross-NAT section of a two-phone field test and records one Outcome per check name
 * through rec. It waits for the other phone and picks this phone's network path from earlier
 * PathResults. It then learns its mapped endpoints over STUN and swaps NAT info and a random token
 * with the peer. Last, it runs three timed stages: direct IPv6, a known-port punch and an opt-in
 * sweep or knock. The Side object is shared with the code that talks to the peer: this code writes
 * myInfo and myStart and polls peerCell, peerReady, peerInfo and peerStartLocal. Every socket
 * opened here is closed in the outer finally, whichever way the method returns.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays

object NatProbe {
    /**
     * The order matters: drop(1) skips only the peer check, and drop(2) also skips the IPv6 check,
     * so the later stages rely on these positions.
     */
    private val NAMES = listOf(
        "nat.cross.peer","nat.cross.ipv6","nat.cross.punch","nat.cross.sweep")

    /**
     * One generator serves tokens, STUN transaction ids in the keepalive thread, and the sweep
     * shuffles.
     */
    private val rng = SecureRandom()

    /**
     * One entry per network path tested earlier; outside is null when no outside address was
     * learned for that path, and cross picks among entries by path.kind.
     */
    class PathResult(
        val path: PathNet, val outside: ByteArray?,
        val mapping: MappingKind, val alloc: AllocKind, val servers: ServerSet)

    /**
     * Every failure path records an outcome through rec and returns at once, so checks after that
     * point are simply never recorded; a false from ctx.sleep ends the method without recording
     * anything.
     */
    @Throws(InterruptedException::class, SocketException::class, UnknownHostException::class, NoSuchAlgorithmException::class)
    private fun cross(
        ctx: Ctx, cm: ConnectivityManager, side: Side, results: List<PathResult>,
        rec: (String, Outcome) -> Unit
    ) {
        // Wait until the other phone's section I is heard and has finished its own checks.
        val t0 = System.currentTimeMillis()
        ctx.log("waiting for the other phone's section I (up to 240 s)")
        // The loop ends when all three peer facts are present, when the side is closed, or after
        // 240 s of wall-clock time.
        while (System.currentTimeMillis() - t0 < 240_000L && !side.closed &&
            (side.peerCell == null || side.peerAddr == null || !side.peerReady)
        ) {
            if (!ctx.sleep(500)) return
        }
        // Reading peerCell into a local once keeps the null check and later uses consistent while
        // another thread may update Side.
        val peerCell = side.peerCell
        val peerId = ctx.peer.id
        if (peerCell == null || peerId == null) {
            // All four checks get the same noPeer outcome; the hint names Bluetooth when side.pipe
            // is non-null, Wi-Fi otherwise.
            for (n in NAMES) rec(n, noPeer("nothing heard from the other phone's section I in 240 s (is it running the same kit version? " +
                (if (side.pipe != null) "Bluetooth link lost?" else "same Wi-Fi?") + ")"))
            return
        }
        // A peer that was heard but never became ready fails only the peer check; the other three
        // names stay unrecorded.
        if (!side.peerReady) {
            rec("nat.cross.peer", fail("the other phone was heard but did not finish its own checks within 240 s")); return
        }
        // isInitiator yields null when both ids are equal; the elvis then returns the Unit result
        // of rec.
        val initiator = Roles.isInitiator(Kit.testId, peerId)
            ?: return rec("nat.cross.peer", fail("both phones have the same test id; run again"))
        // When the peer sent no Wi-Fi state it is treated as having Wi-Fi.
        val peerWifi = side.peerWifi ?: true
        val bothCell = NatRoles.bothCellularOnly(side.myCell, peerCell, side.myWifi, peerWifi)
        val myPath = NatRoles.pathFor(side.myCell, peerCell, initiator, side.myWifi, peerWifi)
        // A null path means neither phone has mobile data, and all four checks are reported
        // unsupported.
        if (myPath == null) {
            for (n in NAMES) rec(n, unsupported("neither phone has a mobile-data connection, so both are behind the same router: no cross-NAT test"))
            return
        }
        // Prefer a path of that kind with a known outside address, then an unmetered one.
        val mine = results.filter { it.path.kind == myPath }
            .sortedWith(compareBy({ it.outside == null }, { it.path.metered }))
            .firstOrNull()
        // mine is null only when no earlier result has the chosen kind; because false sorts before
        // true, a metered path with an outside address wins over an unmetered one without.
        if (mine == null) {
            rec("nat.cross.peer", fail("this phone should use its $myPath path, but has none")); return
        }
        val path = mine.path
        // Created before any stage, so watch.check() can report a network change between stages.
        val watch = NetWatch(cm)
        val sockets = ArrayList<DatagramSocket>()
        try {
            // The punch and sweep sockets are separate, so each gets its own mapped ports, and
            // both are bound to the chosen path's network.
            val punch = udp(path.network).also { sockets.add(it) }            // the punch socket
            val sweep = udp(path.network).also { sockets.add(it) }            // the sweep socket
            var v6: DatagramSocket? = null
            var v6Addrs = path.v6
            if (v6Addrs.isNotEmpty()) {
                // Bind the IPv6 test socket to this path's first global address; fall back to the wildcard address.
                val ownV6 = v6Addrs.first()
                // On success v6Addrs is narrowed to this single address, so the peer only targets
                // the address this socket actually uses; on failure the wildcard bind keeps every
                // address of the path.
                val bound = runCatching { udp(path.network, 54397, InetAddress.getByAddress(ownV6)) }
                if (bound.isSuccess) {
                    v6Addrs = listOf(ownV6)
                    v6 = bound.getOrThrow().also { sockets.add(it) }
                } else {
                    ctx.log("could not bind the IPv6 test socket to [${V6.text(ownV6)}]:54397 (${bound.exceptionOrNull()!!.describe()}); using the wildcard address on ${path.label}")
                    try { v6 = udp(path.network, 54397).also { sockets.add(it) }
                    } catch (e: Exception) { ctx.log("could not bind the IPv6 test port 54397: ${e.describe()}"); v6 = null }
                }
            }
            // Recorded only when one of the two binds worked; with v6 still null, stage a is
            // reported unsupported.
            v6?.let { socket -> ctx.fact("IPv6 test socket") { "bound to the ${path.label} network (Network.bindSocket) and to ${socket.localSocketAddress}" } }
            // Up to three STUN servers, routed over this path.
            val servers = mine.servers.list.take(3).map { mine.servers.route.to(it.second) }

            // Observe this phone's mapped endpoints from both sockets.
            val punchObs = servers.mapNotNull { stun(punch, it)?.mapped }
            // Both sockets query the same servers; a server with no answer is dropped by
            // mapNotNull rather than failing the check.
            val sweepObs = servers.mapNotNull { stun(sweep, it)?.mapped }
            val allObs = punchObs + sweepObs
            // Groups every observation from both sockets by address text; for example, with three
            // observations on one address and two on another, the group of three wins, and its
            // first ip is kept only if V4.isPublic accepts it, otherwise outside is null.
            val byIp = allObs.groupBy { it.ipText }
            // Use the address the most servers agree on, from either socket, if it is public.
            val outside = byIp.maxByOrNull { it.value.size }?.value?.first()?.ip?.takeIf { V4.isPublic(it) }
            // The 16-byte token goes to the peer inside myInfo and is passed with the peer's token
            // into every stage; only its hash is logged.
            val myToken = ByteArray(16).also { rng.nextBytes(it) }
            // Punch and sweep ports are those seen on the chosen outside address, deduplicated and
            // capped at 8, and empty when outside is null; the last two fields take the Wi-Fi
            // path's outside address and up to four distinct 8-byte IPv6 prefixes from the Wi-Fi
            // paths.
            val myInfo = NatMsg.Info(
                myPath,
                outside,
                if (outside != null) punchObs.filter { it.ipText == V4.text(outside) }.map { it.port }.distinct().take(8) else emptyList(),
                if (outside != null) sweepObs.filter { it.ipText == V4.text(outside) }.map { it.port }.distinct().take(8) else emptyList(),
                mine.mapping.name.lowercase(), mine.alloc.name.lowercase(),
                if (v6 != null) v6Addrs else emptyList(), // only when the IPv6 test socket is bound
                Kit.sweepOptIn, myToken,
                false,
                results.firstOrNull { it.path.kind == "wifi" }?.outside?.takeIf { V4.isPublic(it) },
                results.filter { it.path.kind == "wifi" }.flatMap { it.path.v6 }
                    .map { it.copyOf(8) }.distinctBy { V6.hex(it) }.take(4))
            // Stored in Side only after every field is filled in, and before the wait for the
            // peer's info below.
            side.myInfo = myInfo
            ctx.log("this phone's session token: ${PunchPacket.hash(myToken)}")
            // Wait for the other phone's NAT info.
            val infoT0 = System.currentTimeMillis()
            // Polls every 250 s... no: every 250 ms for up to 60 s until the peer's info arrives
            // with have set.
            while (side.peerInfo?.have != true && System.currentTimeMillis() - infoT0 < 60_000L) {
                if (!ctx.sleep(250)) return
            }
            val peer = side.peerInfo
            if (peer == null || !peer.have) {
                rec("nat.cross.peer", fail("the info exchange with the other phone did not complete within 60 s (got its info: ${peer != null})"))
                return
            }
            // Sanity: we must be using different paths.
            if (peer.path == myPath && !bothCell) {
                // The same path on both phones is accepted only when both are cellular-only.
                rec("nat.cross.peer", fail("both phones chose the $myPath path (they disagree about who has mobile data); no cross test")); return
            }
            val peerWhere = side.where()
            // The reported wait time runs from the start of the peer wait to the start of the info
            // exchange.
            rec("nat.cross.peer", pass("the other phone ($peerId $peerWhere) after ${ReportFormat.seconds(infoT0 - t0)}; " +
                "this phone uses ${path.label}: ${describeInfo(myInfo)}; the other phone uses ${peer.path}: ${describeInfo(peer)}; " +
                "tokens: ours ${PunchPacket.hash(myToken)}, theirs ${PunchPacket.hash(peer.token)}"))
            ctx.fact("try it in the app") { AppHint.measured(myInfo.ip, myInfo.mapping, peer.ip, peer.mapping) }
            // Both phones on the same network: skip the cross-network stages.
            NatRoles.sameNetwork(myInfo, peer)?.let { reason ->
                ctx.fact("cross-network test") { "not possible in this run: $reason" }
                // When both phones turn out to share a network, the three stage checks are skipped
                // with the reason and advice, and the sockets are closed after the pause.
                for (n in NAMES.drop(1)) rec(n, skipped("$reason: this is not a cross-network test; for a real cross-network test, take the phone with mobile data off your Wi-Fi network: keep its Wi-Fi switched ON but not connected (forget the network or turn off auto-connect), so Wi-Fi Direct still works; keep Bluetooth on (the two phones then talk over Bluetooth) and run again"))
                ctx.sleep(3000)
                return
            }
            // Common start time: the initiator sets it, the responder learns it.
            val tStart: Long
            if (initiator) {
                // Only the initiator picks the start, 6 s ahead of its own clock, and publishes it
                // through side.myStart.
                tStart = System.currentTimeMillis() + 6000
                side.myStart = tStart
                ctx.fact("start") { "this phone set the start 6 s ahead" }
            } else {
                val w0 = System.currentTimeMillis()
                // Zero means no start time has arrived yet; the responder polls every 100 ms for
                // up to 30 s.
                while (side.peerStartLocal == 0L && System.currentTimeMillis() - w0 < 30_000L) {
                    if (!ctx.sleep(100)) return
                }
                if (side.peerStartLocal == 0L) {
                    for (n in NAMES.drop(1)) rec(n, fail("no start time from the other phone within 30 s"))
                    return
                }
                tStart = side.peerStartLocal
                ctx.fact("start") { "from the other phone: ${side.startVia}" }
            }

            // Each stage runs 20 s, with 5 s between stages.
            val bStart = 20_000L + tStart + 5_000L
            val cStart = bStart + 20_000L + 5_000L
            // STUN keepalive to the first server: from the punch socket until stage b, from the sweep socket until stage c.
            val keep = servers.firstOrNull()
            // Every 10 s it sends a fresh STUN request with a random 12-byte id to the first
            // server; the punch socket stops at bStart, the sweep socket at cStart. Send errors
            // are ignored, and the loop ends at once when there is no server.
            val keeper = Thread({
                var last = 0L
                while (!Thread.currentThread().isInterrupted && System.currentTimeMillis() < cStart && keep != null) {
                    val now = System.currentTimeMillis()
                    if (now - last >= 10_000L) {
                        last = now
                        val req = Stun.request(ByteArray(12).also { rng.nextBytes(it) })
                        if (now < bStart) runCatching { punch.send(DatagramPacket(req, req.size, keep)) }
                        runCatching { sweep.send(DatagramPacket(req, req.size, keep)) }
                    }
                    // An interrupt during the sleep also ends the loop, which is how the finally
                    // below stops it early.
                    try { Thread.sleep(500) } catch (e: InterruptedException) { break }
                }
            }, "fieldtest-nat-keep")
            // A daemon thread, so it never keeps the process alive if the interrupt is missed.
            keeper.isDaemon = true; keeper.start()
            try {
                // Stage a: IPv6 directly to the other phone's global addresses.
                val peerV6 = peer.v6.map { InetAddress.getByAddress(it) }
                if (v6 == null || peerV6.isEmpty()) {
                    rec("nat.cross.ipv6", unsupported("no global IPv6 on " + listOfNotNull(
                        if (v6 == null) "this phone's ${path.label}" else null,
                        if (peerV6.isEmpty()) "the other phone's ${peer.path}" else null).joinToString(" or ")))
                } else {
                    // Both phones use port 54397, so the peer's IPv6 socket is addressed on the
                    // same port this phone bound.
                    val targets = peerV6.map { InetSocketAddress(it, 54397) }
                    // Replies are accepted only from source addresses whose hex appears in the
                    // peer's advertised list.
                    val allowed = peer.v6.map { V6.hex(it) }.toSet()
                    // Packet i goes to targets[i mod size]; with three addresses, packet 4 goes to
                    // the second one.
                    val r = stage(ctx, side, watch, 'a', v6, myToken, peer.token, tStart, 20_000L, 40, Long.MAX_VALUE,
                        { a -> a is Inet6Address && allowed.contains(V6.hex(a.address)) },
                        { i -> targets[(i % targets.size).toInt()] })
                    rec("nat.cross.ipv6", verdict(side, r, 48,
                        "IPv6 directly (${targets.size} address(es) of the other phone, port 54397)", null, null, null))
                }

                // A non-null check means the network changed during stage a, so the later checks
                // fail instead of running.
                if (watch.check() != null) {
                    for (n in NAMES.drop(2)) rec(n, fail("stopped: ${watch.changed}"))
                    return
                }
                // Stage b: known-port punch to the ports seen on the other phone's punch socket.
                val refusal = NatRoles.targetRefusal(peer.ip, peer.ip, myInfo.ip)
                val peerIp = peer.ip
                // The order of these tests decides the reported reason: a refusal or missing peer
                // IPv4 first, then no outside address here, then missing ports on either side.
                if (refusal != null || peerIp == null) {
                    rec("nat.cross.punch", unsupported(refusal ?: "no IPv4"))
                } else if (outside == null) {
                    rec("nat.cross.punch", unsupported("this phone learned no outside IPv4 on ${path.label}"))
                } else if (peer.punchPorts.isEmpty() || myInfo.punchPorts.isEmpty()) {
                    rec("nat.cross.punch", unsupported("no STUN-observed ports for the punch socket on " +
                        (if (myInfo.punchPorts.isEmpty()) "this phone" else "the other phone")))
                } else {
                    val target = InetAddress.getByAddress(peerIp)
                    // Sends cycle through the neighbour list, so packet i targets ports[i mod
                    // size] on the peer's IPv4 address.
                    val ports = SweepOrder.neighbours(peer.punchPorts)
                    val r = stage(ctx, side, watch, 'b', punch, myToken, peer.token, bStart, 20_000L, 200, Long.MAX_VALUE,
                        { a -> a is Inet4Address && Arrays.equals(a.address, peerIp) },
                        { i -> InetSocketAddress(target, ports[(i % ports.size).toInt()]) })
                    rec("nat.cross.punch", verdict(side, r, 28,
                        "known-port punch (${ports.size} ports around ${peer.punchPorts.joinToString(",")} of ${V4.text(peerIp)})",
                        myInfo.punchPorts, peer.punchPorts, null))
                }

                if (watch.check() != null) {
                    rec("nat.cross.sweep", fail("stopped: ${watch.changed}"))
                    return
                }
                // Stage c: port sweep or knock, only if both phones opted in.
                if (!myInfo.optIn || !Kit.sweepOptIn || !peer.optIn) {
                    // myInfo.optIn was captured when the info was built, while Kit.sweepOptIn is
                    // read again now, so unticking the box after the exchange still skips the
                    // sweep.
                    rec("nat.cross.sweep", skipped("the port sweep runs only when both phones tick 'Allow port sweep test' (this phone: " +
                        (if (Kit.sweepOptIn) "ticked" else "not ticked") + ", the other: " +
                        (if (peer.optIn) "ticked" else "not ticked") + ")"))
                } else if (refusal != null || peerIp == null) {
                    rec("nat.cross.sweep", unsupported(refusal ?: "no IPv4"))
                } else if (outside == null) {
                    rec("nat.cross.sweep", unsupported("this phone learned no outside IPv4 on ${path.label}"))
                } else {
                    val limits = SweepLimits.DEFAULT
                    val target = InetAddress.getByAddress(peerIp)
                    // Both decisions are made here with the arguments swapped; only me drives this
                    // phone's sends, and them is used only in the logged plan and the report.
                    val me = SweepMode.decide(myInfo.mapping, peer.sweepPorts, peer.mapping)
                    val them = SweepMode.decide(peer.mapping, myInfo.sweepPorts, myInfo.mapping)
                    ctx.fact("stage c plan") { "this phone: ${SweepMode.describe(me)}; the other phone: ${SweepMode.describe(them)}" }
                    if (me.mode == SweepMode.Mode.KNOCK) {
                        val ports = SweepOrder.neighbours(peer.sweepPorts)
                        // The knock is capped at knockCap packets and paced by knockDue, and the
                        // extra lambda ends the stage if the opt-in box is unticked mid-stage.
                        val cap = SweepMode.knockCap(limits.durationMs, ports.size)
                        ctx.log("knock: ${ports.size} ports around ${peer.sweepPorts.joinToString(",")} of ${V4.text(peerIp)} every 2 s, at most ${limits.durationMs / 1000} s")
                        val r = stage(ctx, side, watch, 'c', sweep, myToken, peer.token, cStart, limits.durationMs, limits.ratePps, cap,
                            { a -> a is Inet4Address && Arrays.equals(a.address, peerIp) },
                            { i -> InetSocketAddress(target, ports[(i % ports.size).toInt()]) },
                            { if (Kit.sweepOptIn) null else "the 'Allow port sweep test' box was unticked" },
                            { elapsed, sent -> SweepMode.knockDue(elapsed, ports.size, sent, cap) })
                        // Describes the peer's expected mode from this phone's own decision for
                        // it, not from anything the peer reported.
                        val theirs = if (them.mode == SweepMode.Mode.SWEEP) "SWEPT (${them.reason})" else "knocked too (${them.reason})"
                        rec("nat.cross.sweep", verdict(side, r, 28,
                            "this phone KNOCKED (${me.reason}) on ${ports.size} ports around ${peer.sweepPorts.joinToString(",")} of ${V4.text(peerIp)} every 2 s; the other phone $theirs",
                            myInfo.sweepPorts, peer.sweepPorts, null))
                    } else {
                        // Holds one shuffled order per sweep, created only when a packet first
                        // needs it.
                        val orders = arrayOfNulls<IntArray>(limits.sweeps)
                        // Port for packet number i: each sweep walks the 64512 ports from 1024 up in its own
                        // random order, made on first use.
                        fun port(i: Long): Int {
                            // With two sweeps, packet 64517 falls in sweep 1 at index 5, and
                            // packet 129024 wraps back to sweep 0.
                            val n = ((i / 64512) % limits.sweeps).toInt()
                            // Fills the 64512 ports from 1024 to 65535 and shuffles them in place
                            // with Fisher–Yates, so each port appears once per sweep.
                            val order = orders[n] ?: IntArray(64512) { it + 1024 }.also {
                                for (k in it.size - 1 downTo 1) {
                                    val j = rng.nextInt(k + 1)
                                    val t = it[k]; it[k] = it[j]; it[j] = t
                                }
                                orders[n] = it
                            }
                            return order[(i % 64512).toInt()]
                        }
                        // Builds the first order now, so that shuffle happens before the timed
                        // stage instead of on its first packet.
                        port(0L)
                        ctx.log("sweep: up to ${limits.sweeps} sweep(s) of 64512 ports of ${V4.text(peerIp)} at ${limits.ratePps}/s, at most ${limits.durationMs / 1000} s")
                        val r = stage(ctx, side, watch, 'c', sweep, myToken, peer.token, cStart, limits.durationMs, limits.ratePps, limits.maxPackets,
                            { a -> a is Inet4Address && Arrays.equals(a.address, peerIp) },
                            { i -> InetSocketAddress(target, port(i)) },
                            { if (Kit.sweepOptIn) null else "the 'Allow port sweep test' box was unticked" })
                        val theirs = if (them.mode == SweepMode.Mode.KNOCK) "KNOCKED (${them.reason}) on this phone's port +/-32 every 2 s"
                            else "swept too (${them.reason})"
                        // Passes the shuffle orders, rate and port count on to verdict with the
                        // stage result.
                        rec("nat.cross.sweep", verdict(side, r, 28,
                            "this phone SWEPT (${me.reason}) ${V4.text(peerIp)} (${limits.ratePps} packets/s, cap ${limits.maxPackets} packets); the other phone $theirs",
                            myInfo.sweepPorts, peer.sweepPorts, Triple(orders, limits.ratePps, 64512)))
                    }
                }
            } finally { keeper.interrupt() }
            // The sockets stay open 3 s after the last stage before the outer finally closes them.
            ctx.sleep(3000)
        } finally {
            // Closes every socket that was added, including those created before an exception or
            // early return.
            for (s in sockets) Net.closeQuietly(s)
        }
    }
}

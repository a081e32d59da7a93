/*
 * Runs the NAT probe across this phone's network paths and works with a second phone over a side
 * channel. run collects the Wi-Fi and cellular paths, asking Android for cellular when none is
 * listed. It then opens a side channel: a broadcast UDP socket on shared Wi-Fi, or otherwise a
 * Bluetooth pipe. Receive and beacon threads share one Side while each path is classified against
 * STUN servers resolved on that path, and the results feed the cross phase. Every outcome goes
 * through rec so that the outer finally can mark unreached tests as skipped after the inner
 * finally has stopped the threads and closed the channels.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import java.net.DatagramSocket
import java.net.InetSocketAddress

// This file is part 4 of 8 of the NatProbe object. It holds the server-set type, the
// network-path probing run, and the side-channel setup and teardown.
// Members used here, declared in other parts:
//   private fun paths(cm: ConnectivityManager): List<PathNet>
//   private fun pathOf(cm: ConnectivityManager, n: Network, kind: String, key: String, caps: NetworkCapabilities?): PathNet
//   private fun requestCellular(ctx: Ctx, cm: ConnectivityManager): Pair<Network, ConnectivityManager.NetworkCallback>?
//   private fun classify(ctx: Ctx, path: PathNet, set: ServerSet, setNote: String, rfcSet: ServerSet): PathResult
//   private fun beacon(ctx: Ctx, side: Side)
//   private fun receive(ctx: Ctx, side: Side)
//   private fun cross(ctx: Ctx, cm: ConnectivityManager, side: Side, results: List<PathResult>, rec: (String, Outcome) -> Unit)
//   class PathNet
//   class Route
//   private class Side
//   serversFor and resolveAll, by name only
object NatProbe {
    /**
     * Host and port pairs of the STUN servers; their hosts, plus the standard-port host, are
     * resolved once on every path.
     */
    private val SERVERS: List<Pair<String, Int>>
    /**
     * Test names that must each end with a result; a skipped side channel skips every name after
     * the first.
     */
    private val NAMES: List<String>

    /** A set of STUN servers (name and socket address) and its route. */
    class ServerSet(
        val list: List<Pair<String, InetSocketAddress>>,
        val route: Route,
    )

    fun run(ctx: Ctx) {
        // Names recorded so far; only the outer finally reads this set, to fill in results for the
        // names never reached.
        val recorded = HashSet<String>()
        fun rec(name: String, o: Outcome) {
            recorded.add(name)
            ctx.record(name, o)
        }
        val cm = ctx.context.getSystemService(ConnectivityManager::class.java)
        // Kept outside the try so the outer finally can unregister the requested network even when
        // the run throws.
        var requestedCell: ConnectivityManager.NetworkCallback? = null
        try {
            if (cm == null) {
                rec("nat.paths", fail("no ConnectivityManager"))
                // The return still runs the outer finally, so every name in NAMES gets a skipped
                // result.
                return
            }

            ctx.fact("sweep opt-in (this phone)") {
                if (Kit.sweepOptIn) "ticked" else "not ticked (the sweep runs only if both phones tick it)"
            }

            // The paths to bind probes to: Wi-Fi and cellular, if this phone has them.
            var paths = paths(cm)
            // With no cellular network in the list, ask Android for one; the request is released at the end of the run.
            if (paths.none { it.kind == "cellular" }) {
                ctx.log("no mobile-data network in the list; asking Android for one (up to 15 s)")
                // A null answer leaves the path list without cellular, and the check below then
                // records nat.cellular as unsupported.
                requestCellular(ctx, cm)?.let { (net, cb) ->
                    requestedCell = cb
                    paths = paths + pathOf(cm, net, "cellular", "cellular", cm.getNetworkCapabilities(net))
                }
            }
            // A null wifi forces the Bluetooth branch below, because the UDP socket needs a Wi-Fi
            // network to bind to.
            val wifi = paths.firstOrNull { it.kind == "wifi" }
            ctx.fact("paths") { paths.joinToString("; ") { it.label }.ifEmpty { "none" } }
            if (paths.none { it.kind == "cellular" }) {
                rec("nat.cellular", unsupported(
                    "no mobile-data network on this phone (no SIM, mobile data off, or Android keeps it down while on Wi-Fi)"))
            }
            if (wifi == null) {
                rec("nat.wifi", unsupported("this phone is not on Wi-Fi"))
            }

            // The shared Wi-Fi side channel, when it exists. Otherwise fall back to a Bluetooth link.
            val lan = Net.lan(ctx.context)
            var myUdp: DatagramSocket? = null
            var side: Side? = null
            var bluePipe: BlePipe? = null
            var sideFallback: Outcome? = null
            val txThreads = ArrayList<Thread>()
            try {
                // The LAN channel needs all three conditions: a mode other than offline, a LAN
                // from Net.lan, and a Wi-Fi path.
                if (Kit.mode == RunMode.OFFLINE || lan == null || wifi == null) {
                    // Open the Bluetooth pipe only when this phone has a network path and the other phone,
                    // as last seen over Bluetooth, has one too. A fresh peer message is preferred, with a
                    // fallback to the last one known.
                    val step = Kit.step
                    val peer = step?.freshPeer() ?: step?.peer()?.first
                    // The first matching reason wins. For example, with step set, paths present
                    // and a peer seen but has(2) false, the result is skipped with "the other
                    // phone has no internet path". null means every check passed.
                    val t = when {
                        step == null ->
                            skipped("no shared Wi-Fi, and no Bluetooth link with the other phone (lock-step is off: use 'Run all' with Bluetooth on): no side channel")
                        paths.isEmpty() -> skipped("this phone has no internet path")
                        peer == null -> noPeer("the other phone was not seen over Bluetooth")
                        !peer.has(2) -> skipped("the other phone has no internet path")
                        else -> null
                    }
                    if (t != null) sideFallback = t
                    else {
                        ctx.log("no shared Wi-Fi: opening the Bluetooth side channel")
                        val p = BlePipe.open(ctx, 60_000)
                        // p pairs the opened pipe, or null, with a message that is used in the
                        // failure outcome.
                        if (p.first != null) {
                            bluePipe = p.first
                            side = Side(udp = null, hasCell = paths.any { it.kind == "cellular" },
                                lan = null, blue = p.first, wifiDataPath = wifi != null)
                            // Record which side channel this run uses.
                            ctx.fact("side channel") {
                                "Bluetooth (encrypted pipe), because the phones share no Wi-Fi (for example Wi-Fi is off on the phone with mobile data)"
                            }
                            // side was assigned just above, so side!! holds. The threads are
                            // daemons so they cannot keep the process alive, and the inner finally
                            // stops them.
                            txThreads.add(Thread({ receive(ctx, side!!) }, "fieldtest-nat-rx").apply { isDaemon = true; start() })
                            txThreads.add(Thread({ beacon(ctx, side!!) }, "fieldtest-nat-tx").apply { isDaemon = true; start() })
                        } else sideFallback = fail("could not open the Bluetooth side channel: ${p.second}")
                    }
                } else {
                    // A reusable, broadcast-capable UDP socket on the side-channel port.
                    myUdp = DatagramSocket(null)
                    myUdp.apply {
                        reuseAddress = true
                        // Bind to the Wi-Fi network so the broadcasts use its interface; a failure is ignored.
                        runCatching { wifi.network.bindSocket(this) }
                        bind(InetSocketAddress(54399))
                        broadcast = true
                        // A receive on this socket gives up after 250 ms instead of blocking with
                        // no limit.
                        soTimeout = 250
                    }
                    ctx.fact("side channel") { "the shared Wi-Fi (LAN)" }
                    side = Side(myUdp, hasCell = paths.any { it.kind == "cellular" }, lan = lan)
                    txThreads.add(Thread({ receive(ctx, side!!) }, "fieldtest-nat-rx").apply { isDaemon = true; start() })
                    txThreads.add(Thread({ beacon(ctx, side!!) }, "fieldtest-nat-tx").apply { isDaemon = true; start() })
                }

                // Resolve every STUN host once per path; serversFor picks its servers from these answers.
                val resolveHosts = SERVERS.map { it.first } + "stun.stunprotocol.org"
                // Keyed by path key. With both a Wi-Fi and a cellular path this holds two entries,
                // each with the answers for every host.
                val resolved = paths.associate { it.key to resolveAll(ctx, it.network, resolveHosts) }

                val results = ArrayList<PathResult>()
                for (path in paths) {
                    ctx.log("classifying ${path.label}")
                    val (set, setNote) = serversFor(ctx, cm, path, SERVERS, resolved)
                    // The server on the standard STUN port 3478, resolved from the same path.
                    val (rfcSet, _) = serversFor(ctx, cm, path, listOf("stun.stunprotocol.org" to 3478), resolved)
                    // One result per path, in path order; cross gets the whole list afterwards.
                    results.add(classify(ctx, path, set, setNote, rfcSet))
                }

                // Set only after every path has been classified; with no side channel it does
                // nothing.
                side?.myReady = true
                val s = side
                if (s == null) {
                    // No side channel: report why, in place of the cross phase.
                    rec("nat.cross.peer", sideFallback
                        ?: skipped("this phone is not on Wi-Fi with an IPv4 address: no side channel to the other phone"))
                    // Only a SKIPPED fallback fans out. A fail or noPeer fallback leaves the other
                    // names to the final pass, which records them as "not reached".
                    if (sideFallback != null && sideFallback!!.status == Status.SKIPPED) {
                        // Skip every test after the first in NAMES with the same reason.
                        for (n in NAMES.drop(1)) rec(n, skipped(sideFallback!!.detail))
                    }
                } else {
                    cross(ctx, cm, s, results) { n, o -> rec(n, o) }
                }
            } finally {
                // Teardown order: clear running, interrupt, close the socket and the pipe so that
                // any blocked I/O returns, then join each thread for at most 2000 ms so that
                // teardown cannot hang.
                side?.running = false
                txThreads.forEach { it.interrupt() }
                Net.closeQuietly(myUdp)
                bluePipe?.close()
                txThreads.forEach { it.join(2000) }
                // Read after the joins, so the count includes the drops of threads that have
                // already finished.
                side?.let { sd -> ctx.fact("side-channel datagrams dropped") { sd.dropped.get() } }
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers Errors; the loop in the finally still fills in every
            // test not yet recorded.
            rec("nat.session", fail("stopped early", t))
        } finally {
            // runCatching keeps a failed unregister from hiding the skipped results recorded
            // below.
            requestedCell?.let { kotlin.runCatching { cm?.unregisterNetworkCallback(it) } }
            // Report every test that was not reached as skipped.
            for (n in NAMES) if (n !in recorded) ctx.record(n, skipped("not reached (an earlier step did not succeed)"))
        }
    }

}

/*
 * Builds the pass or fail report for one stage of a two-phone UDP test, combining this phone's
 * StageRun counters with the state the other phone reported for the same stage. The report
 * compares each side's observed outside port with its STUN ports and finds the other phone's port
 * in this phone's sweep order. NetWatch polls the phone's wifi and cellular networks and flags any
 * change during a run. PathNet, PathResult, ServerSet and Route describe the paths and servers a
 * test uses, and Route passes server addresses through Nat64.synthesize when it holds a prefix.
 * Side holds the per-run state that different threads share, in volatile fields and concurrent
 * maps.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class NatProbe(private val ctx: android.content.Context) {

    /** Pass = packets got through both ways and the run was not stopped. Timings, counters,
     *  ports, send errors and the sweep position are added to the report. */
    private fun verdict(
        side: Side, r: StageRun, headers: Int, tag: String,
        myPorts: List<Int>?, peerPorts: List<Int>?,
        sweep: Triple<Array<out IntArray?>, Int, Int>?
    ): Outcome {
        // Looked up by stage letter; it is null until the other phone has reported this stage, and
        // every line about the other phone is then left out.
        val peer = side.peerStates[r.stage]
        // Estimated wire size: 17 payload bytes plus the header size per packet, so 10000 packets
        // with 28-byte headers give 450000 bytes, printed as 0.45 MB.
        val sent = r.sent.get(); val wire = sent * (17 + headers)
        val sb = StringBuilder(tag).append(": ")
        // The other phone counts as having heard us if it said so itself or if a reply reached us.
        val theyHeard = r.peerHeardViaSide || r.gotReply
        sb.append(when {
            r.heardAt >= 0 && theyHeard -> "got through BOTH ways"
            r.heardAt >= 0 ->
                "only one way: the other phone's packets reached this phone, ours did not reach it"
            theyHeard ->
                "only one way: our packets reached the other phone, its packets did not reach this phone"
            else -> "nothing got through"
        })
        // Each phone's first-arrival time is printed as measured on its own side.
        val peerHeard = peer?.heardMs?.takeIf { it >= 0 }
        if (r.heardAt >= 0) sb.append("; the other phone's first packet arrived here " +
            "${ReportFormat.seconds(r.heardAt)} after the start " +
            "(we had sent ${r.sentWhenHeard} by then)")
        if (peerHeard != null) sb.append("; ours arrived there after ${ReportFormat.seconds(peerHeard)}")
        // Both times are measured from each phone's own start, and a tie is credited to the other
        // phone's packet.
        if (r.heardAt >= 0 && peerHeard != null) sb.append("; first through: " +
            if (r.heardAt <= peerHeard) "the other phone's packet" else "ours")
        sb.append("\nsent by this phone: $sent packets of 17 bytes (~${"%.2f".format(Locale.ROOT, wire / 1e6)} MB on the wire" +
            " with $headers-byte headers)")
        if (peer != null) sb.append("; by the other phone: ${peer.sent} packets")
        if (r.sendErrors.get() > 0) {
            sb.append("; send errors here: ${r.sendErrors.get()} (sent without error: ${r.sentOk.get()})")
            // The sample list is read while holding its own lock.
            synchronized(r.errorSamples) { r.errorSamples.forEach {
                sb.append("\nsend error on this phone: $it") } }
        }
        if (r.rejected.get() > 0) sb.append("; ${r.rejected.get()} other datagram(s) on the test socket ignored")
        if (r.rightTokenWrongSource.get() > 0)
            sb.append("; ${r.rightTokenWrongSource.get()} with the right token from an unannounced " +
                "address (ignored)")
        // The other phone's outside port as seen here, compared with its STUN ports.
        val heardFrom = r.heardFrom
        if (heardFrom != null && peerPorts != null)
            sb.append("\nthe other phone's packets came from its outside port ${heardFrom.port}; " +
                "its STUN ports were ${peerPorts.joinToString(",")}: " +
                portNote(heardFrom.port, peerPorts))
        // The reverse: the port our packets came from as seen by the other phone, compared
        // with our STUN ports.
        val peerFromPort = peer?.fromPort
        // A port of zero or less is treated as not reported.
        if (peerFromPort != null && peerFromPort > 0 && myPorts != null)
            sb.append("\nours reached it from our outside port $peerFromPort; our STUN ports were " +
                "${myPorts.joinToString(",").ifEmpty { "-" }}: " +
                portNote(peerFromPort, myPorts))
        // Where the other phone's port was in our sweep and whether we had already sent to it.
        if (sweep != null && heardFrom != null) {
            val orders = sweep.first; val rate = sweep.second; val pass = sweep.third
            for (pi in orders.indices) {
                // A null entry in the sweep orders counts as not containing the port.
                val idx = orders[pi]?.indexOf(heardFrom.port) ?: -1;
                if (idx >= 0) {
                    // Overall position is sweep number times pass length plus the index. With pass
                    // 500, idx 20 in sweep 1, at is 520 and is printed as #521. At a rate of 100
                    // per second that is 5200 ms in.
                    val at = pi.toLong() * pass + idx
                    sb.append("\nport ${heardFrom.port} was #${at + 1} in our sweep order " +
                        "(sweep ${pi + 1}, about ${ReportFormat.seconds(1000 * at / rate)} in); ")
                    // A negative sentWhenHeard is clamped to 0, so any position then reads as not
                    // yet sent.
                    sb.append(if (at < r.sentWhenHeard.coerceAtLeast(0))
                        "we had already sent to it when the first packet arrived"
                    else "we had not yet sent to it when the first packet arrived " +
                        "(their sweep found us)")
                    // Only the first sweep that contains the port is reported.
                    break
                }
            }
        }
        r.aborted?.let { sb.append("\nstopped: $it") }
        if (r.capReached) sb.append("\nthe packet cap was reached")
        // Pass needs traffic in both directions and no abort. Reaching the packet cap alone does
        // not fail the stage.
        return if (r.heardAt >= 0 && theyHeard && r.aborted == null) pass(sb.toString())
        else fail(sb.toString())
    }

    /**
     * With STUN ports 40000 and 40010 and port 40004, the nearest is 40000 and the offset is 4. On
     * a tie in distance, the earlier STUN port in the list is named.
     */
    private fun portNote(port: Int, stunPorts: List<Int>): String = when {
        stunPorts.isEmpty() -> "no STUN ports to compare"
        port in stunPorts -> "the SAME port as STUN saw (so that NAT kept one port for this socket)"
        else -> {
            val near = stunPorts.minByOrNull { kotlin.math.abs(it - port) }
            val off = stunPorts.minOf { kotlin.math.abs(it - port) }
            "different (nearest STUN port $near, off by $off: that NAT picked a new port for the other phone)"
        }
    }

    /** Notices when this phone's networks change during a run, polling at most every 500 ms. */
    private class NetWatch(private val cm: ConnectivityManager) {
        /**
         * The baseline is taken once, at construction, and every later snapshot is compared
         * against it rather than against the previous one.
         */
        private val initial = snapshot()
        private var last = 0L
        @Volatile var changed: String? = null
        fun check(): String? {
            val now = SystemClock.elapsedRealtime()
            // Once a change is recorded it stays, and no further polling happens. Otherwise polls
            // are at least 500 ms apart, and the first call polls at once because last starts at
            // 0.
            if (changed != null || now - last < 500) return changed
            last = now
            val nowSet = snapshot()
            if (nowSet != initial) changed =
                "this phone's networks changed (was ${initial.sorted()}, now ${nowSet.sorted()})"
            return changed
        }
        /**
         * Each entry holds the transport, network handle and interface name, so a reconnect on the
         * same transport also counts as a change. Networks other than wifi or cellular are
         * ignored. Any exception yields an empty set, which differs from a non-empty baseline and
         * is reported as a change.
         */
        fun snapshot(): Set<String> = try {
            cm.allNetworks.mapNotNull { n ->
                val c = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
                when {
                    c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        "wifi/${n.networkHandle}/${cm.getLinkProperties(n)?.interfaceName}"
                    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        "cellular/${n.networkHandle}/${cm.getLinkProperties(n)?.interfaceName}"
                    else -> null
                }
            }.toSet()
        } catch (_: Exception) { emptySet() }
    }

    /** One network path of this phone that a test can run over. */
    class PathNet(
        val kind: String,
        val key: String,
        val network: Network,
        val iface: String?,
        val insideV4: ByteArray?,
        val v6: List<ByteArray>,
        val metered: Boolean
    ) { val label get() = kind + (iface?.let { " ($it)" } ?: "") }

    /** Result of probing one path: its outside address, mapping and allocation kinds and
     *  the servers used. */
    class PathResult(
        val path: PathNet,
        val outside: ByteArray?,
        val mapping: MappingKind,
        val alloc: AllocKind,
        val servers: ServerSet
    )

    /** The servers used on a path and the route by which they are reached. */
    class ServerSet(val list: List<Pair<String, InetSocketAddress>>, val route: Route)

    /**
     * With no prefix, addresses pass through unchanged. With a prefix, the raw IPv4 or IPv6 bytes
     * go to Nat64.synthesize, and if that returns null the original address is used.
     */
    class Route(val how: String, private val prefix: ByteArray?, private val prefixLen: Int) {
        /** The address to which a packet to a server actually goes. */
        fun to(a: InetSocketAddress): InetSocketAddress {
            val p = prefix ?: return a
            val raw = a.address.address
            val b = Nat64.synthesize(p, prefixLen, raw) ?: return a
            return InetSocketAddress(InetAddress.getByAddress(b), a.port)
        }
    }

    private class Side(
        val socket: DatagramSocket?, val myCell: Boolean, val lan: Net.Lan?,
        /** Bluetooth pipe used instead of the UDP socket, if set. */
        val pipe: BlePipe? = null,
        /** Whether this phone has wifi. */
        val myWifi: Boolean = true
    ) {
        @Volatile var peerAddr: InetAddress? = null
        @Volatile var peerCell: Boolean? = null
        @Volatile var peerStartLocal = 0L
        @Volatile var myStart = 0L
        @Volatile var peerWifi: Boolean? = null
        @Volatile var peerInfo: NatMsg.Info? = null
        @Volatile var peerReady = false
        @Volatile var startVia = ""
        @Volatile var myInfo: NatMsg.Info? = null
        @Volatile var myReady = false
        @Volatile var running = true
        /**
         * Keyed by stage letter, like peerStates, which verdict reads.
         */
        val myStates = ConcurrentHashMap<Char, NatMsg.State>()
        val peerStates = ConcurrentHashMap<Char, NatMsg.State>()
        val dropped = AtomicLong()

        /** Whether the pipe, or else the socket, is closed (a missing socket counts as closed). */
        val closed: Boolean get() = pipe?.closed ?: (socket == null || socket.isClosed)

        /**
         * Text for report lines; it shows "at null" while the peer address is still unknown.
         */
        fun where() = if (pipe != null) "over Bluetooth" else "at ${peerAddr?.hostAddress}"
    }
}

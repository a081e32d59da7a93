/*
 * Runs the networking section of the field test in a fixed order: the ConnectivityManager view of
 * every network, then the node's own adapter list and the java.net interface list, then Wi-Fi
 * details, a multicast lock, multicast joins and broadcasts, UDP binds, and finally what the
 * running node reports about its own sockets. Each check is recorded through Ctx, either as a
 * free-text fact or as a probe with a pass, fail, skipped or unsupported outcome. The Wi-Fi LAN
 * found once by Net.lan is shared by the later steps. When it is null, every step that needs a
 * Wi-Fi network is recorded as skipped with the same reason instead of being run.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.brarator.android.AndroidNetworkEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.channels.DatagramChannel
import java.util.Collections

/**
 * B. Networking probes: what ConnectivityManager, java.net and the node
 * itself see, and whether multicast joins and broadcasts work here.
 */
object NetworkProbe {
    /**
     * Each test socket group uses its own fixed UDP port. A serves the DatagramChannel joins, B
     * serves both MulticastSocket joins, and BIND serves the bind test and is also the broadcast
     * destination.
     */
    private const val TEST_PORT_A = 54397
    private const val TEST_PORT_B = 54396
    private const val TEST_PORT_BIND = 54398

    /** The SSDP multicast group 239.255.255.250, used only as a group for the join tests. */
    private val SSDP_GROUP: ByteArray = byteArrayOf(239.toByte(), 255.toByte(), 255.toByte(), 250.toByte())

    /**
     * Checks are recorded in call order. nodeBinding comes last because it may block for up to two
     * minutes waiting for the node.
     */
    fun run(ctx: Ctx) {
        val context = ctx.context
        val cm = context.getSystemService(ConnectivityManager::class.java)

        // ---- B.1 ConnectivityManager view --------------------------------
        // No network at all is recorded as skipped, not failed: the phones can
        // still meet over Wi-Fi Direct and Bluetooth.
        ctx.fact("default network") {
            // With no active network, the fact returns "none" before any link properties or
            // capabilities are read.
            val n = cm.activeNetwork ?: return@fact "none"
            val lp = cm.getLinkProperties(n)
            val caps = cm.getNetworkCapabilities(n)
            "${lp?.interfaceName} (${Net.transports(caps)})"
        }
        ctx.probe("connectivity.networks") {
            // allNetworks covers every network ConnectivityManager tracks, not only the default
            // one, so each gets its own line in the result.
            val networks = cm.allNetworks.toList()
            if (networks.isEmpty()) {
                return@probe skipped(
                    "no network at all (no Wi-Fi network, no mobile data): offline; the phones " +
                        "can still meet over Wi-Fi Direct (D) and Bluetooth (E)")
            }
            val lines = networks.map { network ->
                val lp = cm.getLinkProperties(network)
                val caps = cm.getNetworkCapabilities(network)
                // The flag list always holds the metered flag and holds "validated" only when that
                // capability is present. For example, a validated unmetered network yields
                // "validated,unmetered", while an unvalidated metered one yields just "metered".
                val vi = listOfNotNull(
                    "validated".takeIf { caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true },
                    "unmetered".takeIf { caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true }
                        ?: "metered",
                )
                "${lp?.interfaceName ?: "?"} [${Net.transports(caps)}] ${vi.joinToString(",")} " +
                    (lp?.linkAddresses?.joinToString(" ") { "${it.address.hostAddress}/${it.prefixLength}" } ?: "")
            }
            pass("${networks.size} network(s)\n" + lines.joinToString("\n"))
        }

        // ---- B.2 What the node itself will bind to -----------------------
        // AndroidNetworkEnvironment is used directly to see what the node's
        // own adapter enumeration reports.
        ctx.probe("node.adapters (AndroidNetworkEnvironment)") {
            // A fresh AndroidNetworkEnvironment is built here. It is separate from the running
            // node, whose adapters are read from its status in nodeBinding.
            val adapters = AndroidNetworkEnvironment(context).adapters()
            if (adapters.isEmpty()) {
                // An empty adapter list on a phone with no network at all is an
                // expected state, so it is skipped rather than failed.
                val noNetwork = cm.allNetworks.isEmpty()
                // ConnectivityManager is asked again to choose between skip and fail, so an empty
                // adapter list while networks exist counts as a failure.
                return@probe if (noNetwork) skipped(
                    "no adapters: this phone has no network at all right now (the node " +
                        "adds the Wi-Fi Direct group when one forms, section D)")
                else fail("no adapters: the node has nothing to discover on")
            }
            // Adapters whose networkInterface is null are still listed, with a marker appended
            // after their addresses.
            pass(adapters.joinToString("\n") { a ->
                "${a.name}: ${a.addresses.joinToString(" ") { "${it.address.hostAddress}/${it.prefixLength}" }}" +
                    if (a.networkInterface == null) " (no java.net interface!)" else ""
            })
        }
        // A null interface enumeration becomes the "(no interfaces listed)" text. isUp and
        // supportsMulticast can throw, so each is wrapped and shows null when it fails. The addrs
        // list holds every address of the interface, IPv6 included.
        ctx.fact("java.net.NetworkInterface view") {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().joinToString("\n") { n ->
                val v4 = n.inetAddresses.toList().joinToString(" ") { it.hostAddress ?: "?" }
                "${n.name}: up=${runCatching { n.isUp }.getOrNull()} multicast=" +
                    "${runCatching { n.supportsMulticast() }.getOrNull()} index=${n.index} addrs=[$v4]"
            }.ifEmpty { "(no interfaces listed)" }
        }

        // lan is looked up once and reused, so every later Wi-Fi decision in run sees the same
        // snapshot.
        val lan = Net.lan(context)
        val wifiEnabled = Net.wifiEnabled(context)
        val wifiState = WifiState.describe(wifiEnabled, lan != null)
        ctx.fact("Wi-Fi state") { wifiState + if (lan == null && Net.wifiEnabled(context) == false) " (Wi-Fi Direct needs Wi-Fi switched on)" else "" }
        // This single text is the skip reason for every check below that requires a Wi-Fi network.
        val needLan = "no Wi-Fi network ($wifiState)"

        ctx.probe("java.net sees Wi-Fi addresses") {
            // lan != null means ConnectivityManager sees a Wi-Fi network. A missing
            // IPv4 address in java.net is the Android 11+ gap and is reported as a
            // failure; without a Wi-Fi network the probe is skipped.
            if (lan == null) return@probe skipped(needLan)
            // The interface name comes from ConnectivityManager. If java.net has no interface by
            // that name, the probe fails rather than skips.
            val nif = lan.nif
                ?: return@probe fail("NetworkInterface.getByName(${lan.iface}) = null")
            // Only IPv4 addresses count, so an interface that carries only IPv6 addresses fails
            // this probe.
            val v4 = Collections.list(nif.inetAddresses).filterIsInstance<Inet4Address>()
            if (v4.isNotEmpty()) {
                pass("${lan.iface}: ${v4.joinToString { it.hostAddress ?: "?" }}")
            } else {
                fail("${lan.iface} has no IPv4 address in java.net (the Android 11+ gap; " +
                    "ConnectivityManager says ${lan.address.hostAddress}/${lan.prefix})")
            }
        }

        // Both helpers take the WifiManager from the application context.
        wifi(ctx)
        multicastLock(ctx)

        // ---- multicast joins and broadcast, only with a Wi-Fi network ----
        if (lan == null) {
            // These names must match the probe names used in joins and broadcast, so the report
            // has the same rows with or without Wi-Fi. Join (a) is a fact and is simply absent
            // here.
            for (n in listOf("multicast.join (b) MulticastSocket+if",
                "multicast.join (c) MulticastSocket default", "broadcast.send")) {
                ctx.record(n, skipped(needLan))
            }
        } else {
            joins(ctx, lan)
            broadcast(ctx, lan)
        }

        // The socket is created unbound, so reuseAddress can be set before bind, which is when
        // SO_REUSEADDR takes effect.
        ctx.probe("udp.bind test port $TEST_PORT_BIND") {
            DatagramSocket(null).use { s ->
                s.reuseAddress = true
                s.bind(InetSocketAddress(TEST_PORT_BIND))
                pass("bound 0.0.0.0:${s.localPort}")
            }
        }
        ctx.fact("udp 54345 (the node's port) from this process") {
            try {
                // A successful bind is closed at once by use. An exception here is the expected
                // outcome while the node holds the port.
                DatagramSocket(null).use { s -> s.bind(InetSocketAddress(54345)) }
                "bindable here: the node is NOT holding 54345 right now"
            } catch (e: Exception) {
                "in use (expected while the node runs): ${describe(e)}"
            }
        }

        // onWifi carries the same lan snapshot, so the multicast check in nodeBinding agrees with
        // the skips above.
        nodeBinding(ctx, onWifi = lan != null)
    }

    private fun wifi(ctx: Ctx) {
        val wm = ctx.context.applicationContext.getSystemService(WifiManager::class.java)
        ctx.fact("wifi") {
            if (wm == null) "no WifiManager"
            else {
                // connectionInfo may be null, in which case each field prints as "null" instead of
                // failing the fact.
                val info = wm.connectionInfo
                "enabled=${wm.isWifiEnabled}, frequency ${info?.frequency} MHz, " +
                    "link ${info?.linkSpeed} Mbps, RSSI ${info?.rssi} dBm, " +
                    "5 GHz supported=${wm.is5GHzBandSupported}"
            }
        }
    }

    private fun multicastLock(ctx: Ctx) {
        ctx.probe("wifi.multicast_lock") {
            val wm = ctx.context.applicationContext.getSystemService(WifiManager::class.java)
                ?: return@probe unsupported("no WifiManager")
            // With reference counting off, a single release undoes the acquire however many times
            // acquire ran.
            val lock = wm.createMulticastLock("examplecorp-fieldtest-b")
            lock.setReferenceCounted(false)
            try {
                lock.acquire()
                if (lock.isHeld) pass("acquired and released")
                else fail("acquire() returned but isHeld = false")
            } finally {
                // The finally block runs even when the check fails, so the test never leaves the
                // lock held.
                if (lock.isHeld) lock.release()
            }
        }
    }

    private fun joins(ctx: Ctx, lan: Net.Lan) {
        // getByAddress does no name lookup; the four bytes become the group address directly.
        val group = InetAddress.getByAddress(SSDP_GROUP)
        val nif = lan.nif
        ctx.fact("multicast.join (a) DatagramChannel") {
            if (nif == null) "not tried: no java.net interface named ${lan.iface}"
            else "bound to the wildcard: ${attempt(group, nif, InetSocketAddress(TEST_PORT_A))}; " +
                "bound to 0.0.0.0 as the node does: " +
                "${attempt(group, nif, InetSocketAddress(InetAddress.getByName("0.0.0.0"), TEST_PORT_A))} " +
                "(the first form is not usable on Android; the node's own multicast join is " +
                "node.multicast_joined below)"
        }
        // (b) joins on the Wi-Fi interface explicitly, (c) on the default
        // interface; both bind their own test port first.
        ctx.probe("multicast.join (b) MulticastSocket+if") {
            // Without a java.net interface, (b) fails, while (c) below needs none and still runs.
            if (nif == null) return@probe fail("no java.net interface named ${lan.iface}")
            MulticastSocket(null).use { ms ->
                ms.reuseAddress = true
                ms.bind(InetSocketAddress(TEST_PORT_B))
                // Joining and leaving at once only shows that the membership call is accepted; no
                // packet is received.
                ms.joinGroup(InetSocketAddress(group, 0), nif)
                ms.leaveGroup(InetSocketAddress(group, 0), nif)
                pass("joinGroup(SocketAddress, ${lan.iface}) worked")
            }
        }
        ctx.probe("multicast.join (c) MulticastSocket default") {
            MulticastSocket(null).use { ms ->
                ms.reuseAddress = true
                ms.bind(InetSocketAddress(TEST_PORT_B))
                // The single-argument joinGroup leaves the choice of interface to the system
                // default.
                ms.joinGroup(group)
                ms.leaveGroup(group)
                pass("joinGroup(InetAddress) on the default interface worked")
            }
        }
    }

    /**
     * Returns "joined", "membership key invalid", or the described exception. The channel is
     * closed by use before returning, so the port is free for the next call.
     */
    private fun attempt(group: InetAddress, nif: NetworkInterface, bind: InetSocketAddress): String =
        try {
            DatagramChannel.open(StandardProtocolFamily.INET).use { ch ->
                ch.setOption(StandardSocketOptions.SO_REUSEADDR, true)
                ch.bind(bind)
                // The key's validity is read right after the join, and drop then ends the
                // membership before the channel closes.
                val key = ch.join(group, nif)
                val ok = key.isValid
                key.drop()
                if (ok) "joined" else "membership key invalid"
            }
        } catch (e: Exception) {
            describe(e)
        }

    private fun broadcast(ctx: Ctx, lan: Net.Lan) {
        ctx.probe("broadcast.send") {
            // The no-argument constructor binds an ephemeral port. Broadcast must be enabled
            // before sending to a broadcast address, or the send is refused.
            DatagramSocket().use { s ->
                s.broadcast = true
                val packet = TestPacket.encode(1, Kit.testId, 0, 0L)
                val results = mutableListOf<String>()
                var any = false
                // Subnet-directed and limited broadcast, each tried once.
                for (target in listOf(lan.broadcast(), InetAddress.getByAddress(byteArrayOf(255.toByte(),
                    255.toByte(), 255.toByte(), 255.toByte())))) {
                    try {
                        // Only whether send throws is checked; nothing here listens for or
                        // confirms receipt of the packet.
                        s.send(DatagramPacket(packet, packet.size, target, TEST_PORT_BIND))
                        results += "${target.hostAddress}: sent"
                        any = true
                    } catch (e: Exception) {
                        results += "${target.hostAddress}: ${describe(e)}"
                    }
                }
                // One successful target is enough to pass. For example, if the subnet broadcast is
                // sent but the limited broadcast throws, the probe passes with both outcomes
                // listed.
                if (any) pass(results.joinToString("; ")) else fail(results.joinToString("; "))
            }
        }
    }

    /**
     * The node's own mesh, read from its status and its recent log: the
     * adapters it uses, its socket lines, whether it listens on UDP and
     * whether it joined multicast.
     */
    private fun nodeBinding(ctx: Ctx, onWifi: Boolean) {
        // null means no running status arrived within 120 000 ms. In that case only the failure is
        // recorded and no other node check runs.
        val status = Kit.node.awaitRunning(120_000)
        if (status == null) {
            ctx.record("node.udp_listening", fail("the node did not report running within 2 minutes"))
            return
        }
        ctx.fact("node adapters (seen from the node process)") {
            val a = status.optJSONArray("adapters")
            (0 until (a?.length() ?: 0)).joinToString("\n") { a!!.getString(it) }.ifEmpty { "(none)" }
        }
        // The node's last 500 log lines, searched for its socket and multicast lines.
        val log = Kit.node.recentLog(500)
        // A line must carry the [Net] tag and at least one keyword. The fact below keeps only the
        // 12 newest matches.
        val netLines = log.filter { it.contains("[Net]") &&
            (it.contains("listening") || it.contains("multicast") || it.contains("UDP") ||
                it.contains("SO_REUSEPORT")) }
        ctx.fact("node log: socket/multicast lines") { netLines.takeLast(12).joinToString("\n").ifEmpty { "(none in the last 500 lines)" } }

        ctx.probe("node.udp_listening") {
            // findLast picks the most recent listening line, so a newer line after a restart wins
            // over older ones.
            val bound = log.findLast { "UDP mesh listening" in it }
                ?: return@probe skipped("no 'UDP mesh listening' line in the node's last 500 log lines (started too long ago?)")
            // substringAfter returns the whole line when "[Net] " is absent, so untagged text is
            // shown unchanged.
            pass(bound.substringAfter("[Net] "))
        }
        // Passes only if the last join line reports at least one interface;
        // otherwise the last join failure line, if any, is appended.
        ctx.probe("node.multicast_joined") {
            // This skip reuses the run-time lan snapshot, but it rebuilds the state text from a
            // fresh wifiEnabled reading.
            if (!onWifi) return@probe skipped(
                "no Wi-Fi network (${WifiState.describe(Net.wifiEnabled(ctx.context), false)}" +
                    "; multicast needs a Wi-Fi network; mobile data has none)")
            val joined = log.findLast { "multicast joined on" in it }
                ?: return@probe skipped("no 'multicast joined' line in the node's recent log")
            // -1 marks a join line without a parsable count. For example, "joined on 2 interfaces"
            // gives 2 and passes, while "joined on 0 interfaces" gives 0 and fails.
            val n = Regex("joined on (\\d+) interface").find(joined)?.groupValues?.get(1)?.toIntOrNull() ?: -1
            // The failure line is searched independently of the join line, so the line appended
            // may be older than the join it follows.
            val failed = log.findLast { "multicast join failed" in it }
            if (n > 0) {
                pass(joined.substringAfter("[Net] "))
            } else fail(joined.substringAfter("[Net] ") +
                (if (failed == null) "" else "\n" + failed.substringAfter("[Net] ")))
        }
    }

}

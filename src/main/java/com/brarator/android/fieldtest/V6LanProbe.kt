/*
 * Runs the link-local IPv6 section between two kits and records its results through ctx. run picks
 * the LAN interface, checks it has an fe80:: address and joins the test group. It then starts a
 * receiver thread and drives a once-a-second send loop until the exchange ends. The two threads
 * share one State: the receiver fills in the peer, its hellos and done flag and the round-trip
 * samples, and the loop reads them to decide what to send and when to stop. Once the receiver has
 * been stopped and joined, report turns that State into the discovery and ping-pong results.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Section 6: link-local IPv6 on the LAN. Two kits on the same Wi-Fi (or
 * Ethernet) network can find and reach each other with only their fe80::
 * addresses.
 *
 * We bind the test port, join the test group ff02::5462:6674 on the LAN
 * interface with a multicast lock held, then once a second:
 *   - send a multicast hello (a done once our measuring has ended);
 *   - ping the group until SAMPLES multicast round trips are measured;
 *   - ping the other kit's link-local address straight until SAMPLES
 *     unicast round trips are measured.
 * The other kit answers multicast pings to the group and unicast pings
 * straight back to the sender.
 *
 * Packet types: 1 hello, 2 ping, 3 pong, 4 done. The one-byte payload
 * says how a ping travelled: 77 over multicast, 85 over unicast.
 */
internal object V6LanProbe {

    private const val SAMPLES = 10

    /** How long to measure after the other kit was first heard. */
    private const val MEASURE_MS = 45_000L

    /** How long to keep announcing done while waiting for the other kit's done. */
    private const val LINGER_MS = 30_000L

    /** How long to wait for the other kit to be heard at all (150 s). */
    private const val RENDEZVOUS_MS = 150_000L

    private val NAMES = listOf(
        "ll6.join",
        "ll6.discovery",
        "ll6.multicast_pingpong",
        "ll6.unicast_pingpong",
    )

    /** The interface of the first Wi-Fi network; otherwise that of the
     *  last Ethernet network; otherwise null. */
    private fun lanInterface(ctx: Ctx): NetworkInterface? {
        val cm =
            ctx.context.getSystemService(ConnectivityManager::class.java) ?: return null
        var besEthernet: String? = null
        // A Wi-Fi network returns as soon as it is met, so an Ethernet name remembered from an
        // earlier network is dropped. Networks without capabilities or an interface name are
        // passed over.
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            val name = cm.getLinkProperties(network)?.interfaceName ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return runCatching { NetworkInterface.getByName(name) }.getOrNull()
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) besEthernet = name
        }
        return besEthernet?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
    }

    /** Records a skip for every test of this section. */
    fun skipAll(ctx: Ctx, why: String) {
        ctx.record("ll6.addresses", skipped(why))
        for (name in NAMES) ctx.record(name, skipped(why))
    }

    /**
     * Every exit records all of NAMES plus ll6.addresses, except when the socket work throws,
     * which records ll6.socket instead.
     */
    fun run(ctx: Ctx) {
        val lan = lanInterface(ctx)
        if (lan == null) {
            ctx.record(
                "ll6.addresses",
                skipped("this phone is not on Wi-Fi (or Ethernet)"),
            )
            NAMES.forEach { ctx.record(it, skipped("not on Wi-Fi")) }
            return
        }
        // Only the first fe80:: IPv6 address on the interface is used; IPv4 and global IPv6
        // addresses are ignored.
        val addresses = Collections.list(lan.inetAddresses)
        val linkLocal = addresses
            .filterIsInstance<Inet6Address>()
            .firstOrNull { V6Lan.isLinkLocal(it.address) }
        if (linkLocal == null) {
            ctx.record(
                "ll6.addresses",
                unsupported("${lan.name} has no link-local IPv6 address (fe80::)"),
            )
            NAMES.forEach { ctx.record(it, skipped("no link-local IPv6")) }
            return
        }
        ctx.record(
            "ll6.addresses",
            pass("link-local IPv6 on ${lan.name} (${V6.text(linkLocal.address)})"),
        )

        // The group address is scoped to the LAN interface, because an ff02:: address is ambiguous
        // without one.
        val group = Inet6Address.getByAddress(null, V6Lan.GROUP, lan)
        val wifi = ctx.context.applicationContext
            .getSystemService(WifiManager::class.java)
        // With reference counting off, the single release in finally frees the lock however many
        // times it was acquired.
        val lock = wifi?.createMulticastLock("acmelab-fieldtest-6")?.apply { setReferenceCounted(false) }

        val state = State()
        val t0 = System.currentTimeMillis()
        var sock: MulticastSocket? = null
        try {
            // A failed acquire is ignored and the test goes on without the lock.
            runCatching { lock?.acquire() }
            // The socket is created unbound so that reuseAddress can be set before bind.
            val s = MulticastSocket(null)
            sock = s
            s.reuseAddress = true
            s.bind(InetSocketAddress(54395))
            // The 250 ms timeout wakes the receiver regularly so it can notice interruption or a
            // closed socket.
            s.soTimeout = 250
            // A hop limit of 1 keeps our multicast on the local link.
            s.timeToLive = 1
            try {
                s.joinGroup(InetSocketAddress(group, 54395), lan)
                // This sets the outgoing interface, so sends to the group leave through the LAN
                // interface and not a default route.
                s.networkInterface = lan
            } catch (e: Exception) {
                ctx.record(
                    "ll6.join",
                    fail("could not join ff02::5462:6674 on ${lan.name}", e),
                )
                // Every test after ll6.join is skipped. Returning here still runs finally, which
                // closes the socket and releases the lock.
                NAMES.drop(1).forEach {
                    ctx.record(it, skipped("the multicast join failed"))
                }
                return
            }
            ctx.record(
                "ll6.join",
                pass("joined ff02::5462:6674 (UDP 54395) on ${lan.name}"),
            )
            val groupAddr =
                InetSocketAddress(group, 54395)

            val rx = Thread({ receive(ctx, s, state, groupAddr) }, "fieldtest-ll6-rx")
                .apply { isDaemon = true; start() }
            ctx.log("listening on [ff02::5462:6674]:54395; waiting up to ${RENDEZVOUS_MS / 1000} s for the other kit")

            var seq = 0
            var doneTime = 0L  // when our own measuring ended
            while (true) {
                val now = System.currentTimeMillis()
                val seen = state.peerSeenAt.get()
                // Both kinds must reach SAMPLES. For example, 10 multicast and 7 unicast samples
                // still leave measuring open.
                val ourPhasesDone =
                    state.samples(77).size >= SAMPLES &&
                        state.samples(85).size >= SAMPLES
                // The other kit was never heard within the rendezvous window.
                if (seen == 0L && now - t0 > RENDEZVOUS_MS) break
                // Measuring ends once all samples are in, or MEASURE_MS after the other kit was first heard.
                if (doneTime == 0L && seen != 0L && (ourPhasesDone || now - seen > MEASURE_MS)) {
                    doneTime = now
                }
                // Example timeline: the other kit is heard 20 s in, measuring ends by 65 s at the
                // latest, done is announced until the other kit's done arrives or until 95 s, and
                // then six final dones go out 250 ms apart.
                if (doneTime != 0L && (state.peerDone || now - doneTime > LINGER_MS)) {
                    // Announce we are done a few times before leaving.
                    repeat(6) {
                        send(s, 4, seq++, 77, groupAddr)
                        Thread.sleep(250)
                    }
                    break
                }
                // A hello while measuring, a done afterwards.
                send(s, if (doneTime != 0L) 4 else 1, seq++, 77, groupAddr)
                if (doneTime == 0L) {
                    if (state.samples(77).size < SAMPLES) {
                        send(s, 2, seq++, 77, groupAddr)
                    }
                    val peer = state.peer
                    // Unicast pings wait until the receiver has recorded a sender address; before
                    // that there is nowhere to send them.
                    if (state.samples(85).size < SAMPLES && peer != null) {
                        send(s, 2, seq++, 85, peer)
                    }
                }
                // When ctx.sleep returns false the loop ends early, and the report still runs on
                // whatever was gathered.
                if (!ctx.sleep(1_000)) break
            }
            // Interrupting and closing the socket make a blocked receive return. The join then
            // waits up to 2 s so the receiver has stopped writing State before report reads it.
            rx.interrupt()
            Net.closeQuietly(s)
            rx.join(2_000)
            report(ctx, state, t0, lan.name)
        } catch (e: Exception) {
            ctx.record("ll6.socket", fail("could not run the IPv6 test", e))
        } finally {
            // Closing again here covers the paths that leave through an exception or the early
            // return.
            Net.closeQuietly(sock)
            runCatching {
                if (lock != null && lock.isHeld) lock.release()
            }
        }
    }

    /**
     * The send time from System.nanoTime is carried as the stamp. A failed send is swallowed, so a
     * lost ping shows up only as a missing sample.
     */
    private fun send(
        s: MulticastSocket,
        type: Int,
        seq: Int,
        via: Byte,
        to: InetSocketAddress,
    ) {
        val bytes = TestPacket.encode(type, Kit.testId, seq, System.nanoTime(), byteArrayOf(via))
        runCatching { s.send(DatagramPacket(bytes, bytes.size, to)) }
    }

    private fun receive(
        ctx: Ctx,
        s: MulticastSocket,
        state: State,
        group: InetSocketAddress,
    ) {
        // One buffer is reused for every packet. This works because decode is done before the next
        // receive overwrites it.
        val buf = ByteArray(2048)
        while (!s.isClosed && !Thread.currentThread().isInterrupted) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                s.receive(pkt)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                return
            }
            val packet = TestPacket.decode(pkt.data, pkt.length) ?: continue
            // Packets carrying our own Kit.testId are dropped, so our own group traffic is never
            // counted as the other kit's.
            if (packet.id == Kit.testId || !V6Lan.accepted(packet.type)) continue
            val from = pkt.socketAddress as? InetSocketAddress ?: continue
            val fromIp = from.address as? Inet6Address ?: continue
            // Only link-local senders that use the test port are taken as the peer.
            if (!V6Lan.isLinkLocal(fromIp.address) || from.port != 54395) continue
            if (!ctx.peer.saw(packet.id, "IPv6 link-local")) continue
            // Only the first accepted packet sets the time and writes the log line. Later packets
            // fail the compareAndSet.
            if (state.peerSeenAt.compareAndSet(0, System.currentTimeMillis())) {
                ctx.log("the other kit (${packet.id}) heard over IPv6 from ${V6.text(fromIp.address)}")
            }
            // The peer address is overwritten with each packet, so unicast pings follow the latest
            // sender.
            state.peer = from
            // A payload that is not exactly one byte gives via 0. Such a pong is ignored, and such
            // a ping is answered straight back to its sender.
            val via: Byte = packet.payload.singleOrNull() ?: 0
            when (packet.type) {
                1 -> state.hellos.incrementAndGet()
                4 -> state.peerDone = true
                2 -> {
                    // The pong echoes the ping's seq and stamp unchanged. That lets the pinging
                    // kit compute the round trip from its own clock alone.
                    val pong = TestPacket.encode(
                        3,
                        Kit.testId,
                        packet.seq,
                        packet.stamp,
                        byteArrayOf(via),
                    )
                    // Multicast pings are answered to the group, unicast ones straight back.
                    val target = if (via == 77.toByte()) group else from
                    runCatching { s.send(DatagramPacket(pong, pong.size, target)) }
                    state.pongsServed.incrementAndGet()
                }
                3 -> if (via == 77.toByte() || via == 85.toByte()) {
                    // The stamp is our own nanoTime echoed back by the other kit, so the
                    // difference is a round trip measured on one clock. Values below 0 or above
                    // 10,000 ms are thrown away.
                    val rttMs = Stats.ms(System.nanoTime() - packet.stamp)
                    if (rttMs < 0 || rttMs > 10_000) continue
                    state.add(via, rttMs)
                }
            }
        }
    }

    private fun report(
        ctx: Ctx,
        state: State,
        t0: Long,
        iface: String,
    ) {
        val firstSeen = state.peerSeenAt.get()
        if (firstSeen == 0L) {
            ctx.record(
                "ll6.discovery",
                noPeer(
                    "nothing heard from the other kit on the IPv6 group. " +
                        "Either it is not running section 6, it is on another network, " +
                        "or this network (router, access point or the other device) drops " +
                        "IPv6 multicast. Run section C too: if C works and 6 does not, " +
                        "IPv6 multicast is the problem",
                ),
            )
            ctx.record("ll6.multicast_pingpong", noPeer("the other kit was never heard"))
            ctx.record("ll6.unicast_pingpong", noPeer("the other kit was never heard"))
            return
        }
        // The address shown is the last sender's, or "?" if none was kept.
        val peerText = state.peer?.address?.address?.let(V6::text) ?: "?"
        ctx.record(
            "ll6.discovery",
            pass(
                V6Lan.discoveryText(
                    iface,
                    (firstSeen - t0) / 1_000.0,
                    state.hellos.get(),
                ) + "; it is at $peerText",
            ),
        )
        // The other kit was heard, so an empty sample list counts as a failure and not as a
        // missing peer.
        val multicast = state.samples(77)
        ctx.record(
            "ll6.multicast_pingpong",
            if (multicast.isNotEmpty()) {
                pass("IPv6 multicast round trip: ${Stats.latency(multicast)}")
            } else {
                fail("the other kit's hellos arrived, but none of our multicast pings was answered (multicast may work in one direction only)")
            },
        )
        val unicast = state.samples(85)
        ctx.record(
            "ll6.unicast_pingpong",
            if (unicast.isNotEmpty()) {
                pass("link-local unicast round trip to $peerText: ${Stats.latency(unicast)}")
            } else {
                fail("no answer to pings sent straight to the other kit's link-local address $peerText")
            },
        )
        // This counts the pongs we served for the other kit, whatever our own measurements showed.
        ctx.fact("pings answered for the other kit") { state.pongsServed.get() }
    }

    /**
     * Shared between the send loop and the receiver thread. The flags are volatile, the counters
     * and first-seen time are atomic, and each sample list is guarded by locking on the list
     * itself.
     */
    private class State {
        @Volatile
        var peer: InetSocketAddress? = null

        @Volatile
        var peerDone: Boolean = false
        val rtt = ConcurrentHashMap<Byte, MutableList<Double>>()
        val peerSeenAt = AtomicLong(0)
        val hellos = AtomicInteger(0)
        val pongsServed = AtomicInteger(0)

        /**
         * Returns a copy taken under the list's lock, so callers can read its size or values while
         * the receiver keeps adding. A via with no samples yet gives an empty list.
         */
        fun samples(via: Byte): List<Double> =
            rtt[via]?.let { samples -> synchronized(samples) { ArrayList(samples) } }.orEmpty()

        /**
         * There is one list per via byte, created on first use. In practice only 77 and 85 reach
         * here.
         */
        fun add(via: Byte, ms: Double) {
            val samples = rtt.getOrPut(via) { ArrayList() }
            synchronized(samples) { samples.add(ms) }
        }
    }
}

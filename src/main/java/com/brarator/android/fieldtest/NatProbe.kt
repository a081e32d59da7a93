/*
 * Finds the device's internet-capable Wi-Fi and cellular paths and provides the pieces for probing
 * NAT behaviour on each: sockets tied to one path, STUN requests with change flags, DNS lookups
 * made over that path, and NAT64 prefix discovery. paths turns each Android Network into a PathNet
 * through pathOf, which collects the interface name, one IPv4 address and up to four global IPv6
 * addresses. Every socket and lookup goes through the PathNet's Network, so traffic leaves on that
 * path rather than the default one. requestCellular asks Android to bring up mobile data and hands
 * back the callback still registered. pickV4 narrows resolveAll's answers to distinct public IPv4
 * targets.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The NAT characterization test: measures this device's NAT behaviour
 * on each network path it is on.
 */
object NatProbe {

    const val V6_PORT = 54397

    private val NAT64_NAMES = listOf("nat.cross.peer", "nat.cross.ipv6", "nat.cross.punch", "nat.cross.sweep")

    private const val STAGE_A_MS = 20_000L
    private const val STAGE_B_MS = 20_000L
    private const val START_WAIT_MS = 30_000L
    private const val START_DELAY_MS = 6_000L
    private const val GAP_MS = 5_000L
    private const val V6_RATE_PER_SEC = 40
    private const val MAX_V6_HEADERS = 48
    private const val PUNCH_RATE_PER_SEC = 200

    private const val ALLOC_SOCKETS = 8
    private const val RFC5780_HOST = "stun.stunprotocol.org"
    private const val RFC5780_PORT = 3478

    private const val RENDEZVOUS_MS = 4 * 60_000L
    private const val MAX_REPLIES = 500

    private val SERVERS = listOf(
        "stun.l.google.com" to 19302,
        "stun1.l.google.com" to 19302,
        "stun2.l.google.com" to 19302,
        "stun3.l.google.com" to 19302,
        "stun4.l.google.com" to 19302,
        "stun.cloudflare.com" to 3478,
    )
    /**
     * A single shared generator that supplies the random STUN transaction IDs.
     */
    private val rng = SecureRandom()
    private val DIRECT = Route("resolved over this path", null, 0)
    private val BLE_PEER: InetAddress = InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0))

    // ---------------------------------------------------------------------
    // Paths: what Android says it is currently on
    // ---------------------------------------------------------------------

    private fun paths(cm: ConnectivityManager): List<PathNet> {
        val out = mutableListOf<PathNet>()
        // Counts every cellular network seen, including ones that are then dropped.
        var cellIds = 0
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            // VPNs and networks without the internet capability are skipped, so only physical
            // paths that can reach the internet are listed.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue

            val kind: String
            val id: String
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    kind = "wifi"
                    id = "wifi"
                    // Only the first Wi-Fi network is kept.
                    if (out.any { it.kind == "wifi" }) continue
                }
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    kind = "cellular"
                    // The first cellular network gets cellIds 0→1 and id "cellular". The second
                    // gets 1→2 and id "cellular2". A third gets 2→3, fails the check below and is
                    // skipped.
                    id = if (cellIds++ == 0) "cellular" else "cellular2"
                    if (cellIds > 2) continue
                }
                else -> continue
            }

            out.add(pathOf(cm, n, kind, id, caps))
        }
        return out
    }

    private fun pathOf(
        cm: ConnectivityManager, n: Network, kind: String, id: String,
        caps: NetworkCapabilities?
    ): PathNet {
        // If the link properties are null, the interface and IPv4 address stay null and the IPv6
        // list comes out empty.
        val lp = cm.getLinkProperties(n)
        val iface = lp?.interfaceName
        var v4: ByteArray? = null
        for (la in lp?.linkAddresses.orEmpty()) {
            val a = la.address
            if (a is Inet4Address) {
                v4 = a.address
                break
            }
        }
        // Fall back to the IPv4 address of the matching v4- interface.
        if (v4 == null && iface != null) {
            // A failed interface lookup leaves v4 null instead of throwing.
            v4 = runCatching {
                NetworkInterface.getByName("v4-$iface")?.inetAddresses
                    ?.let { Collections.list(it) }
                    ?.firstOrNull { it is Inet4Address }
                    ?.address
            }.getOrNull()
        }
        // Keeps only global IPv6 addresses, drops duplicates by their hex form, and keeps at most
        // four, in link order.
        val v6s = lp?.linkAddresses.orEmpty()
            .mapNotNull { it.address as? Inet6Address }
            .map { it.address }
            .filter { V6.isGlobal(it) }
            .distinctBy { V6.hex(it) }
            .take(4)

        // The path counts as metered unless it has NOT_METERED. Null capabilities also count as
        // metered.
        return PathNet(kind, id, n, iface, v4, v6s, caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true)
    }

    /** Ask Android for the cellular network; returns it with its callback, or null. */
    private fun requestCellular(ctx: Ctx, cm: ConnectivityManager): Pair<Network, ConnectivityManager.NetworkCallback>? {
        // Either callback releases the latch, so a refusal ends the wait early.
        val latch = CountDownLatch(1)
        var got: Network? = null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                got = network
                latch.countDown()
            }

            override fun onUnavailable() = latch.countDown()
        }
        return try {
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.requestNetwork(req, cb, 15_000)
            // The wait allows one second more than the request's 15-second timeout, so
            // onUnavailable normally arrives first.
            latch.await(16, TimeUnit.SECONDS)
            // On success the callback stays registered and goes to the caller, who must unregister
            // it to release the network. On failure it is unregistered here.
            got?.let { it to cb } ?: run { runCatching { cm.unregisterNetworkCallback(cb) }; null }
        } catch (e: Exception) {
            ctx.log("could not ask Android for the mobile-data network: ${e.describe()}")
            runCatching { cm.unregisterNetworkCallback(cb) }
            null
        }
    }

    private fun udp(network: Network, port: Int = 0, local: InetAddress? = null): DatagramSocket {
        // Created unbound so it can be tied to the network before any local address is chosen. On
        // any failure the socket is closed and the error rethrown.
        val s = DatagramSocket(null)
        try {
            network.bindSocket(s)
            // Port 0 lets the system pick an ephemeral port.
            s.bind(if (local != null) InetSocketAddress(local, port) else InetSocketAddress(port))
            return s
        } catch (e: Exception) {
            s.close()
            throw e
        }
    }

    /** Send a STUN request; accept only a reply from where the change flags say it should come. */
    private fun stun(
        s: DatagramSocket, server: InetSocketAddress,
        change: Int = 0, tries: Int = 3, timeoutMs: Long = 800
    ): Stun.Answer? {
        // Every try resends the same request with the same transaction ID, and each reply is
        // passed to Stun.parse together with that ID.
        val tx = ByteArray(12).also { rng.nextBytes(it) }
        val pkt = Stun.request(tx, change)
        val buf = ByteArray(1024)
        repeat(tries) {
            try {
                s.send(DatagramPacket(pkt, pkt.size, server))
            } catch (_: Exception) {
                // A failed send moves on to the next try without waiting.
                return@repeat
            }
            val dead = SystemClock.elapsedRealtime() + timeoutMs
            while (true) {
                val rem = dead - SystemClock.elapsedRealtime()
                if (rem <= 0) break
                val d = DatagramPacket(buf, buf.size)
                try {
                    // Each receive waits only for the time left before the deadline, so stray
                    // packets cannot stretch the try. The minimum is 1 because a timeout of 0
                    // would block forever.
                    s.soTimeout = rem.toInt().coerceAtLeast(1)
                    s.receive(d)
                } catch (_: SocketTimeoutException) {
                    break
                } catch (_: Exception) {
                    // Any receive error other than a timeout ends the whole call with null.
                    return null
                }
                val sameIp = d.address?.address.contentEquals(server.address.address)
                val samePort = d.port == server.port
                // A requested IP or port change must show in where the reply came from.
                val fromOk = when {
                    // Change flag 4 needs a different IP. With 6, the port must differ as well,
                    // while 4 alone accepts any port. Flag 2 alone needs the same IP and a
                    // different port. With no flags, only the IP must match.
                    change and 4 != 0 -> !sameIp && (change and 2 == 0 || !samePort)
                    change and 2 != 0 -> sameIp && !samePort
                    else -> sameIp
                }
                if (fromOk) {
                    // A reply from the right source that does not parse is ignored, and the wait
                    // goes on.
                    Stun.parse(d.data, d.length, tx)?.let { return it }
                }
            }
        }
        return null
    }

    // ---------------------------------------------------------------------
    // DNS names, resolved over a path
    // ---------------------------------------------------------------------

    /** All addresses the names resolve to over this path, in given order. */
    private fun resolveAll(ctx: Ctx, network: Network, hosts: List<String>): Map<String, List<InetAddress>> =
        hosts.associateWith { host ->
            try {
                // Keeps at most 16 answers per name. A failed name maps to an empty list, so every
                // host still appears as a key.
                network.getAllByName(host).toList().take(16)
            } catch (e: Exception) {
                ctx.log("$host does not resolve over this path: ${e.describe()}")
                emptyList()
            }
        }

    /**
     * One address for each name whose answers yield a public IPv4 address not picked yet.
     * v4of reads a candidate's IPv4 bytes; by default only IPv4 answers count.
     */
    private fun pickV4(
        ctx: Ctx?, answers: Map<String, List<InetAddress>>,
        hosts: List<Pair<String, Int>>,
        v4of: (InetAddress) -> ByteArray? = { (it as? Inet4Address)?.address }
    ): List<Pair<String, InetSocketAddress>> {
        // Holds the text of every address already picked across all hosts, so two names that
        // resolve to the same IP yield only one entry.
        val seen = HashSet<String>()
        val out = mutableListOf<Pair<String, InetSocketAddress>>()
        for ((host, port) in hosts) {
            val addrs = answers[host].orEmpty()
            // Names with no answers are skipped without a log line, since resolveAll already
            // logged them.
            if (addrs.isEmpty()) continue
            // The first answer that is public and not yet seen wins. Because firstOrNull stops
            // there, no later candidate is added to seen.
            val v4 = addrs.mapNotNull { v4of(it) }.firstOrNull { V4.isPublic(it) && seen.add(V4.text(it)) }
            if (v4 == null) {
                ctx?.log("$host: no new public IPv4 address (${addrs.joinToString { it.hostAddress ?: "?" }})")
                continue
            }
            // The target keeps the port given with the name.
            out.add(host to InetSocketAddress(InetAddress.getByAddress(v4), port))
        }
        return out
    }

    // ---------------------------------------------------------------------
    // The NAT64 prefix
    // ---------------------------------------------------------------------

    private fun nat64Prefix(cm: ConnectivityManager, path: PathNet): Triple<ByteArray, Int, String>? {
        // From API 30 on, Android's own prefix is used, but only if it is 16 bytes long and
        // Nat64.positions accepts its length.
        if (Build.VERSION.SDK_INT >= 30) {
            val p = runCatching { cm.getLinkProperties(path.network)?.nat64Prefix }.getOrNull()
            if (p != null && p.address.address?.size == 16 && Nat64.positions(p.prefixLength) != null) {
                return Triple(p.address.address, p.prefixLength, "Android's NAT64 prefix for this network")
            }
        }
        // Otherwise the AAAA answers for ipv4only.arpa over this path go to Nat64.discover. A
        // failed lookup gives an empty list, and then the result is null.
        val ip6 = runCatching { path.network.getAllByName("ipv4only.arpa").toList() }
            .getOrNull().orEmpty().mapNotNull { (it as? Inet6Address)?.address }
        Nat64.discover(ip6)?.let {
            return Triple(it.first, it.second, "RFC 7050 (ipv4only.arpa over this path)")
        }
        return null
    }

    private const val INFO_MS = 60_000L

}

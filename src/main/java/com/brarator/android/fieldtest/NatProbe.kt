/*
 * Finds the device's internet-capable Wi-Fi and cellular paths and provides the pieces for probing
 * NAT behaviour on each: sockets tied to one path, STUN requests with change flags, DNS lookups
 * made over that path, and NAT64 prefix discovery. paths turns each Android Network into a PathNet
 * through pathOf, which collects the interface name, one IPv4 address and up to four global IPv6
 * addresses. Every socket and lookup goes through the PathNet's Network, so traffic leaves on that
 * path rather than the default one. requestCellular asks Android to bring up mobile data and hands
 * back the callback still registered. pickV4 narrows resolveAll's answers to distinct public IPv4
 * targets.
 *
 * For each network path, picks STUN servers it can reach, then records NAT measurements for that
 * path through ctx facts and probes. serversFor chooses the IPv4 server addresses and the Route
 * that carries them, preferring this path's own DNS answers, then NAT64-embedded IPv4, then
 * answers borrowed from other paths, and sends a short test query to choose the route. classify
 * runs the mapping probe first because it fills the outside IPv4 that the allocation and outside
 * probes later read. It returns everything as a PathResult.
 *
 * Probes how the network path's NAT maps and filters UDP traffic by using STUN exchanges, and runs
 * a side channel between two phones over a BLE pipe or LAN UDP. The STUN part runs as classify,
 * which opens several sockets at once, and rfc5780, which uses a server's second address, with
 * results passed to ctx.record or ctx.probe. The side channel runs beacon as the sender loop and
 * receive as the listener loop, both reading and writing one shared Side. The first HELLO that
 * handle accepts pins the peer's address, and from then on beacon sends INFO, START and STATE to
 * that address.
 *
 * Runs the NAT probe across this phone's network paths and works with a second phone over a side
 * channel. run collects the Wi-Fi and cellular paths, asking Android for cellular when none is
 * listed. It then opens a side channel: a broadcast UDP socket on shared Wi-Fi, or otherwise a
 * Bluetooth pipe. Receive and beacon threads share one Side while each path is classified against
 * STUN servers resolved on that path, and the results feed the cross phase. Every outcome goes
 * through rec so that the outer finally can mark unreached tests as skipped after the inner
 * finally has stopped the threads and closed the channels.
 *
 * Runs the cross-NAT section of a two-phone field test and records one Outcome per check name
 * through rec. It waits for the other phone and picks this phone's network path from earlier
 * PathResults. It then learns its mapped endpoints over STUN and swaps NAT info and a random token
 * with the peer. Last, it runs three timed stages: direct IPv6, a known-port punch and an opt-in
 * sweep or knock. The Side object is shared with the code that talks to the peer: this code writes
 * myInfo and myStart and polls peerCell, peerReady, peerInfo and peerStartLocal. Every socket
 * opened here is closed in the outer finally, whichever way the method returns.
 *
 * Runs one timed stage of a UDP hole-punching test between this phone and another. It waits for a
 * shared wall-clock start, then sends tagged probes to a target chosen from the packet count until
 * the other phone's packet is heard, and after that sends periodic replies to the address it was
 * heard from. A receive thread runs beside the send loop, and both write into one StageRun.
 * Progress goes out through side.myStates and comes in through side.peerStates, so either phone
 * can stop once both directions are confirmed. The sweep helpers turn a packet count into a
 * destination port from a shuffled order that is built lazily for each sweep.
 *
 * Builds the pass or fail report for one stage of a two-phone UDP test, combining this phone's
 * StageRun counters with the state the other phone reported for the same stage. The report
 * compares each side's observed outside port with its STUN ports and finds the other phone's port
 * in this phone's sweep order. NetWatch polls the phone's wifi and cellular networks and flags any
 * change during a run. PathNet, PathResult, ServerSet and Route describe the paths and servers a
 * test uses, and Route passes server addresses through Nat64.synthesize when it holds a prefix.
 * Side holds the per-run state that different threads share, in volatile fields and concurrent
 * maps.
 *
 * Holds per-stage counters for a probe run. Atomic counts and volatile flags let several threads
 * record sends, replies and rejections. sendError counts every failed send and keeps a few
 * readable samples of them.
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
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.min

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
     * One generator serves tokens, STUN transaction ids in the keepalive thread, and the sweep
     * shuffles.
     */
    private val rng = SecureRandom()

    private val DIRECT = Route("resolved over this path", null, 0)

    /**
     * Used as the sender address for every message read from the BLE pipe, so handle's IPv4 check
     * and address pinning work the same way for BLE as for LAN.
     */
    private val BLE_PEER = InetAddress.getByAddress(byteArrayOf(169.toByte(), 254.toByte(), 23, 53)) // BLE-peer marker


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

    /**
     * Holds the resolved STUN servers and the Route whose rewrite is applied to every server
     * address before it is contacted.
     */
    class ServerSet(val list: List<Pair<String, InetSocketAddress>>, val route: Route)


    /**
     * The STUN servers reachable from [path]: this path's own DNS answers first, then IPv4 taken
     * from this path's NAT64-synthesized answers, then IPv4 resolved over the other paths.
     */
    @Throws(UnknownHostException::class)
    private fun serversFor(
        ctx: Ctx,
        cm: ConnectivityManager,
        path: PathNet,
        hosts: List<Pair<String, Int>>,
        answers: Map<String, Map<String, List<InetAddress>>>,
    ): Pair<ServerSet, String> {
        // This path's own DNS answers first.
        val own = answers[path.key].orEmpty()
        /**
         * A non-empty result means this path's DNS itself gave usable IPv4, so no translation is
         * needed.
         */
        val direct = pickV4(ctx, own, hosts)
        if (direct.isNotEmpty()) {
            return ServerSet(direct, DIRECT) to "resolved over this path"
        }

        // This path's NAT64 prefix, or the well-known one.
        val prefix = nat64Prefix(cm, path)
        /**
         * If no prefix is found, the well-known prefix with length 96 is used only for extraction
         * here; the prefix source (third) is dropped.
         */
        val pfx = prefix?.let { it.first to it.second }
            ?: (Nat64.WELL_KNOWN to 96)
        /**
         * Only IPv6 answers are considered; Nat64.extract takes the embedded IPv4 out of the 16
         * address bytes using the prefix and its length.
         */
        val embedded = pickV4(null, own, hosts) { a -> (a as? Inet6Address)?.address?.let { b -> Nat64.extract(b, pfx.first, pfx.second) } }

        // Otherwise borrow the IPv4 answers resolved over the other paths.
        val others = answers.filterKeys { it != path.key }
        /**
         * Borrowing from other paths happens only when no embedded IPv4 was found.
         */
        val borrowed = if (embedded.isNotEmpty()) {
            emptyList<Pair<String, InetSocketAddress>>()
        } else {
            val merged = LinkedHashMap<String, List<InetAddress>>()
            // A host resolved on several other paths gets their lists joined in path order, so the
            // first path's addresses come first.
            others.values.forEach { for ((h, l) in it) merged[h] = (merged[h] ?: emptyList()) + l }
            pickV4(null, merged, hosts)
        }
        val v4s = embedded.ifEmpty { borrowed }
        val prefixNote = prefix?.let { "NAT64 prefix ${Nat64.text(it.first, it.second)} from ${it.third}" }
            ?: "no NAT64 prefix found"
        /**
         * With no addresses the caller gets an empty list, and classify's mapping probe then
         * fails.
         */
        if (v4s.isEmpty()) {
            return ServerSet(emptyList(), DIRECT) to
                "no IPv4 over this path's DNS, and no other path resolved the servers; $prefixNote"
        }
        val source = when {
            embedded.isNotEmpty() -> "IPv4 taken from this path's NAT64-synthesized DNS answers"
            else -> "no IPv4 over this path's DNS: using the IPv4 addresses resolved over ${others.keys.joinToString("/")}"
        }

        // First try the IPv4 literal through this path (464XLAT/CLAT), then the NAT64-synthesized
        // IPv6 address.
        val probe = runCatching {
            // Only the first server is tested, with two tries; an exception and a missing answer
            // both end as null.
            udp(path.network).use { stun(it, v4s.first().second, tries = 2) }
        }.getOrNull()
        if (probe != null) {
            return ServerSet(v4s, Route(
                "IPv4 literals sent through this path (its 464XLAT/CLAT translates them)",
                null, 0,
            )) to "$source; reached as IPv4 literals through this path (CLAT); $prefixNote"
        }

        /**
         * A route is built only from a prefix actually found on the path, so the well-known
         * fallback never leads to an IPv6 attempt.
         */
        val route = prefix?.let {
            Route(
                "IPv6 addresses synthesized from the ${Nat64.text(it.first, it.second)} NAT64 prefix (${it.third})",
                it.first, it.second,
            )
        }
        if (route != null) {
            val v6Probe = runCatching {
                udp(path.network).use { stun(it, route.to(v4s.first().second), tries = 2) }
            }.getOrNull()
            // When neither test answers, the servers are still returned with a literal route so
            // the later measurements still run and report what fails.
            if (v6Probe != null) {
                return ServerSet(v4s, route) to
                    "$source; the IPv4 literal got no answer, reached at NAT64-synthesized IPv6 addresses ($prefixNote)"
            }
        }
        // Neither way answered.
        return ServerSet(v4s, Route(
            "IPv4 literals sent through this path (no answer in the first test)", null, 0,
        )) to "$source; NEITHER way answered the first test (IPv4 literal through this path" +
            (if (route != null) ", NAT64-synthesized IPv6" else "") + "); $prefixNote"
    }


    /**
     * The raw address bytes are used, so servers are compared by IP and port, not hostname.
     */
    private fun ep(a: InetSocketAddress) = V4Endpoint(a.address.address, a.port)


    /**
     * One entry per network path tested earlier; outside is null when no outside address was
     * learned for that path, and cross picks among entries by path.kind.
     */
    internal class PathResult(
        val path: PathNet, val outside: ByteArray?,
        val mapping: MappingKind, val alloc: AllocKind, val servers: ServerSet)


    /** STUN measurements over one path, each labelled with the path. */
    private fun classify(ctx: Ctx, path: PathNet, set: ServerSet, setNote: String, rfcSet: ServerSet): PathResult {
        // Prefix shared by every fact and probe key for this path.
        val k = "nat.${path.key}"
        ctx.fact("$k path") {
            "${path.label}" +
                (if (path.metered) ", metered" else ", unmetered") +
                "; interface IPv4 ${path.insideV4?.let(V4::text) ?: "none"}; " +
                "global IPv6: ${if (path.v6.isEmpty()) "none" else path.v6.joinToString(", ") { V6.text(it) }}"
        }
        val servers = set.list
        // Every STUN query in classify goes through this route, so all servers are reached the
        // same way.
        val rt: (InetSocketAddress) -> InetSocketAddress = set.route::to
        ctx.fact("$k servers") {
            if (servers.isEmpty()) "none resolved over this path ($setNote)"
            else servers.joinToString(", ") { (h, a) -> "$h=${a.address.hostAddress}:${a.port}" } +
                " ($setNote)"
        }

        // What each server saw, reused below for the outside IPv4.
        var mappingKind = MappingKind.UNKNOWN
        // Filled only after the mapping probe; the allocation and outside probes read it later.
        val outside = Ref.ObjectRef<ByteArray?>()
        // Every mapped endpoint from the mapping probe; the most common IP becomes the outside
        // IPv4, and on a tie the IP seen first wins, since groupBy keeps order and maxByOrNull
        // keeps the first maximum.
        val allMapped = mutableListOf<V4Endpoint>()
        ctx.probe("$k.mapping") {
            if (servers.isEmpty()) return@probe fail("no STUN server resolved over this path")
            udp(path.network).use { socket ->
                val observations = servers.mapNotNull { (_, a) ->
                    val mapped = stun(socket, rt(a))?.mapped
                        ?: return@mapNotNull null
                    // Servers are keyed by their untranslated address, so they still match
                    // servers[0] even when the route rewrites the destination.
                    StunObs(ep(a), mapped)
                }
                // A repeat query to the first server shows whether its mapping is stable.
                val repeat = stun(socket, rt(servers[0].second))?.mapped
                allMapped.addAll(observations.map { it.mapped })
                val v = NatVerdicts.mapping(observations)
                mappingKind = v.kind
                // For example, 3 servers with 2 answers reports "1 of 3 server(s) did not answer".
                val raw = "socket port ${socket.localPort}: " +
                    observations.joinToString("; ") { "${it.server} saw ${it.mapped}" } +
                    "; ${servers.size - observations.size} of ${servers.size} server(s) did not answer"
                // Finds the first server's earlier answer to compare with the repeat.
                val first = observations.firstOrNull { it.server.same(ep(servers[0].second)) }
                // The first matching case wins: no repeat answer, then no first answer, then equal
                // or different mappings.
                val changes = when {
                    repeat == null -> "the repeat query to ${servers[0].second.address.hostAddress} got no answer"
                    first == null -> "repeat query: $repeat (no first answer to compare)"
                    first.mapped.same(repeat) -> "the same server saw the same port twice (${repeat.port}): stable"
                    else -> "the same server saw ${first.mapped} then $repeat: NOT stable"
                }
                // Fewer than two answers is a failure because the mapping verdict compares
                // different servers; the verdict text is still reported.
                if (observations.size < 2) fail("${v.text}. $raw; $changes")
                else pass("${v.text}. $changes. Raw: $raw")
            }
        }

        // The outside IPv4 is the address seen most often in the whole test.
        outside.element = allMapped.groupBy { it.ipText }
            .maxByOrNull { it.value.size }?.value?.first()?.ip

        // RFC 5780 behaviour tests, run on their own server set.
        rfc5780(ctx, path, k, rfcSet)

        // The allocation test records its verdict in allocKind.
        val allocKind = Ref.ObjectRef<AllocKind>()
        // Stays UNKNOWN if the allocation probe never sets it.
        allocKind.element = AllocKind.UNKNOWN
        ctx.probe("$k.allocation") {
            // Receives the outside holder already filled from the mapping answers.
            classifyOutcome(servers, allocKind, path, rt, outside)
        }

        ctx.probe("$k.outside") {
            val v6 = if (path.v6.isEmpty()) "no global IPv6 on this path"
            else "global IPv6 on this path: ${path.v6.size} address(es)"
            // Null when no server answered at all during the mapping probe.
            val o = outside.element ?: return@probe fail(
                "no outside IPv4 learned (no STUN answer); ${V4.describeInside(path.insideV4, null)}; $v6",
            )
            pass(
                "outside IPv4 ${V4.text(o)}; ${V4.describeInside(path.insideV4, o)}; $v6",
            )
        }
        // outside may be null and mapping stays UNKNOWN when the mapping probe never ran its body.
        return PathResult(path, outside.element, mappingKind, allocKind.element, set)
    }


    // Eight fresh sockets against the first server: how the NAT allocates external ports.
    private fun classifyOutcome(servers: List<Pair<String, InetSocketAddress>>, allocKind: Ref.ObjectRef<AllocKind>, path: PathNet, rt: (InetSocketAddress) -> InetSocketAddress, outside: Ref.ObjectRef<ByteArray?>): Outcome {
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
                val a = stun(s, rt(server), tries = 2) ?: return@repeat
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
        val rt: (InetSocketAddress) -> InetSocketAddress = set.route::to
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
                side.socket?.send(DatagramPacket(p, p.size, target, LanProbe.PORT))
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

    /**
     * The order matters: drop(1) skips only the peer check, and drop(2) also skips the IPv6 check,
     * so the later stages rely on these positions.
     */
    private val NAMES = listOf(
        "nat.cross.peer","nat.cross.ipv6","nat.cross.punch","nat.cross.sweep")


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
                            side = Side(socket = null, myCell = paths.any { it.kind == "cellular" },
                                lan = null, pipe = p.first, myWifi = wifi != null)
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
                        bind(InetSocketAddress(LanProbe.PORT))
                        broadcast = true
                        // A receive on this socket gives up after 250 ms instead of blocking with
                        // no limit.
                        soTimeout = 250
                    }
                    ctx.fact("side channel") { "the shared Wi-Fi (LAN)" }
                    side = Side(myUdp, myCell = paths.any { it.kind == "cellular" }, lan = lan)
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
                    val (rfcSet, _) = serversFor(ctx, cm, path, listOf(RFC5780_HOST to RFC5780_PORT), resolved)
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
                val bound = runCatching { udp(path.network, V6_PORT, InetAddress.getByAddress(ownV6)) }
                if (bound.isSuccess) {
                    v6Addrs = listOf(ownV6)
                    v6 = bound.getOrThrow().also { sockets.add(it) }
                } else {
                    ctx.log("could not bind the IPv6 test socket to [${V6.text(ownV6)}]:54397 (${bound.exceptionOrNull()!!.describe()}); using the wildcard address on ${path.label}")
                    try { v6 = udp(path.network, V6_PORT).also { sockets.add(it) }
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
                    val targets = peerV6.map { InetSocketAddress(it, V6_PORT) }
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

    /**
     * One shared generator for every sweep permutation built by crossPort.
     */
    private val random = SecureRandom()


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


    /**
    * One stage's counters and reply state.
    */
    private class StageRun(val stage: Char, val startWall: Long) {
        val sent = AtomicLong()
        val sentOk = AtomicLong()
        val sendErrors = AtomicLong()
        val errorSamples = Collections.synchronizedList(ArrayList<String>())
        val replies = AtomicLong()
        val rejected = AtomicLong()
        val rightTokenWrongSource = AtomicLong()
        @Volatile var capReached = false
        @Volatile var aborted: String? = null  // non-null once the stage was aborted
        @Volatile var gotReply = false
        @Volatile var peerHeardViaSide = false
        @Volatile var heardFrom: InetSocketAddress? = null
        @Volatile var heardAt: Long = -1L
        // Our own send counter at the moment the stage's remote was first heard.
        @Volatile var sentWhenHeard: Long = -1L

        fun sendError(e: Exception, to: InetSocketAddress, socket: DatagramSocket) {
            // The count rises before any sample limit applies, so sendErrors keeps the full total after
            // sampling stops.
            sendErrors.incrementAndGet()
            val msg = describe(e)
            // Keeps at most three samples, one per distinct message, each with the destination, the local
            // socket, the time into the stage and the good sends so far.
            synchronized(errorSamples) {
                // The check and the add run under the list's own lock, so two threads cannot both pass the
                // size test and store a fourth sample.
                if (errorSamples.size >= 3) return
                // Each stored sample begins with its message, so a prefix match marks a repeat.
                if (errorSamples.any { it.startsWith(msg) }) return
                errorSamples += "$msg " +
                    "(to ${to.address.hostAddress}:${to.port} from ${socket.localSocketAddress}, " +
                    "${ReportFormat.seconds(System.currentTimeMillis() - startWall)} into the stage, " +
                    "after ${sentOk.get()} good send(s))"
            }
        }
    }
}

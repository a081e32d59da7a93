/*
 * For each network path, picks STUN servers it can reach, then records NAT measurements for that
 * path through ctx facts and probes. serversFor chooses the IPv4 server addresses and the Route
 * that carries them, preferring this path's own DNS answers, then NAT64-embedded IPv4, then
 * answers borrowed from other paths, and sends a short test query to choose the route. classify
 * runs the mapping probe first because it fills the outside IPv4 that the allocation and outside
 * probes later read. It returns everything as a PathResult.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref

object NatProbe {

    private val DIRECT: Route

    /** The STUN servers for one path and the route used to reach them. */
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

    /** The NAT findings for one path. */
    class PathResult(
        val path: PathNet,
        val outside: ByteArray?,
        val mapping: MappingKind,
        val alloc: AllocKind,
        val servers: ServerSet,
    )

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

}

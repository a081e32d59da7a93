/*
 * Tracks up to MaxRoutes candidate network paths for each peer hash and picks which of them to
 * send to or probe. Callers report events through heard, authenticated and sent, which stamp times
 * on a Route; targets and probeCandidate read those times back through best. best ranks paths by
 * most recent authenticated receive, then LAN rank, then insertion order. A path is fresh only
 * while it has had an authenticated receive within quietMs. findOrAdd caps the map at MaxPeers and
 * each list at MaxRoutes by eviction, and expire prunes idle paths. Every public member takes the
 * gate lock, so the map, its lists and the order counter change only under it.
 */
package com.brarator.net

/** Per-peer table of candidate network paths keyed by peer hash; all access is guarded by one lock. */
class RouteTable {
    class Route(val peerId: String, val addedAt: Long, val order: Long) {
        var lastAuthRx = 0L
            internal set
        var lastHeard = 0L
            internal set
        var lastTx = 0L
            internal set
        /**
         * lastAny is the latest of the authenticated receive, heard and creation times, so a path
         * never heard still counts from addedAt. lastTx is left out, so sending alone never keeps
         * a path alive for expiry or eviction.
         */
        internal val lastAny get() = maxOf(lastAuthRx, lastHeard, addedAt)
    }

    companion object {
        /**
         * ExpiryMs is 30 minutes: 30 × 60,000 ms.
         */
        const val MaxPeers = 4096; const val MaxRoutes = 8; const val ExpiryMs = 30L * 60_000L
        /**
         * A lastAuthRx of 0 means never authenticated, so such a path is never fresh, whatever
         * quietMs is.
         */
        private fun fresh(route: Route, now: Long, quietMs: Long) =
            route.lastAuthRx > 0 && now - route.lastAuthRx <= quietMs

        private fun best(routes: List<Route>, now: Long, quietMs: Long): Route? {
            val selected = routes.sortedWith(compareByDescending<Route> { it.lastAuthRx }
                .thenBy { rank(it.peerId) }.thenBy { it.order }).firstOrNull() ?: return null
            // When the top pick is a fresh LAN IPv6 path, a fresh LAN IPv4 path wins instead, even
            // if its authenticated receive is older.
            if (isLanV6(selected.peerId) && fresh(selected, now, quietMs))
                return freshLanV4(routes, now, quietMs) ?: selected
            return selected
        }

        private fun freshLanV4(routes: List<Route>, now: Long, quietMs: Long): Route? =
            routes.filter { isLanV4(it.peerId) && fresh(it, now, quietMs) }
                .sortedWith(compareByDescending<Route> { it.lastAuthRx }.thenBy { it.order }).firstOrNull()

        /**
         * Lower rank sorts first: 0 for LAN, 1 for other udp paths, 2 for anything without the udp
         * prefix.
         */
        fun rank(peerId: String): Int {
            if (!peerId.startsWith("udp:")) return 2
            val rest = peerId.substring(4)
            if (rest.startsWith("[")) {
                val ip = rest.lowercase()
                return if (ip.startsWith("") || ip.startsWith("") || ip.startsWith("") || ip.startsWith("") || ip.startsWith("") || ip.startsWith("")) 0 else 1
            }
            val parts = rest.split(*charArrayOf())[0].split(*charArrayOf())
            val a = parts.getOrNull(0)?.toIntOrNull(); val b = parts.getOrNull(1)?.toIntOrNull()
            if (parts.size != 4 || a == null || b == null) return 1
            // The LAN test on the first two octets covers 10.x, 172.16–31.x, 192.168.x and
            // 169.254.x.
            val lan = a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
            return if (lan) 0 else 1
        }
        fun isLanV4(peerId: String) = rank(peerId) == 0 && !peerId.startsWith("udp:[")
        fun isLanV6(peerId: String) = rank(peerId) == 0 && peerId.startsWith("udp:[")
    }

    private val gate = Any(); private val routes = mutableMapOf<String, MutableList<Route>>(); private var order = 0L

    fun heard(hashHex: String, peerId: String, now: Long, quietMs: Long) {
        synchronized(gate) {
            findOrAdd(hashHex, peerId, now, quietMs, false)?.let { it.lastHeard = maxOf(it.lastHeard, now) }
        }
    }
    /**
     * previous is taken before findOrAdd, because findOrAdd may evict paths. The result is true
     * when the earlier best path is a different path that had authenticated, and either it has
     * gone quiet, or this path was refused, or this path is authenticating for the first time.
     */
    fun authenticated(hashHex: String, peerId: String, now: Long, quietMs: Long): Boolean = synchronized(gate) {
        val previous = routes[hashHex]?.let { best(it, now, quietMs) }
        val route = findOrAdd(hashHex, peerId, now, quietMs, true)
        val failover = previous != null && previous.lastAuthRx > 0 && previous !== route &&
            (now - previous.lastAuthRx > quietMs || route == null || route.lastAuthRx == 0L)
        route?.apply { lastAuthRx = maxOf(lastAuthRx, now); lastHeard = maxOf(lastHeard, now) }
        failover
    }
    fun sent(hashHex: String, peerId: String, now: Long) {
        synchronized(gate) {
            // Only known paths are updated; a send to an unknown peer or path creates nothing.
            routes[hashHex]?.firstOrNull { it.peerId == peerId }?.let { it.lastTx = maxOf(it.lastTx, now) }
        }
    }

    /** A second path is added only when the primary is not fresh; low bandwidth keeps the one sent to least recently. */
    fun targets(hashHex: String, hint: String?, now: Long, quietMs: Long, lowBandwidth: Boolean): List<String> = synchronized(gate) {
        val list = routes[hashHex]?.toList().orEmpty()
        if (list.isEmpty()) return@synchronized emptyList()
        // The hint is used only if it names a fresh path that is not a LAN IPv6 path outranked by
        // a fresh LAN IPv4 one; otherwise the normal choice follows.
        hint?.let { h ->
            list.firstOrNull { it.peerId == h }
                ?.takeIf { fresh(it, now, quietMs) && (!isLanV6(it.peerId) || freshLanV4(list, now, quietMs) == null) }
                ?.let { return@synchronized listOf(it.peerId) }
        }
        // best cannot return null here because list is non-empty.
        val currentRoute = best(list, now, quietMs)!!
        // An alternate is sought only when the primary is stale. It must have authenticated at
        // some point, and is ranked by its latest authenticated or heard time.
        val alternate = if (fresh(currentRoute, now, quietMs)) null else
            list.filter { it !== currentRoute && it.lastAuthRx > 0 }
                .sortedWith(compareByDescending<Route> { maxOf(it.lastAuthRx, it.lastHeard) }
                    .thenBy { rank(it.peerId) }.thenBy { it.order }).firstOrNull()
        if (alternate == null) return@synchronized listOf(currentRoute.peerId)
        if (lowBandwidth) {
            // This alternates between the two paths: whichever was sent to longer ago goes next,
            // and on a tie the current path goes.
            listOf(if (alternate.lastTx < currentRoute.lastTx) alternate.peerId else currentRoute.peerId)
        } else listOf(currentRoute.peerId, alternate.peerId)
    }

    /** Probes a recently heard LAN IPv4 path while a LAN IPv6 primary is fresh, or a recently heard unauthenticated path while the primary is not fresh. */
    fun probeCandidate(hashHex: String, now: Long, quietMs: Long) = synchronized(gate) {
        val routes = routes[hashHex]?.toList().orEmpty()
        // With fewer than two paths there is nothing besides the primary to probe.
        if (routes.size < 2) return@synchronized null
        val primary = best(routes, now, quietMs)!!
        if (fresh(primary, now, quietMs)) {
            if (!isLanV6(primary.peerId)) return@synchronized null
            routes.filter { isLanV4(it.peerId) && !fresh(it, now, quietMs) && now - it.lastHeard <= quietMs }
                .sortedWith(compareByDescending<Route> { it.lastHeard }.thenBy { it.order })
                .firstOrNull()?.peerId
        } else routes.filter { it !== primary && it.lastAuthRx == 0L && now - it.lastHeard <= quietMs }
            .sortedWith(compareByDescending<Route> { it.lastHeard }.thenBy { rank(it.peerId) }.thenBy { it.order })
            .firstOrNull()?.peerId
    }

    fun isFresh(hashHex: String, peerId: String, now: Long, quietMs: Long) = synchronized(gate) {
        routes[hashHex]?.firstOrNull { it.peerId == peerId }?.let { fresh(it, now, quietMs) } == true
    }

    /**
     * Returns the peerId of the oldest surviving path for this peer.
     */
    fun handle(hashHex: String) = synchronized(gate) { routes[hashHex]?.minByOrNull { it.order }?.peerId }

    /** Removes paths idle for longer than ExpiryMs, always keeping each peer's most recently active path. */
    fun expire(now: Long): List<Pair<String, String>> = synchronized(gate) {
        val removed = mutableListOf<Pair<String, String>>()
        // Iterating a copy of the map lets routes.remove run inside the loop.
        routes.toList().forEach { (hash, list) ->
            val survivor = list.sortedWith(compareByDescending<Route> { it.lastAny }.thenBy { it.order }).first()
            list.filter { it !== survivor && now - it.lastAny > ExpiryMs }.forEach {
                list.remove(it); removed += hash to it.peerId
            }
            if (list.isEmpty()) routes.remove(hash)
        }
        removed
    }

    fun snapshot(hashHex: String) = synchronized(gate) {
        // The copies are new Route objects, so callers can read them without holding the lock or
        // touching table state.
        routes[hashHex]?.map { Route(it.peerId, it.addedAt, it.order).also { c ->
            c.lastAuthRx = it.lastAuthRx; c.lastHeard = it.lastHeard; c.lastTx = it.lastTx
        } }.orEmpty()
    }
    fun all() = synchronized(gate) { routes.map { it.key to it.value.map { r -> r.peerId } } }
    val peerCount get() = synchronized(gate) { routes.size }

    private fun findOrAdd(hashHex: String, peerId: String, now: Long, quietMs: Long, authenticated: Boolean): Route? {
        val list = routes.getOrPut(hashHex) {
            if (routes.size >= MaxPeers) {
                // Peers with no authenticated path are evicted first, and among those the one with
                // the oldest activity.
                val stalePeer = routes.entries.sortedWith(
                    compareBy<MutableMap.MutableEntry<String, MutableList<Route>>> { if (it.value.any { r -> r.lastAuthRx > 0 }) 1 else 0 }
                        .thenBy { it.value.maxOf { r -> r.lastAny } }
                ).first().key
                routes.remove(stalePeer)
            }
            mutableListOf()
        }
        list.firstOrNull { it.peerId == peerId }?.let { return it }
        if (list.size >= MaxRoutes) {
            // The victim is chosen unauthenticated first, then by oldest activity, then by oldest
            // order. An unauthenticated event may only displace a path that is not fresh; if every
            // path is fresh, it returns null and the event is dropped.
            val victim = list.sortedWith(compareBy<Route> { if (it.lastAuthRx > 0) 1 else 0 }
                .thenBy { it.lastAny }.thenBy { it.order })
                .firstOrNull { authenticated || !fresh(it, now, quietMs) } ?: return null
            list.remove(victim)
        }
        // order only grows, so it gives every comparator a stable insertion-order tiebreak.
        order++
        return Route(peerId, now, order).also { list += it }
    }
}

/*
 * Ranks the ways of reaching the other phone: better compares two sightings pairwise, while pick
 * filters a map of sightings and returns the freshest usable way, falling back to the freshest
 * known way that was heard at all.
 */
package com.brarator.android.fieldtest

import kotlin.comparisons.compareBy

/**
 * Chooses the way to reach the other phone from what has been seen of each [Way].
 */
internal object JoinPath {
    enum class Way(val label: String) {
        WIFI_DIRECT("Wi-Fi Direct"),
        IPV6("the internet, IPv6"),
        IPV4("the internet, IPv4"),
    }

    /**
     * What is known about one way: whether it was seen at all, whether it worked, and how long ago
     * it was last heard (negative = never).
     */
    class Seen(val known: Boolean, val usable: Boolean, val heardAgoMs: Long)

    /**
     * True if [a] beats [b]: a known way beats an unknown one, a usable one beats an unusable one,
     * then the more recently heard wins.
     */
    fun better(a: Seen, b: Seen?): Boolean {
        if (!a.known) return false
        if (b == null || !b.known) return true
        if (a.usable != b.usable) return a.usable
        /**
         * A never-heard way (negative age) counts as infinitely old, so it loses to any heard way;
         * equal ages return false, so a tie never beats b.
         */
        val ha = if (a.heardAgoMs < 0) Long.MAX_VALUE else a.heardAgoMs
        val hb = if (b.heardAgoMs < 0) Long.MAX_VALUE else b.heardAgoMs
        return ha < hb
    }

    // Freshest first; ties go to the earlier way in [Way]'s order.
    private fun pickBest(c: List<Pair<Way, Seen>>): Way? =
        c.minWithOrNull(compareBy({ if (it.second.heardAgoMs < 0) Long.MAX_VALUE else it.second.heardAgoMs }, { it.first.ordinal }))?.first

    /**
     * The freshest usable known way; if none is usable, the freshest known way that was heard at
     * all; otherwise null.
     */
    fun pick(seen: Map<Way, Seen?>): Way? {
        val all = seen.mapNotNull { (w, s) -> s?.takeIf { it.known }?.let { w to it } }
        // A usable way with a negative age still wins the first pass, ranked after usable heard
        // ways; e.g. IPV4 usable but never heard beats WIFI_DIRECT unusable and heard 50 ms ago.
        return pickBest(all.filter { it.second.usable }) ?: pickBest(all.filter { it.second.heardAgoMs >= 0 })
    }
}

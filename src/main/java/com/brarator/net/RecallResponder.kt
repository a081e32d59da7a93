/*
 * Checks incoming recall probes against an installed set of 16-byte tags and rate-limits the
 * replies. setExpected swaps in a new tag array, and matches reads one snapshot of it without
 * locking. mayReply keeps a global one-minute sliding window and per-source windows under a single
 * lock. It records the reply time only when every bound passes.
 */
package com.brarator.net

import java.security.MessageDigest

/**
 * Answers recall probes: matches probe tags against the expected set and enforces the
 * bounded reply rate limits.
 */
class RecallResponder {
    /**
     * Replaced as a whole and never changed in place, so a reader holding the old reference sees a
     * complete set.
     */
    @Volatile private var expected: Array<ByteArray> = emptyArray()
    private val gate = Any()
    private val bySource = LinkedHashMap<String, MutableList<Long>>()
    private val all = ArrayDeque<Long>()

    /**
     * Install the expected tag set. Only 16-byte tags are accepted, bounded to [MaxExpected].
     */
    fun setExpected(tags: Iterable<ByteArray>) {
        // Tags of any other size are dropped silently. Filtering comes before take, so the cap
        // counts only accepted tags.
        expected = tags.filter { it.size == 16 }.take(MaxExpected).toTypedArray()
    }

    val expectedCount: Int get() = expected.size

    /**
     * Whether [datagram] is a probe carrying a tag this device expects. An undecodable
     * datagram is no match.
     */
    fun matches(datagram: ByteArray): Boolean {
        val tags = RecallWire.decode(datagram) ?: return false
        // A local snapshot keeps one set for the whole loop even if setExpected runs at the same
        // time.
        val current = expected
        var match = false
        // Compares every decoded tag with every expected tag, with no early exit, so the work done
        // depends on the set sizes and not on where a match sits.
        for (t in tags) for (s in current) match = match or MessageDigest.isEqual(t, s)
        return match
    }

    /** Whether replying to [sourceAddress] now is within both rate bounds; reserves the slot. */
    fun mayReply(sourceAddress: String, now: Long): Boolean = synchronized(gate) {
        // Times go into the deque in call order, so trimming from the front drops stamps more than
        // a minute old or later than now.
        while (all.isNotEmpty() && (now - all.first() >= 60_000L || now < all.first())) all.removeFirst()
        if (all.size >= RepliesPerMinute) return false
        if (bySource.size >= MaxTrackedSources) {
            // At the source cap, only sources with no stamp inside the last minute are evicted. If
            // none qualify, every call is refused, even for a source already tracked.
            val expired = bySource.entries.filter { e -> e.value.none { now - it < 60_000L && now >= it } }.map { it.key }
            for (k in expired) bySource.remove(k)
            if (bySource.size >= MaxTrackedSources) return false
        }
        val window = bySource.getOrPut(sourceAddress) { mutableListOf() }
        window.removeAll { now - it >= 60_000L || now < it }
        if (window.size >= RepliesPerSourcePerMinute) return false
        // Reached only after both the global and per-source checks pass, so a refused call uses up
        // no slot.
        window.add(now)
        all.addLast(now)
        true
    }

    companion object {
        /** Replies allowed per source per minute. */
        const val RepliesPerSourcePerMinute = 2
        const val RepliesPerMinute = 30

        /** Expected-tag working-set bounds. */
        const val MaxExpected = 192
        const val MaxNetworks = 32

        /** Bound on per-source reply-rate tracking. */
        private const val MaxTrackedSources = 1024
    }
}

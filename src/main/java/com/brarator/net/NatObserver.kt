/*
 * Tracks outbound IPv4 destinations and inbound IPv4 sources so it can tell when a peer reached
 * this device without being contacted first, and compares STUN answers to notice split or moving
 * outside addresses. noteSent and noteReceived fill two bounded, time-stamped maps,
 * noteAuthenticated turns a fresh candidate into the sticky unsolicited verdict, and onStunRound
 * records when answers split or changed. All state sits behind one lock, flags reads it as a
 * snapshot, and networkChanged wipes it so a new network starts unmeasured.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress

/// Watches IPv4 traffic and STUN answers to tell whether this network
/// lets unsolicited peers in and whether the outside address moves.
class NatObserver {
    private val gate = Any()
    /**
     * Keys are addresses packed into 32 bits by key; values are the last send time. Ports are
     * ignored, so any send to an address covers every port on it.
     */
    private val sentTo = LinkedHashMap<Long, Long>() // ip key -> ms
    private val candidates = LinkedHashMap<String, Long>() // endpoint key -> ms
    /**
     * Stays -1 while no recent send has been evicted; otherwise holds the time of the last such
     * eviction.
     */
    private var overflowAt = -1L
    private var unsolicited = false
    private var lastAddress: InetAddress? = null
    private var splitAt = -1L
    private var changedAt = -1L

    fun noteSent(target: InetSocketAddress, nowMs: Long) {
        val v4 = target.address as? Inet4Address ?: return
        if (!Stun.isPublicRoutableV4(v4)) return // only public IPv4 targets are tracked
        synchronized(gate) {
            // Only a new address on a full map evicts. Refreshing an address already present never
            // does, and the victim is chosen by oldest timestamp, not by insertion order.
            if (!sentTo.containsKey(key(v4)) && sentTo.size >= MaxSentTo) {
                val oldest = sentTo.minByOrNull { it.value }!!
                sentTo.remove(oldest.key)
                // Evicting an entry still inside the window means a recent send
                // was forgotten, so candidates are held back for one window.
                if (nowMs - oldest.value < SentWindowMs) overflowAt = nowMs
            }
            sentTo[key(v4)] = nowMs
        }
    }

    /// Records an inbound public IPv4 source as a candidate unless it is one
    /// of our own addresses or one we sent to within the window.
    fun noteReceived(
        source: InetSocketAddress,
        nowMs: Long,
        ownPublic: InetAddress?,
        ownLocal: List<InetAddress>
    ) {
        val v4 = source.address as? Inet4Address ?: return
        // A source port of 0 is never recorded as a candidate.
        if (source.port == 0) return
        if (!Stun.isPublicRoutableV4(v4) || v4 == ownPublic) return
        if (ownLocal.any { it == v4 }) return
        synchronized(gate) {
            // Reads as unsolicited OR (recent overflow): after an overflow at 1,000,000 ms,
            // candidates are refused until 2,800,000 ms (30 minutes).
            if (unsolicited || overflowAt >= 0 && nowMs - overflowAt < SentWindowMs) return
            // A packet from an address we sent to within the last 30 minutes counts as a reply,
            // not an unsolicited contact.
            if (sentTo[key(v4)]?.let { nowMs - it < SentWindowMs } == true) return
            val key = "${DotNetIp.format(v4)}:${source.port}"
            if (candidates.containsKey(key)) return
            // Stale entries older than 2 minutes are pruned only when a new source arrives; once
            // 64 remain, further sources are dropped without notice.
            candidates.entries.removeIf { nowMs - it.value >= CandidateMs }
            if (candidates.size < MaxCandidates) candidates[key] = nowMs
        }
    }

    /// Returns true when the source is a fresh candidate; from then on the
    /// network counts as reachable unsolicited.
    fun noteAuthenticated(source: InetSocketAddress, nowMs: Long): Boolean {
        if (source.address !is Inet4Address) return false
        val key = "${DotNetIp.format(source.address)}:${source.port}"
        synchronized(gate) {
            // The candidate is removed even when it is too old. Received at 10,000 ms and
            // authenticated at 125,000 ms gives 115,000 < 120,000, so it counts.
            if (!unsolicited && candidates.remove(key)?.let { nowMs - it < CandidateMs } == true
            ) {
                unsolicited = true
                // The verdict is sticky until networkChanged, so leftover candidates are no longer
                // needed.
                candidates.clear()
                return true
            }
        }
        return false
    }

    /// Marks a split when the answers disagree and a change when the address
    /// differs from the previous round.
    fun onStunRound(answers: List<InetSocketAddress>, nowMs: Long) {
        if (answers.isEmpty()) return
        synchronized(gate) {
            val first = answers[0].address
            // Only addresses are compared; differing ports alone never mark a split.
            if (answers.drop(1).any { it.address != first }) splitAt = nowMs
            // On the first round there is nothing to compare with, so it only stores the address.
            lastAddress?.let { if (it != first) changedAt = nowMs }
            lastAddress = first
        }
    }

    fun networkChanged() = synchronized(gate) {
        sentTo.clear(); candidates.clear(); overflowAt = -1; unsolicited = false
        splitAt = -1; changedAt = -1; lastAddress = null
    }

    data class Flags(val split: Boolean, val changed: Boolean, val unsolicited: Boolean)

    /**
     * A split or change stays reported for 24 hours after it was last seen.
     */
    fun flags(nowMs: Long): Flags = synchronized(gate) {
        Flags(
            split = splitAt >= 0 && nowMs - splitAt < RecentMs,
            changed = changedAt >= 0 && nowMs - changedAt < RecentMs,
            unsolicited = unsolicited
        )
    }

    fun sizes(): Pair<Int, Int> = synchronized(gate) { sentTo.size to candidates.size }

    companion object {
        const val MaxSentTo = 4096
        const val SentWindowMs = 1_800_000L
        const val CandidateMs = 120_000L
        const val RecentMs = 86_400_000L
        const val MaxCandidates = 64
        private fun key(address: InetAddress): Long {
            val b = address.address
            return (b[0].toLong() and 0xFF) shl 24 or ((b[1].toLong() and 0xFF) shl 16) or
                ((b[2].toLong() and 0xFF) shl 8) or (b[3].toLong() and 0xFF)
        }
    }
}

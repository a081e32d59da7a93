/*
 * Derives each known user's presence from the transport on every read instead of storing it.
 * snapshot gathers reachable people through connected, stamps them into lastSeen, then classifies
 * every known user. getPresence reads one entry of a fresh snapshot, and sweepAndDetectChanges
 * compares each snapshot with the one it kept from its last call.
 */
package com.brarator.web.brarator

import com.brarator.dag.Ticks
import com.brarator.net.TransportHub
import com.brarator.protocol.LinkProfile
import com.brarator.web.abstractions.IPresenceTracker

/**
 * Live presence, straight from the transport: nobody writes anyone online,
 * the live links and recent receipts decide.
 *
 * online = live link, or a receipt heard recently ("recently" is the profile's
 * onlineWindowMs).
 * away = seen by this process within AwayWindowMs, or the local user marked idle.
 * offline = everything else.
 */
class BraratorPresence(
    private val hub: TransportHub,
    // the local user's id, read on every use
    private val me: () -> String,
    private val knownUsers: () -> Iterable<String>,
    // peer hex → tick of the last reception from that peer
    private val receiptsHeard: () -> Map<String, Long>,
    // peer hash → the person the reception is attributed to
    private val personOf: (ByteArray) -> ByteArray = { it }
) : IPresenceTracker {

    // In memory only; lost when the process ends.
    private val lastSeen = HashMap<String, Long>()
    // Guards lastSeen and previous. connected() runs before this lock is taken, so the hub and the
    // receipt callbacks are read without it.
    private val gate = Any()
    private var previous: Map<String, String> = emptyMap()

    // The local user's own activity: "active" or "idle".
    @Volatile private var myActivity = "active"

    override fun recordActivity(userId: String, activity: String) {
        // Other users' activity is ignored, and any value but "idle" counts as "active".
        if (userId == me()) myActivity = if (activity == "idle") "idle" else "active"
    }

    // No-op: presence follows the transport's live links and lastSeen.
    override fun markOffline(userId: String) {}

    private fun connected(): Set<String> {
        val ids = HashSet<String>()
        // Peers without a known hash are skipped. Because ids is a set, hashes that personOf maps
        // to one person count once.
        for (peer in hub.peers()) hub.peerHashOf(peer)?.let { ids.add(Ids.of(personOf(it))) }
        val now = tickCount64()
        for ((peerHex, heard) in receiptsHeard())
            // Receipt ages use the Ticks clock, while lastSeen uses wall-clock millis.
            if (now - heard < onlineWindowMs) ids.add(Ids.of(personOf(fromHex(peerHex))))
        return ids
    }

    override fun getPresence(userId: String): String = snapshot()[userId] ?: "offline"

    override fun snapshot(): Map<String, String> {
        val now = System.currentTimeMillis()
        val live = connected()
        val out = LinkedHashMap<String, String>()
        synchronized(gate) {
            // Restamping live ids on every snapshot lets a user read as away, not offline, for
            // 600000 ms after their link drops.
            for (id in live) lastSeen[id] = now
            // Ids outside knownUsers never appear here, so getPresence reports them offline.
            for (id in knownUsers()) {
                out[id] = when {
                    id == me() -> if (myActivity == "idle") "away" else "online"
                    live.contains(id) -> "online"
                    (lastSeen[id] != null && now - lastSeen[id]!! < AwayWindowMs) -> "away"
                    else -> "offline"
                }
            }
        }
        return out
    }

    override fun sweepAndDetectChanges(): Boolean {
        val fresh = HashMap(snapshot())
        synchronized(gate) {
            // The size check catches users who vanished, and the any check catches new or changed
            // users. The first call with any known user returns true because previous starts
            // empty.
            val changed = fresh.size != previous.size || fresh.any { (k, v) -> previous[k] != v }
            previous = fresh
            return changed
        }
    }

    companion object {
        private const val AwayWindowMs = 10L * 60 * 1000
        // How fresh a reception must be to still read as online — taken from the
        // active link profile.
        private val onlineWindowMs get() = LinkProfile.current.onlineWindowMs
        fun tickCount64(): Long = Ticks.now()
        /**
         * Two hex digits make one byte, so "0aff" becomes 0x0A, 0xFF. An odd trailing digit is
         * dropped.
         */
        private fun fromHex(hex: String) = ByteArray(hex.length / 2) { i ->
            ((Character.digit(hex[i * 2], 16) shl 4) or Character.digit(hex[i * 2 + 1], 16)).toByte()
        }
    }
}

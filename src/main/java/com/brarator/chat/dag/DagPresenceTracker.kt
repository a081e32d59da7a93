package com.brarator.chat.dag

import com.brarator.chat.core.PresenceTracker
import com.brarator.chat.core.id.Id
import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.DagDatabase
import com.brarator.chat.dagchat.dag.Row
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Presence from signed heartbeats. A shared dictionary entry whose value
 * contains `"TipProof"` is a heartbeat from its signer; its age (now minus
 * `CreatedAt`) puts the signer in Online/Away/Offline.
 *
 * `sweepAndDetectChanges` rebuilds the per-user state from the current
 * entries and reports whether it changed.
 */
class DagPresenceTracker(
    private val node: ChatNode,
    private val currentUserId: Id,
    private val onlineMs: Long = ONLINE_MS,
    private val awayMs: Long = AWAY_MS,
) : PresenceTracker {

    private val cache = ConcurrentHashMap<Id, String>()
    /** Last epoch-ms a TipProof was emitted, for the [EMIT_DEBOUNCE_MS] throttle. */
    private val lastEmit = AtomicLong(0)

    /**
     * Caller-reported activity: emits a tip proof at most once per
     * [EMIT_DEBOUNCE_MS]; a no-op for anyone but the current user.
     */
    override fun recordActivity(userId: Id, activity: String) {
        if (!userId.bytes.contentEquals(currentUserId.bytes)) return
        val now = System.currentTimeMillis()
        val last = lastEmit.get()
        // This waits 20 s after the last emit. When callers race, the compare-and-set lets only
        // one of them emit.
        if (now - last < EMIT_DEBOUNCE_MS || !lastEmit.compareAndSet(last, now)) return
        node.emitTipProof()
    }

    /** Presence is derived from heartbeat age, so there is nothing to record. */
    override fun markOffline(userId: Id) = Unit

    /**
     * The current user is always online regardless of heartbeats, and unknown users read as
     * offline.
     */
    override fun getPresence(userId: Id): String =
        if (userId.bytes.contentEquals(currentUserId.bytes)) "online"
        else cache[userId] ?: "offline"

    override fun snapshot(): Map<Id, String> =
        HashMap<Id, String>(cache).also { it[currentUserId] = "online" }

    override fun sweepAndDetectChanges(): Boolean {
        val now = System.currentTimeMillis()
        val fresh = HashMap<Id, String>()
        node.read { db ->
            // Every TipProof signer; keep the most recent bucket seen per user.
            db.queryEach(
                "SELECT SignerHash, CreatedAt, Value FROM SharedDictionary WHERE Kind = 1",
            ) { r ->
                val tipProof = String(r.blobOrNull("Value")!!, Charsets.UTF_8)
                // This is a substring match on the quoted key, not a parsed value.
                if ("\"TipProof\"" !in tipProof) return@queryEach
                val subject = r.blobOrNull("SignerHash") ?: return@queryEach
                // A CreatedAt in the future gives a negative age, which counts as online.
                val age = now - r.longOf("CreatedAt")
                val userId = Id.ofBytes(subject)
                val state = when {
                    // With the defaults, a 60 s old heartbeat is online, 5 min is away and 15 min
                    // is offline. The boundaries are inclusive.
                    age <= onlineMs -> "online"
                    age <= awayMs -> "away"
                    else -> "offline"
                }
                val existing = fresh[userId]
                // Online beats away for each user. Offline is never stored, so such users drop out
                // of the map and read as offline.
                if (existing != "online" && (state == "online" || (existing != "away" && state == "away"))) {
                    fresh[userId] = state
                }
            }
        }
        // The current user is always online.
        fresh[currentUserId] = "online"
        // The size check catches users that disappeared, and the value check catches new or
        // changed users.
        val changed = fresh.size != cache.size || fresh.any { (k, v) -> cache[k] != v }
        if (changed) {
            cache.putAll(fresh)
            cache.keys.retainAll(fresh.keys)
        }
        return changed
    }

    /**
     * awayMs must be at least onlineMs, or the away state is never reached.
     */
    companion object {
        const val ONLINE_MS = 90_000L    // heartbeat age up to this ⇒ Online
        const val AWAY_MS = 600_000L     // heartbeat age up to this ⇒ Away
        /** Emit at most this often in response to activity. */
        private const val EMIT_DEBOUNCE_MS = 20_000L
    }
}

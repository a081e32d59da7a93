/*
 * Tracks online state from recorded activity; a sweep reports whether anyone's effective presence
 * changed, and snapshot maps users to presence strings.
 */
package com.brarator.web.abstractions

/**
 * Presence: who is online, inferred from recorded activity. Missing from the map means offline.
 */
interface IPresenceTracker {
    /**
     * Sweeps the recorded activity. Returns `true` when some user's effective presence changed during
     * the sweep.
     */
    fun sweepAndDetectChanges(): Boolean

    fun recordActivity(userId: String, activity: String)
    fun markOffline(userId: String)
    fun getPresence(userId: String): String
    fun snapshot(): Map<String, String>
}

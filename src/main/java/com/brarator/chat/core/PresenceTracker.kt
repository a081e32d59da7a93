/*
 * Tracks a presence string for each user, with a sweep that reports whether anything changed.
 */
package com.brarator.chat.core

import com.brarator.chat.core.id.Id

interface PresenceTracker {
    fun snapshot(): Map<Id, String>
    fun getPresence(userId: Id): String
    fun recordActivity(userId: Id, activity: String)
    fun markOffline(userId: Id)
    fun sweepAndDetectChanges(): Boolean
}

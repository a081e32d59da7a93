/*
 * Holds presence strings as const vals, which are inlined wherever they are used.
 */
package com.brarator.chat.core.model

/** Allowed presence values. */
object Presence {
    const val ONLINE: String = "online"
    const val AWAY: String = "away"
    const val OFFLINE: String = "offline"
}

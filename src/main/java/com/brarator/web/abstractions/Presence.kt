package com.brarator.web.abstractions

/**
 * Presence values as they appear on the wire.
 */
object Presence {
    /** User is active. */
    const val Online = "online"

    /** User is away. */
    const val Away = "away"

    /** User is offline. */
    const val Offline = "offline"
}

package com.brarator.web.abstractions

/**
 * Per-user settings persistence, stored as a JSON blob per user.
 */
interface IUserSettingsStore {
    /** Reads the user's settings as JSON, or `null` if unset. */
    operator fun get(userId: String): String?

    /** Persists the user's settings (a JSON blob). */
    operator fun set(userId: String, json: String)
}

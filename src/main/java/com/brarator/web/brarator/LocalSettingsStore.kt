/*
 * Stores settings as one global string in LocalUiStore, so every userId reads and overwrites the
 * same value.
 */
package com.brarator.web.brarator

import com.brarator.web.abstractions.IUserSettingsStore

/** Settings as one global blob; userId is ignored. */
class LocalSettingsStore(private val store: LocalUiStore) : IUserSettingsStore {
    override fun get(userId: String): String? = store.read { it.settings }
    override fun set(userId: String, json: String) = store.mutate { it.settings = json }
}

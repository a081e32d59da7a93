package com.brarator.chat.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.brarator.chat.core.UserSettingsStore
import com.brarator.chat.core.id.Id
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Per-user settings documents persisted via Jetpack DataStore (Preferences).
 *
 * [set] updates an in-memory cache synchronously and persists the
 * document asynchronously through DataStore in the background.
 * [get] reads only from the cache. [preload] re-hydrates the cache
 * from DataStore for one user.
 */
class DataStoreUserSettingsStore(
    private val context: Context,
    private val scope: CoroutineScope,
) : UserSettingsStore {
    /**
     * Keyed by the same id string that names the DataStore key, so each cache entry matches one
     * persisted document.
     */
    private val cache = ConcurrentHashMap<String, String>()

    private fun key(userId: Id): Preferences.Key<String> = PreferencesKeys.stringKey("settings_${userId.asString()}")

    /** Re-hydrate the synchronous cache from persisted DataStore values. */
    suspend fun preload(userId: Id) {
        val prefs = context.settingsDataStore.data.first()
        // When nothing is stored for this user, any cached document stays as it is rather than
        // being cleared.
        prefs[key(userId)]?.let { cache.putIfAbsent(userId.asString(), it) }
    }

    /**
     * Returns null until set or preload fills this user's entry, because DataStore is never read
     * here.
     */
    override fun get(userId: Id): String? = cache[userId.asString()]

    override fun set(userId: Id, document: String) {
        // The cache is written before the launch, so a get right after set sees the new document
        // before the disk write runs.
        cache[userId.asString()] = document
        // Persist in the background. The edit writes the cached (latest) document, so launches
        // that run out of order cannot leave an older document on disk.
        scope.launch {
            context.settingsDataStore.edit { prefs -> prefs[key(userId)] = cache[userId.asString()] ?: document }
        }
    }
}

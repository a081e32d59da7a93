package com.brarator.chat.dag

import android.content.Context
import android.content.SharedPreferences
import com.brarator.chat.core.UserSettingsStore
import com.brarator.chat.core.id.Id
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * [UserSettingsStore] backed by SharedPreferences with JSON serialization.
 * Stores per-user settings documents as JSON strings. The [DagChangeNotifier]
 * is advanced on each write so observers are notified.
 */
class LocalUserSettingsStore(
    context: Context,
    private val notifier: DagChangeNotifier
) : UserSettingsStore {

    data class SettingsData(val soundEnabled: Boolean = true)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("dagchat_user_settings", Context.MODE_PRIVATE)

    // In-memory cache for instant reads, backed by SharedPreferences for persistence
    private val docCache = ConcurrentHashMap<String, String>()

    // Single background writer so commits run one at a time, in call order
    private val writeExecutor = Executors.newSingleThreadExecutor()

    // Observable settings flow
    private val _settings = MutableStateFlow(
        SettingsData(soundEnabled = prefs.getBoolean("soundEnabled", true))
    )
    val settings: StateFlow<SettingsData> = _settings.asStateFlow()

    override fun get(userId: Id): String? {
        val key = "user_${userId.asString()}"
        /**
         * The cache is checked first. Only non-null documents are cached, so a missing user is
         * reread from prefs each time.
         */
        docCache[key]?.let { return it }
        val doc = prefs.getString(key, null)
        if (doc != null) docCache[key] = doc
        return doc
    }

    override fun set(userId: Id, document: String) {
        val key = "user_${userId.asString()}"
        // The cache is updated before the background commit, so get() returns the new document at
        // once.
        docCache[key] = document
        // Persist off the calling thread. Cache is already updated so reads reflect the new value.
        writeExecutor.execute {
            prefs.edit().putString(key, document).commit()
        }
        // Observers are notified right after the cache update, possibly before the disk commit
        // finishes.
        notifier.advance()
    }

    /**
     * Check if a channel is muted by looking up the channelNotifications
     * field of the stored user settings documents. Defaults to false.
     */
    fun isMuted(channelId: Id): Boolean {
        // Keys come from prefs; for each key the cached document is preferred because it may be
        // newer than disk.
        val userKeys = prefs.all.keys.filter { it.startsWith("user_") }
        for (key in userKeys) {
            val doc = docCache[key] ?: prefs.getString(key, null) ?: continue
            try {
                val json = JSONObject(doc)
                val notifs = json.optJSONObject("channelNotifications") ?: continue
                // An absent channel entry counts as "mentions". Only "none" mutes, and one muting
                // document is enough.
                if (notifs.optString(channelId.asString(), "mentions") == "none") {
                    return true
                }
            } catch (_: Exception) {}
        }
        return false
    }

    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("soundEnabled", enabled).apply()
        // The flow updates immediately; the preference is persisted later by apply().
        _settings.value = SettingsData(soundEnabled = enabled)
    }

    /**
     * Read the network id hash the user was last looking at, or null if
     * none is stored or it can't be decoded. Stored as a base64-encoded string.
     */
    fun getLastActiveNetwork(): ByteArray? {
        val b64 = prefs.getString("last_active_network", null) ?: return null
        // Undecodable base64 is treated as "no network stored".
        return try { java.util.Base64.getDecoder().decode(b64) } catch (_: Exception) { null }
    }

    /** Persist the active network id hash. */
    fun setLastActiveNetwork(networkIdHash: ByteArray) {
        prefs.edit().putString(
            "last_active_network",
            java.util.Base64.getEncoder().encodeToString(networkIdHash)
        ).apply()
    }
}

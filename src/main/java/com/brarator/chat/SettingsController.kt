package com.brarator.chat

import com.brarator.chat.core.UserSettingsStore
import com.brarator.chat.core.id.Id
import com.brarator.chat.ui.NameMode
import com.brarator.chat.ui.theme.TextScale
import com.brarator.chat.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-scoped settings holder. Holds the current [AppSettings] in a
 * StateFlow and persists every change via [UserSettingsStore] as one monolithic JSON
 * blob scoped to the signed-in user, so settings survive restart and are distinct per
 * user.
 *
 * Theme / text-size / name-display are pushed into the app-wide
 * [appTheme]/[appTextScale]/[appNameMode] flows; the rest
 * (sound, per-channel notifications, recent emojis) is read from [settings].
 */
class SettingsController(
    private val store: UserSettingsStore,
    private val userId: Id,
    private val appTheme: MutableStateFlow<ThemeMode>,
    private val appTextScale: MutableStateFlow<TextScale>,
    private val appNameMode: MutableStateFlow<NameMode>,
) {
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /** Load this user's persisted settings and apply them. No-op (defaults) if none. */
    fun reload() {
        // With no stored blob this pushes the current (default) settings and returns, so the
        // app-wide flows never keep another user's values.
        val raw = store.get(userId) ?: run { push(); return }
        // A parse failure abandons the whole load. _settings is assigned only at the end, so a
        // half-read blob is never applied and the previous settings stay in place.
        runCatching {
            val j = JSONObject(raw)
            // Unknown or missing values fall back to SYSTEM. persist() writes "system", which
            // lands in this else branch.
            val theme = when (j.optString("theme")) {
                "light" -> ThemeMode.LIGHT
                "dark" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
            // persist() writes the lowercased enum name, so "normal" round-trips through the else
            // branch and "xlarge" matches XLARGE.
            val textScale = when (j.optString("textSize")) {
                "small" -> TextScale.SMALL
                "large" -> TextScale.LARGE
                "xlarge" -> TextScale.XLARGE
                else -> TextScale.NORMAL
            }
            // Any value but "username", including the persisted "fullname", reads as FULL.
            val nameMode =
                if (j.optString("displayMode") == "username") NameMode.USERNAME else NameMode.FULL
            // Sound defaults to on when the key is absent.
            val soundEnabled = j.optBoolean("soundEnabled", true)
            val notifPrefs = mutableMapOf<String, String>()
            j.optJSONObject("notifPrefs")?.let { o ->
                for (k in o.keys()) notifPrefs[k] = o.getString(k)
            }
            val recent = mutableListOf<String>()
            j.optJSONArray("recentEmojis")?.let { a ->
                for (i in 0 until a.length()) recent += a.getString(i)
            }
            // Settings are replaced only after every field parsed.
            _settings.value =
                AppSettings(theme, textScale, nameMode, soundEnabled, notifPrefs, recent)
        }
        // Runs even when parsing failed, re-pushing the unchanged settings.
        push()
    }

    fun setTheme(mode: ThemeMode) = update { it.copy(theme = mode) }
    fun setTextScale(scale: TextScale) = update { it.copy(textScale = scale) }
    fun setNameMode(mode: NameMode) = update { it.copy(nameMode = mode) }
    fun setSoundEnabled(enabled: Boolean) = update { it.copy(soundEnabled = enabled) }

    /** Per-channel notification level; "all" is the default and removes the override. */
    fun setNotifPref(channelId: Id, level: String) = update {
        val m = it.notifPrefs.toMutableMap()
        // Only overrides are stored. Setting "all" drops the key, and notifLevel() reports "all"
        // for any absent channel.
        if (level == "all") m.remove(channelId.asString()) else m[channelId.asString()] = level
        it.copy(notifPrefs = m)
    }

    /** Record an emoji the user chose, most-recent-first, capped at 16. */
    fun addRecentEmoji(emoji: String) = update {
        // Moves an existing emoji to the front instead of duplicating it. With [a, b, c], adding b
        // gives [b, a, c]. A 17th distinct emoji drops the oldest.
        val list = (listOf(emoji) + it.recentEmojis.filter { e -> e != emoji }).take(16)
        it.copy(recentEmojis = list)
    }

    fun notifLevel(channelId: Id): String =
        _settings.value.notifPrefs[channelId.asString()] ?: "all"

    fun isMuted(channelId: Id): Boolean = notifLevel(channelId) == "mute"

    /**
     * The order is state, then app-wide flows, then storage. Every change rewrites the whole blob.
     */
    private fun update(transform: (AppSettings) -> AppSettings) {
        _settings.value = transform(_settings.value)
        push()
        persist()
    }

    private fun push() {
        val s = _settings.value
        appTheme.value = s.theme
        appTextScale.value = s.textScale
        appNameMode.value = s.nameMode
    }

    private fun persist() {
        val s = _settings.value
        val j = JSONObject()
        j.put("theme", s.theme.name.lowercase())
        j.put("textSize", s.textScale.name.lowercase())
        j.put("displayMode", if (s.nameMode == NameMode.USERNAME) "username" else "fullname")
        j.put("soundEnabled", s.soundEnabled)
        // The cast selects JSONObject's Map constructor.
        j.put("notifPrefs", JSONObject(s.notifPrefs as Map<*, *>))
        j.put("recentEmojis", org.json.JSONArray(s.recentEmojis))
        store.set(userId, j.toString())
    }
}

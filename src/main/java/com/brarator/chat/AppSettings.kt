package com.brarator.chat

import com.brarator.chat.ui.NameMode
import com.brarator.chat.ui.theme.TextScale
import com.brarator.chat.ui.theme.ThemeMode

/**
 * Single bundled UI-state record of the app settings.
 */
data class AppSettings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val textScale: TextScale = TextScale.NORMAL,
    val nameMode: NameMode = NameMode.FULL,
    val soundEnabled: Boolean = true,
    val notifPrefs: Map<String, String> = emptyMap(),
    val recentEmojis: List<String> = emptyList(),
)

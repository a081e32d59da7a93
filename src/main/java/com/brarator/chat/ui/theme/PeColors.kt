package com.brarator.chat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Pe theme colors for the Light and Dark themes. [accent] is the blue `#166de0`.
 */
data class PeColors(
    val globalHeaderBg: Color,
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarTextAlpha: Color,
    val centerBg: Color,
    val centerText: Color,
    val borderColor: Color,
    val rhsBg: Color,
    val accent: Color,
) {
    /** Dimmed center text for secondary details. */
    val textMute: Color get() = centerText.copy(alpha = 0.64f)
}

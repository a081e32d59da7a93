package com.brarator.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Accent — blue #166de0.
private val Accent = Color(0xFF166DE0)

// Presence colors (online/offline/away/dnd).
val PresenceOnline = Color(0xFF06D6A0)
val PresenceAway = Color(0xFFFFBC42)
val PresenceDnd = Color(0xFFD24B4E)
/**
 * Alpha 0xBF (191/255, about 75%) makes the offline color partly transparent.
 */
val PresenceOffline = Color(0xBFAFB3C0)

/**
 * Borders use the center text color at alpha 0x1F (about 12%); dimmed sidebar text is white at
 * 0xA3 (about 64%).
 */
private val LightPe = PeColors(
    globalHeaderBg = Color(0xFF1E325C),
    sidebarBg = Color(0xFF145DBF),
    sidebarTextAlpha = Color(0xA3FFFFFF),
    sidebarText = Color(0xFFFFFFFF),
    centerBg = Color(0xFFFFFFFF),
    centerText = Color(0xFF3D3C40),
    borderColor = Color(0x1F3D3C40),
    rhsBg = Color(0xFFFFFFFF),
    accent = Accent,
)

private val DarkPe = PeColors(
    globalHeaderBg = Color(0xFF111111),
    sidebarBg = Color(0xFF1E1E1E),
    sidebarTextAlpha = Color(0xA3FFFFFF),
    sidebarText = Color(0xFFFFFFFF),
    centerBg = Color(0xFF202124),
    centerText = Color(0xFFE8EAED),
    borderColor = Color(0x1FFFFFFF),
    rhsBg = Color(0xFF202124),
    accent = Accent,
)

/** The active Pe palette, swapped with the light/dark theme. Read via `LocalPeColors.current`. */
val LocalPeColors = staticCompositionLocalOf { LightPe }

// Material3 scheme — the Pe palette expressed in M3 roles so Material widgets theme
// accordingly.
private val LightScheme = lightColorScheme(
    primary = Accent,
    background = LightPe.centerBg,
    onBackground = LightPe.centerText,
    surface = LightPe.centerBg,
    onSurface = LightPe.centerText,
)
/**
 * Roles not listed keep Material's dark defaults, so only these follow the Pe palette.
 */
private val DarkScheme = darkColorScheme(
    primary = Accent,
    background = DarkPe.centerBg,
    onBackground = DarkPe.centerText,
    surface = DarkPe.centerBg,
    onSurface = DarkPe.centerText,
)

/**
 * App theme wrapper. Resolves [mode] (and `SYSTEM`'s [isSystemInDarkTheme]) to the Light or
 * Dark color scheme, builds the Pe typography at [textScale], and provides both
 * `MaterialTheme` and [LocalPeColors] to everything downstream.
 */
@Composable
fun BraratorTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    textScale: TextScale = TextScale.NORMAL,
    content: @Composable () -> Unit,
) {
    val dark = when (mode) {
        // Read during composition, so a system theme change recomposes and swaps palettes.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colors = if (dark) DarkPe else LightPe
    // Static local: a light/dark switch recomposes the whole subtree, and readers outside this
    // provider get LightPe.
    CompositionLocalProvider(LocalPeColors provides colors) {
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = peTypography(textScale.bodySp),
            content = content,
        )
    }
}

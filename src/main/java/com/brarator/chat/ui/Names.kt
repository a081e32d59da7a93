package com.brarator.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.brarator.chat.core.model.User

/** The name display mode in effect for the current composition subtree. */
val LocalNameMode = staticCompositionLocalOf { NameMode.FULL }

/** A user's headline name under the given display mode ("@username" when there is no full name). */
fun displayName(user: User?, mode: NameMode): String {
    if (user == null) return "Unknown"
    // Trim drops the separator space when one part is empty. Both empty gives "", which falls back
    // to the handle.
    val full = "${user.firstName} ${user.lastName}".trim()
    return when (mode) {
        NameMode.USERNAME -> "@${user.username}"
        NameMode.FULL -> full.ifEmpty { "@${user.username}" }
    }
}

/**
 * The name pair for a user in a given mode: the headline and, when it differs, the
 * secondary @handle line (null when the headline already is the handle).
 */
fun profileNames(user: User, mode: NameMode): Pair<String, String?> {
    val full = "${user.firstName} ${user.lastName}".trim()
    val headline = when (mode) {
        NameMode.USERNAME -> "@${user.username}"
        NameMode.FULL -> full.ifEmpty { "@${user.username}" }
    }
    // No secondary line when the headline is already the handle, so "@name" never shows twice.
    val handle = if (mode == NameMode.USERNAME || full.isEmpty()) null else "@${user.username}"
    return headline to handle
}

/** A user's headline name under the display mode in effect (see [displayName]). */
@Composable
fun nameOf(user: User?): String = displayName(user, LocalNameMode.current)

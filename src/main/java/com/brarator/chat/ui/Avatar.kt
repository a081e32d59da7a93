/*
 * Draws a circular user avatar. If the user has an avatar file id, the image loads asynchronously
 * and is center-cropped into the circle. Otherwise the circle is filled with a color picked from
 * the username and shows up to two uppercase initials. A null user shows "?" on the color chosen
 * for an empty string.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brarator.chat.core.model.User
import com.brarator.chat.media.PeFile
import kotlin.math.abs

/** Profile picture or a colored initials fallback. */
@Composable
fun Avatar(user: User?, size: Int = 36, modifier: Modifier = Modifier) {
    val shape = CircleShape
    val avatarId = user?.avatarFileId
    if (avatarId != null) {
        AsyncImage(
            model = PeFile(avatarId),
            contentDescription = user.username,
            contentScale = ContentScale.Crop,
            modifier = modifier.size(size.dp).clip(shape),
        )
    } else {
        val initials = initialsOf(user)
        Box(
            modifier
                .size(size.dp)
                .clip(shape)
                .background(colorFor(user?.username ?: "")),
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the avatar, so the default size 36 gives 36 / 2.4 = 15 sp.
            Text(initials, color = Color.White, fontSize = (size / 2.4).sp, textAlign = TextAlign.Center)
        }
    }
}

private fun initialsOf(user: User?): String {
    if (user == null) return "?"
    val f = user.firstName.firstOrNull()
    val l = user.lastName.firstOrNull()
    return when {
        // Name initials need both first and last name to be non-empty; otherwise the first two
        // username characters are used, so "bo" becomes "BO".
        f != null && l != null -> "$f$l".uppercase()
        user.username.isNotEmpty() -> user.username.take(2).uppercase()
        else -> "?"
    }
}

private val palette = listOf(
    Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFF00897B),
    Color(0xFFF4511E), Color(0xFF3949AB), Color(0xFF7CB342),
    Color(0xFFD81B60), Color(0xFF6D4C41),
)

/**
 * The hash remainder can be negative, for example -3 when the hash is -11, so abs keeps the index
 * within 0 to 7.
 */
internal fun colorFor(seed: String): Color =
    palette[abs(seed.hashCode() % palette.size)]

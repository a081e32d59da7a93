/*
 * Lays out chat message rows, their attachments and reaction pills, and the day dividers between
 * them, in Jetpack Compose. PostRow looks up the author, presence, reply count and any quoted post
 * from UiState, wires taps to ChatStore, and hands everything to MessageItem. MessageItem either
 * prints a dimmed system line or builds the full row: lead, quote bar, body, attachments,
 * reactions and thread footer. AttachmentView picks a layout by media kind, and its taps go
 * through LocalImageViewer and LocalMediaOpener, which the app must provide. The time and day
 * labels share two top-level SimpleDateFormat instances built with the default locale.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.core.model.Post
import com.brarator.chat.core.model.User
import com.brarator.chat.markdown.EmojiCatalog
import com.brarator.chat.markdown.MessageText
import com.brarator.chat.media.MediaKind
import com.brarator.chat.media.PeFile
import com.brarator.chat.media.mediaKindOf
import com.brarator.chat.ui.theme.LocalPeColors
import com.brarator.chat.ui.theme.PresenceAway as presenceAway
import com.brarator.chat.ui.theme.PresenceOffline as presenceOffline
import com.brarator.chat.ui.theme.PresenceOnline as presenceOnline
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Convert a reaction-emoji token like ":smile:" to the unicode char, or
 * return the token unchanged when there is no mapping. */
private fun renderEmojiToken(token: String): String {
    // trim(':') strips every leading and trailing colon, so ":+1:" looks up "+1" and "::x::" looks
    // up "x" in EmojiCatalog.byName.
    val name = token.trim(':')
    // The customEmoji map given to MessageItem is not consulted here, so a custom reaction such as
    // ":party:" with no catalog entry is shown with its colons.
    EmojiCatalog.byName[name]?.let { return it }
    // No mapping: show the token as is.
    return token
}

/** Presence → dot color. */
@Composable
fun PresenceDot(presence: String?, size: Int = 10, modifier: Modifier = Modifier) {
    // The match is exact and case-sensitive, so null, "Online" or any other unknown string all get
    // the offline color.
    val color = when (presence) {
        "online" -> presenceOnline
        "away" -> presenceAway
        else -> presenceOffline
    }
    // The clip comes before the background, so the fill is drawn as a circle of size dp across.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/** One message row: sender-grouped avatar/name lead, formatted body,
 * attachments, reaction pills, thread footer. Renders system posts inline. */
@Composable
fun MessageItem(
    post: Post,
    author: User?,
    currentUserId: Id,
    currentUser: User?,
    users: Collection<User>,
    channels: Collection<ChannelView>,
    presence: String?,
    customEmoji: Map<String, String>,
    replyCount: Int,
    showThreadSummary: Boolean,
    grouped: Boolean,
    // Inline-reply quote preview (null author = no quote shown)
    quotedAuthor: String? = null,
    quotedText: String? = null,
    // Opens the profile of the tapped avatar or mention.
    onOpenProfile: (Id) -> Unit = {},
    // Tapping a #channel mention in the message navigates to it.
    onChannelClick: (Id) -> Unit = {},
    onLongPress: (Post) -> Unit,
    onClick: (() -> Unit)? = null,
    onToggleReaction: (Id, String) -> Unit,
    onOpenThread: (Id) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any non-null type marks a system post. Its raw message text is shown dimmed, with no
    // markdown, avatar, reactions or click handling, and the early return skips the rest of the
    // row.
    if (post.type != null) {
        Text(
            text = post.message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    // The message @-mentions the current user, or an all/channel/here/everyone
    // broadcast — used to tint the row.
    val mentionsMe = remember(post.message, currentUser) {
        // The result is remembered per message text and current user. With no current user, the
        // row is never tinted.
        val me = currentUser ?: return@remember false
        val mentioned = Regex("(?:^|\\s)@([a-zA-Z0-9._\\-]*[a-zA-Z0-9_\\-])")
            .findAll(post.message)
            .map { it.groupValues[1].lowercase() }
            .toSet()
        // Both sides are lowercased. A broadcast keyword tints the row for every viewer, not just
        // the named users.
        me.username.lowercase() in mentioned || mentioned.any {
            it in listOf("all", "channel", "here", "everyone")
        }
    }
    // Mentioned rows get a themed tint.
    val rowBackground = if (mentionsMe) {
        // The accent color at 10% alpha keeps the row text readable over the tint.
        LocalPeColors.current.accent.copy(alpha = 0.10f)
    } else Color.Transparent
    // A long press anywhere on the row always reports this post. A plain tap does nothing unless
    // onClick is non-null.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(rowBackground)
            .combinedClickable(onLongClick = { onLongPress(post) }, onClick = { onClick?.invoke() })
            .padding(
                start = if (mentionsMe) 4.dp else 4.dp,
                top = if (grouped) 1.dp else 6.dp,  // grouped: tight stack
                end = 4.dp,
                bottom = 2.dp,
            ),
        // Top-align so the avatar sits beside the first line of the body.
        verticalAlignment = Alignment.Top,
    ) {
        // A grouped row is a continuation by the same sender, so it drops the avatar and the
        // name/time header. The caller decides which rows are grouped.
        if (grouped) {
            Spacer(Modifier.width(46.dp)) // avatar gutter of 36dp + 10dp spacing
        } else {
            // The avatar has its own clickable so a tap opens post.userId's profile even when
            // author is null. It repeats the long-press handler so holding the avatar still opens
            // the post menu.
            Box(
                modifier = Modifier.combinedClickable(
                    onLongClick = { onLongPress(post) },
                    onClick = { onOpenProfile(post.userId) },
                ),
            ) {
                Avatar(author, 36)
                // The 10dp presence dot overlaps the bottom-right corner of the 36dp avatar.
                PresenceDot(presence, modifier = Modifier.align(Alignment.BottomEnd))
            }
            Spacer(Modifier.width(10.dp))
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            if (!grouped) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = nameOf(author),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    // formatTime returns an empty string for a non-positive createAt, so the label
                    // can read just " (edited)".
                    Text(
                        text = formatTime(post.createAt) + if (post.isEdited) " (edited)" else "",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (post.isPinned) {
                        Spacer(Modifier.width(8.dp))
                        Text("📌", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Inline-reply quote bar above the message body.
            if (quotedAuthor != null) {
                // The bar appears whenever quotedAuthor is set, even if quotedText is null. In
                // that case only the author name shows.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .width(3.dp)
                            .height(16.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(LocalPeColors.current.accent),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        quotedAuthor,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Newlines are replaced before take(80), so the 80-character cap counts the
                    // flattened text. A 200-character quote keeps its first 80.
                    Text(
                        // Single-line preview so a long quoted message doesn't
                        // inflate the bar.
                        quotedText.orEmpty().replace("\n", " ").take(80),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
            }
            // The body gets the raw message plus the user and channel lists, so mentions can
            // resolve. Mention taps go to onOpenProfile and onChannelClick.
            MessageText(
                message = post.message,
                customEmoji = customEmoji,
                users = users,
                channels = channels,
                onUserClick = onOpenProfile,
                onChannelClick = onChannelClick,
            )
            // Attachments, each rendered by its media kind.
            if (post.attachments.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // Attachments stack vertically in list order, under the body.
                for (att in post.attachments) AttachmentView(att)
            }
            // Reactions row
            if (post.reactions.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    post.reactions.forEach { r ->
                        val mine = currentUserId in r.users
                        // The toggle callback gets the raw r.emoji token, not the rendered label,
                        // so the store sees the same reaction key it sent.
                        ReactionPill(
                            label = r.emoji.let { renderEmojiToken(it) },
                            count = r.users.size,
                            selected = mine,
                            onClick = { onToggleReaction(post.id, r.emoji) },
                        )
                    }
                }
            }
            // Thread footer
            if (showThreadSummary && replyCount > 0) {
                // The footer needs both showThreadSummary and a positive count. It reads "1 reply"
                // for one and "3 replies" for three.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "$replyCount ${if (replyCount == 1) "reply" else "replies"}",
                    modifier = Modifier.combinedClickable(
                        onLongClick = {},
                        onClick = { onOpenThread(post.id) },
                    ),
                    color = LocalPeColors.current.accent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Open an attachment (download/view). Wired by the app. Default is a no-op so
 * previews don't crash.
 */
val LocalMediaOpener = staticCompositionLocalOf<(Attachment) -> Unit> { {} }

/**
 * Open an enlarged image overlay. Wired by the app; passes the attachment's
 * file id. Default no-op keeps previews/standalone usage safe.
 */
val LocalImageViewer = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Render one attachment by kind: images render inline (tap opens the
 * viewer), videos show a thumbnail + play button, audio and other files a tile. */
@Composable
internal fun AttachmentView(att: Attachment) {
    // The layout is chosen only from contentType through mediaKindOf. The four branches cover
    // every MediaKind this code handles.
    when (mediaKindOf(att.contentType)) {
        MediaKind.IMAGE -> {
            // The image viewer receives only the fileId string, while the other branches pass the
            // whole Attachment to the opener.
            val viewer = LocalImageViewer.current
            // ContentScale.Fit with a 240dp width cap keeps the image's aspect ratio. Coil loads
            // it through the PeFile(fileId) model.
            AsyncImage(
                model = PeFile(att.fileId),
                contentDescription = att.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .widthIn(max = 240.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .combinedClickable(onLongClick = {}, onClick = { viewer(att.fileId) }),
            )
        }
        MediaKind.VIDEO -> {
            val open = LocalMediaOpener.current
            // The video box has a fixed height of 140dp and a black background, which shows until
            // the thumbnail loads or if it never does. A tap anywhere in it opens the attachment.
            Box(
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .widthIn(max = 240.dp)
                    .height(140.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black)
                    .combinedClickable(onLongClick = {}, onClick = { open(att) }),
                contentAlignment = Alignment.Center,
            ) {
                // Thumbnail with a play glyph on top.
                AsyncImage(
                    model = PeFile(att.fileId),
                    contentDescription = att.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                )
                // The icon is declared after the thumbnail, so the Box draws it on top, centered
                // by contentAlignment.
                Icon(
                    Icons.Filled.PlayCircle, contentDescription = "Play video",
                    tint = Color.White, modifier = Modifier.size(52.dp),
                )
            }
        }
        MediaKind.AUDIO -> {
            val open = LocalMediaOpener.current
            // A blank audio name falls back to "Audio", and the whole tile is the tap target.
            AttachmentTile(
                icon = Icons.Filled.PlayCircle,
                label = att.name.ifBlank { "Audio" },
                onClick = { open(att) },
            )
        }
        MediaKind.OTHER -> {
            val open = LocalMediaOpener.current
            // Unlike the audio tile, only the download icon is clickable here. A blank file name
            // falls back to the fileId.
            Surface(
                modifier = Modifier.padding(vertical = 2.dp),
                shape = RoundedCornerShape(8.dp),
                color = LocalPeColors.current.borderColor,
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.InsertDriveFile, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = att.name.ifBlank { att.fileId },
                        modifier = Modifier.widthIn(max = 180.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        Icons.Filled.Download,
                        contentDescription = "Open / download",
                        modifier = Modifier
                            .size(20.dp)
                            .combinedClickableNoLong { open(att) },
                    )
                }
            }
        }
    }
}

/**
 * Shared tile for audio: an icon and a label capped at 200dp on a border-colored surface, with the
 * whole surface clickable.
 */
@Composable
private fun AttachmentTile(icon: ImageVector, label: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .padding(vertical = 2.dp)
            .combinedClickableNoLong(onClick),
        shape = RoundedCornerShape(8.dp),
        color = LocalPeColors.current.borderColor,
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                text = label,
                modifier = Modifier.widthIn(max = 200.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A selected pill gets an accent border and a 12% accent fill. An unselected one has a
 * border-color outline on a transparent fill. The text is the label, a space, then the count.
 */
@Composable
private fun ReactionPill(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalPeColors.current
    val border = if (selected) colors.accent else colors.borderColor
    val shape = RoundedCornerShape(12.dp)
    val bg = if (selected) colors.accent.copy(alpha = 0.12f) else Color.Transparent
    Surface(
        modifier = Modifier.combinedClickableNoLong(onClick),
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, border),
    ) {
        Text(
            text = "$label $count",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Click handling with a no-op long click. */
private fun Modifier.combinedClickableNoLong(onClick: () -> Unit): Modifier =
    combinedClickable(onLongClick = {}, onClick = onClick)

// Convenience wrapper for callers that hold a Post + the UI state.
@Composable
fun PostRow(
    ui: UiState,
    store: ChatStore,
    post: Post,
    customEmoji: Map<String, String>,
    showThreadSummary: Boolean,
    grouped: Boolean = false,
    onOpenProfile: (Id) -> Unit = {},
    onClick: (() -> Unit)? = null,
    onLongPress: (Post) -> Unit,
) {
    // Resolve an inline-reply target to the quoted post's author + text.
    val quoted = post.inlineReplyTo?.let { ui.postsById[it] }
    // quoted is null when the post has no inlineReplyTo or the target is not in postsById, and
    // then no quote bar is drawn. Member and unjoined channels are joined so a mention of either
    // kind resolves. Reaction, thread and channel taps go straight to ChatStore.
    MessageItem(
        post = post,
        author = ui.user(post.userId),
        currentUserId = ui.currentUserId,
        currentUser = ui.currentUser,
        users = ui.users.values,
        channels = ui.memberChannels + ui.unjoinedChannels,
        presence = ui.presence[post.userId],
        quotedAuthor = quoted?.let { nameOf(ui.user(it.userId)) },
        quotedText = quoted?.message,
        customEmoji = customEmoji,
        replyCount = ui.replyCount(post.id),
        showThreadSummary = showThreadSummary,
        grouped = grouped,
        onOpenProfile = onOpenProfile,
        // Tapping a #channel mention in the message switches to that channel.
        onChannelClick = { store.setChannel(it) },
        onLongPress = onLongPress,
        onClick = onClick,
        onToggleReaction = { id, e -> store.toggleReaction(id, e) },
        onOpenThread = { store.openThread(it) },
    )
}

/**
 * Locale.getDefault() is read once, when this file's top-level properties are initialized. A later
 * locale change does not affect these formatters. The "h:mm a" pattern gives a 12-hour clock such
 * as "1:05 PM".
 */
private val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())

/**
 * This pattern spells out the full weekday and month names, then the day number and four-digit
 * year.
 */
private val dayFormat = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault())

/**
 * Zero or negative times give an empty string rather than a 1970 time.
 */
fun formatTime(epochMs: Long): String = if (epochMs <= 0) "" else timeFormat.format(Date(epochMs))

/**
 * The two times are compared by year and day of year in the default time zone. So 23:59 and 00:01
 * the next morning are different days, while times 20 hours apart can share one.
 */
fun sameDay(a: Long, b: Long): Boolean {
    val c1 = Calendar.getInstance().apply { timeInMillis = a }
    val c2 = Calendar.getInstance().apply { timeInMillis = b }
    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
        c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
}

private fun dayLabel(epochMs: Long): String {
    val today = System.currentTimeMillis()
    return when {
        sameDay(epochMs, today) -> "Today"
        // "Yesterday" is the calendar day that holds the moment exactly 86,400,000 ms (24 h)
        // before now. Anything else, including future days, gets the full date.
        sameDay(epochMs, today - 86_400_000) -> "Yesterday"
        else -> dayFormat.format(Date(epochMs))
    }
}

/** "Today" / "Yesterday" / full-date divider between message groups. */
@Composable
fun DaySeparator(epochMs: Long) {
    // Both dividers take weight 1f, which splits the leftover width evenly and centers the label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LocalPeColors.current.borderColor,
        )
        Text(
            text = dayLabel(epochMs),
            modifier = Modifier.padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LocalPeColors.current.borderColor,
        )
    }
}

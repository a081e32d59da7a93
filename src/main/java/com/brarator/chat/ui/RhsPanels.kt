/*
 * Builds the right-hand sidebar panels for a thread, saved posts, mentions, notifications, search,
 * pinned posts, channel files and followed threads, each drawn as a full-screen surface over
 * RhsScaffold. The panels keep no state of their own: they read their lists from the UiState they
 * are given and send taps to ChatStore (follow, mark read, switch channel, search, open thread).
 * Closing goes through onClose, which RhsScaffold wires to both the top-bar arrow and system back.
 * Rows that jump to a channel call setChannel first and then onClose, so the panel dismisses onto
 * the new channel. Lists are keyed by id so Compose keeps item state attached across updates, and
 * empty lists show EmptyState text instead.
 */
package com.brarator.chat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.ui.composer.RichComposer
import com.brarator.chat.ui.theme.LocalPeColors

/** Shared scaffold for the right-hand-sidebar panels: top bar with a close button,
 *  back handling that closes the panel, optional top-bar actions and bottom bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RhsScaffold(
    title: String, onClose: () -> Unit,
    actions: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (Modifier) -> Unit,
) {
    // While the panel is in composition, this handler takes the system back press, so back closes
    // the panel instead of reaching whatever sits behind it.
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The inner padding from the bars is folded into the modifier passed to content, so
        // callers must apply that modifier or their list will draw under the top and bottom bars.
        Scaffold(topBar = {
            TopAppBar(title = { Text(title) },
                navigationIcon = { IconButton(onClick = onClose) { BackIcon() } },
                actions = { actions() })
        }, bottomBar = bottomBar) { pad -> content(Modifier.fillMaxSize().padding(pad)) }
    }
}

/** Top-bar back arrow. */
@Composable
private fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")

// ---- Thread ----
@Composable
fun ThreadPanel(
    ui: UiState, store: ChatStore, rootId: Id,
    customEmoji: Map<String, String>, recentEmojis: List<String>, onEmojiUsed: (String) -> Unit,
    onLongPress: (Post) -> Unit,
    onClose: () -> Unit,
) {
    val posts = ui.thread(rootId)
    val following = rootId in ui.followedThreads
    // The channel comes from the root post in postsById; if the root is not loaded, this is null
    // and no composer is shown.
    val channelId = ui.postsById[rootId]?.channelId
    RhsScaffold(
        title = "Thread", onClose = onClose,
        actions = {
            IconButton(onClick = { store.toggleThreadFollow(rootId) }) {
                Icon(if (following) Icons.Filled.NotificationsActive else Icons.Filled.Notifications,
                    contentDescription = if (following) "Following" else "Follow")
            }
        },
        // The reply box for the open thread. Replies use this thread's root as rootId so they nest under it.
        bottomBar = { channelId?.let { RichComposer(store, ui, it, recentEmojis, onEmojiUsed, rootId = rootId) } },
    ) { mod ->
        LazyColumn(mod, contentPadding = PaddingValues(12.dp)) {
            // Keying by post id keeps each row's state and scroll position tied to its post when
            // replies are added or reloaded.
            items(posts.size, key = { posts[it].id.asString() }) { i ->
                val p = posts[i]; val prev = posts.getOrNull(i - 1)
                // A post is grouped under the one before it when both share an author and its type
                // is null; for A(u1), B(u1), C(u2), only B is grouped. The first post has no
                // predecessor and is never grouped, and a post with a non-null type never is
                // either.
                val continuation = prev != null && prev.userId == p.userId && p.type == null
                PostRow(ui, store, p, customEmoji, showThreadSummary = false, grouped = continuation, onLongPress = onLongPress)
            }
        }
    }
}

// ---- Saved ----
@Composable
fun SavedPanel(
    ui: UiState, store: ChatStore,
    customEmoji: Map<String, String>,
    onLongPress: (Post) -> Unit,
    onClose: () -> Unit,
) {
    RhsScaffold(title = "Saved", onClose = onClose) { mod ->
        val saved = ui.savedPostList
        // The empty check runs on the same list the LazyColumn uses, so one read of savedPostList
        // drives both branches.
        if (saved.isEmpty()) EmptyState(mod, "Nothing saved yet")
        else LazyColumn(mod, contentPadding = PaddingValues(12.dp)) {
            items(saved.size, key = { saved[it].id.asString() }) { i ->
                val p = saved[i]
                Column(Modifier.padding(bottom = 6.dp)) {
                    // Switches to the post's channel before closing, so the panel dismisses onto
                    // that channel.
                    TextButton(onClick = { store.setChannel(p.channelId); onClose() }) {
                        // Shows an empty label when the channel is not present in UiState.
                        Text(ui.channel(p.channelId)?.displayName ?: "") }
                    // Saved posts are drawn ungrouped, since neighbours may come from different
                    // channels.
                    PostRow(ui, store, p, customEmoji, showThreadSummary = false, grouped = false, onLongPress = onLongPress)
                }
            }
        }
    }
}

// ---- Mentions / Notifications ----
@Composable
fun MentionsPanel(ui: UiState, store: ChatStore, onClose: () -> Unit) {
    // The action appears only when there is at least one mention. It calls the same
    // markAllNotificationsRead as NotificationsPanel.
    RhsScaffold(title = "Mentions", onClose = onClose,
        actions = { if (ui.mentionNotifications.isNotEmpty())
            TextButton(onClick = { store.markAllNotificationsRead() }) { Text("Mark all read") } }) { mod ->
        val notifs = ui.mentionNotifications
        if (notifs.isEmpty()) EmptyState(mod, "No mentions") else LazyColumn(mod) {
            items(notifs.size, key = { notifs[it].id.asString() }) { i ->
                NotificationItem(notifs[i], ui, store, onClose)
            }
        }
    }
}

@Composable
fun NotificationsPanel(ui: UiState, store: ChatStore, onClose: () -> Unit) {
    // Lists ui.unreadNotifications through the same NotificationItem rows as MentionsPanel.
    RhsScaffold(title = "Notifications", onClose = onClose,
        actions = { if (ui.unreadNotifications.isNotEmpty())
            TextButton(onClick = { store.markAllNotificationsRead() }) { Text("Mark all read") } }) { mod ->
        val notifs = ui.unreadNotifications
        if (notifs.isEmpty()) EmptyState(mod, "No notifications") else LazyColumn(mod) {
            items(notifs.size, key = { notifs[it].id.asString() }) { i ->
                NotificationItem(notifs[i], ui, store, onClose)
            }
        }
    }
}

/**
 * A tap marks the notification read, switches to its channel and closes the panel, in that order.
 */
@Composable
private fun NotificationItem(n: Notification, ui: UiState, store: ChatStore, onClose: () -> Unit) {
    val actor = ui.user(n.actorId)
    val channelName = ui.channel(n.channelId)?.displayName
    Row(
        Modifier.fillMaxWidth()
            .background(if (n.isRead) Color.Transparent else LocalPeColors.current.accent.copy(alpha = 0.08f))
            .clickable { store.markNotificationRead(n.id); store.setChannel(n.channelId); onClose() }
            .padding(16.dp), verticalAlignment = Alignment.Top,
    ) {
        // Unread rows show an 8dp dot plus a 10dp gap, and read rows a single 18dp gap, so the
        // text starts at the same offset either way (8 + 10 = 18).
        if (!n.isRead) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(LocalPeColors.current.accent))
            Spacer(Modifier.width(10.dp))
        } else Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            // Joins the actor's display name with a verb chosen from the kind and the channel
            // name.
            Text("${nameOf(actor)} ${notifVerb(n.kind, channelName)}", style = MaterialTheme.typography.labelLarge)
            // The preview line is skipped when blank and capped at two lines otherwise.
            if (n.preview.isNotBlank()) Text(n.preview, maxLines = 2, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f))
            Text(formatTime(n.createAt), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
        }
    }
}

/**
 * Picks a verb phrase by kind and falls back to wording without a channel when the name is null.
 * For example, "reply" with "general" gives "replied in general", and with null it gives "replied
 * to your thread". Unknown kinds read as "posted in".
 */
private fun notifVerb(kind: String, channelName: String?): String = when (kind) {
    "dm" -> "messaged you"
    "reply" -> channelName?.let { "replied in $it" } ?: "replied to your thread"
    "mention" -> channelName?.let { "mentioned you in $it" } ?: "mentioned you"
    else -> channelName?.let { "posted in $it" } ?: "sent a notification"
}

// ---- Search: query goes to store.search; each result shows its channel (tap to jump) and the post ----
@Composable
fun SearchPanel(
    ui: UiState, store: ChatStore, customEmoji: Map<String, String>,
    onLongPress: (Post) -> Unit, onClose: () -> Unit,
) {
    RhsScaffold(title = "Search", onClose = onClose) { mod ->
        Column(mod) {
            // The field shows ui.searchQuery and not local state, so each keystroke goes to
            // store.search and the typed text comes back through UiState.
            OutlinedTextField(value = ui.searchQuery, onValueChange = { store.search(it) },
                modifier = Modifier.fillMaxWidth().padding(12.dp), placeholder = { Text("Search") },
                singleLine = true)
            // No empty state here: with no results, only the search field is shown.
            LazyColumn(Modifier.fillMaxWidth()) {
                val results = ui.searchResults
                items(results.size, key = { results[it].id.asString() }) { i ->
                    val p = results[i]
                    Column(Modifier.padding(bottom = 6.dp)) {
                        // Same jump as in SavedPanel: switch channel, then close.
                        TextButton(onClick = { store.setChannel(p.channelId); onClose() }) {
                            Text(ui.channel(p.channelId)?.displayName ?: "") }
                        PostRow(ui, store, p, customEmoji, showThreadSummary = false, grouped = false, onLongPress = onLongPress)
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyState(modifier: Modifier, text: String) {
    // Applies the caller's scaffold-padded modifier first, then 24dp more.
    Column(modifier.padding(24.dp)) { Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
}

// ---- Pinned ----
@Composable
fun PinnedPanel(
    ui: UiState, store: ChatStore,
    customEmoji: Map<String, String>,
    onLongPress: (Post) -> Unit,
    onClose: () -> Unit,
) {
    RhsScaffold(title = "Pinned", onClose = onClose) { mod ->
        val pinned = ui.currentChannelId?.let(ui::pinnedPosts).orEmpty()
        if (pinned.isEmpty()) EmptyState(mod, "No pinned messages in this channel")
        else LazyColumn(mod) {
            items(pinned.size, key = { pinned[it].id.asString() }) { i ->
                val p = pinned[i]; val prev = pinned.getOrNull(i - 1)
                // Uses the same grouping rule as ThreadPanel.
                val continuation = prev != null && prev.userId == p.userId && p.type == null
                PostRow(ui, store, p, customEmoji, showThreadSummary = false, grouped = continuation, onLongPress = onLongPress)
            }
        }
    }
}

// ---- Files ----
@Composable
fun FilesPanel(
    ui: UiState, store: ChatStore,
    onOpenImage: (String) -> Unit,
    onClose: () -> Unit,
) {
    RhsScaffold(title = "Files", onClose = onClose) { mod ->
        val files = ui.currentChannelId?.let(ui::channelAttachments).orEmpty()
        if (files.isEmpty()) EmptyState(mod, "No files shared in this channel")
        else LazyColumn(mod) {
            // Keys use the attachment's fileId, not the post id, so several attachments of one
            // post get distinct keys.
            items(files.size, key = { files[it].second.fileId }) { i ->
                val (post, att) = files[i]
                AttachmentView(att)
                // The owning post's text is shown under each attachment, dimmed and capped at two
                // lines.
                Text(post.message, Modifier.padding(start = 4.dp, bottom = 10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), maxLines = 2)
            }
        }
    }
}

// ---- Threads / followed threads ----
@Composable
fun ThreadsPanel(
    ui: UiState, store: ChatStore,
    onClose: () -> Unit,
) {
    RhsScaffold(title = "Threads", onClose = onClose) { mod ->
        val roots = ui.followedThreadRoots
        if (roots.isEmpty()) EmptyState(mod, "You're not following any threads yet")
        else LazyColumn(mod) {
            items(roots.size, key = { roots[it].id.asString() }) { i ->
                val r = roots[i]
                val rootChannel = ui.channel(r.channelId)
                // Tapping a root calls store.openThread; this panel does not call onClose here.
                Column(Modifier.clickable { store.openThread(r.id) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // The label reads "<channel> - thread", or just "Thread" when the channel is
                    // not in UiState.
                    Text(rootChannel?.displayName?.let { "$it - thread" } ?: "Thread",
                        style = MaterialTheme.typography.labelMedium)
                    Text(r.message, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                }
                // Dividers go between rows only; with three roots, they follow rows 0 and 1.
                if (i != roots.lastIndex) HorizontalDivider()
            }
        }
    }
}

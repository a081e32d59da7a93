package com.brarator.chat

import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.dto.SidebarCategoryView
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.core.model.CustomEmoji
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.core.model.User

/**
 * The entire UI state, in one immutable value.
 */
data class UiState(
    val currentUserId: Id,
    val users: Map<Id, User> = emptyMap(),
    /** Channels the user is in. */
    val memberChannels: List<ChannelView> = emptyList(),
    /** Channels the user has not joined. */
    val unjoinedChannels: List<ChannelView> = emptyList(),
    val categories: List<SidebarCategoryView> = emptyList(),
    /** De-duplicated, unordered storage; views order on read. */
    val postsById: Map<Id, Post> = emptyMap(),

    // ── Notifications & extras ────────────────────────────────────────────────
    val notifications: List<Notification> = emptyList(),
    val presence: Map<Id, String> = emptyMap(), // userId -> presence status
    val followedThreads: Set<Id> = emptySet(),   // thread root IDs the user follows
    val savedPosts: Set<Id> = emptySet(),         // posts the user saved
    val customEmojis: List<CustomEmoji> = emptyList(),
    /** channelId -> userIds currently typing in that channel. */
    val typing: Map<Id, List<Id>> = emptyMap(),

    // ── Navigation ────────────────────────────────────────────────────────────
    val currentChannelId: Id? = null,
    val rhs: Rhs = Rhs.None,
    val searchQuery: String = "",
    val searchResults: List<Post> = emptyList(),

    /** Post the user is replying to. */
    val replyTarget: Id? = null,

    /** Progress of joining a channel. */
    val joinState: JoinState = JoinState.Idle,
) {
    /**
     * Null until the current user's own entry is present in users.
     */
    val currentUser: User? get() = users[currentUserId]

    /** Top-level posts in a channel, chronological (oldest first). */
    fun timeline(channelId: Id): List<Post> =
        postsById.values
            .filter { it.channelId == channelId && it.rootId == null }
            .sortedWith(compareBy({ it.createAt }, { it.createLocalSeq }))

    /** Root + replies for a thread, chronological. */
    fun thread(rootId: Id): List<Post> {
        // The root is looked up by id rather than found by the rootId filter below, so it is added
        // separately.
        val root = postsById[rootId]
        // Equal createAt values are ordered by createLocalSeq, so replies with the same timestamp
        // keep a stable order.
        val replies = postsById.values
            .filter { it.rootId == rootId }
            .sortedWith(compareBy({ it.createAt }, { it.createLocalSeq }))
        // The root always comes first, whatever its createAt. If the root is not in postsById, the
        // replies are returned alone, so a thread can still show without its root.
        return if (root != null) listOf(root) + replies else replies
    }

    /** Number of replies to a thread root. */
    fun replyCount(rootId: Id): Int = postsById.values.count { it.rootId == rootId }

    /** Looks a channel up in the member list, then in the unjoined list. */
    fun channel(channelId: Id): ChannelView? =
        memberChannels.firstOrNull { it.id == channelId }
            ?: unjoinedChannels.firstOrNull { it.id == channelId }

    /**
     * Null for any id not yet in users. Callers must handle a missing user.
     */
    fun user(id: Id): User? = users[id]

    // ── Derived helpers ──────────────────────────────────────────────────────

    val savedPostList: List<Post> get() =
        savedPosts.mapNotNull { postsById[it] }.sortedByDescending { it.createAt }

    /**
     * Only unread notifications whose kind is exactly "mention" are kept. Read mentions are
     * dropped.
     */
    val mentionNotifications: List<Notification> get() =
        notifications.filter { it.kind == "mention" && !it.isRead }

    val unreadNotifications: List<Notification> get() =
        notifications.filter { !it.isRead }

    /**
     * Always equals unreadNotifications.size, but counts without building the filtered list.
     */
    val unreadNotificationCount: Int get() =
        notifications.count { !it.isRead }

    /** Followed thread roots that have replies, most recent activity first. */
    val followedThreadRoots: List<Post> get() =
        followedThreads.mapNotNull { postsById[it] }
            .filter { root -> postsById.values.any { it.rootId == root.id } }
            .sortedByDescending { root ->
                postsById.values.filter { it.rootId == root.id }.maxOfOrNull { it.createAt } ?: root.createAt
            }

    /** Pinned posts in a channel that have no post type, newest first. */
    fun pinnedPosts(channelId: Id): List<Post> =
        postsById.values
            .filter { it.channelId == channelId && it.isPinned && it.type == null }
            .sortedByDescending { it.createAt }

    /** All file attachments in a channel, newest first. */
    fun channelAttachments(channelId: Id): List<Pair<Post, Attachment>> =
        postsById.values
            .filter { it.channelId == channelId }
            .sortedByDescending { it.createAt }
            .flatMap { post -> post.attachments.map { Pair(post, it) } }
}

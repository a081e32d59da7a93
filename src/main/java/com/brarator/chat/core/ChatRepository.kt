package com.brarator.chat.core

import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Channel
import com.brarator.chat.core.model.CustomEmoji
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.core.model.SidebarCategory
import com.brarator.chat.core.model.Tombstone
import com.brarator.chat.core.model.User
import com.brarator.chat.core.model.UserChannelState

/**
 * Storage contract for users, channels, posts and per-user data. Most per-user queries are scoped
 * by an explicit userId.
 */
interface ChatRepository {
    // User

    fun upsertUser(user: User): User

    /**
     * Returns null when no user has this id.
     */
    fun getUser(userId: Id): User?

    fun getUsers(): List<User>

    // Channel

    fun upsertChannel(channel: Channel): Channel

    fun getChannel(channelId: Id): Channel?

    fun getChannels(): List<Channel>

    fun deleteChannel(channelId: Id)

    // UserChannelState

    fun upsertUserChannelState(state: UserChannelState): UserChannelState

    /**
     * State is keyed by the user and channel pair. It returns null when none has been stored for
     * that pair.
     */
    fun getUserChannelState(
        userId: Id,
        channelId: Id,
    ): UserChannelState

    fun getUserChannelStates(userId: Id): List<UserChannelState>

    // Post

    fun upsertPost(post: Post): Post

    fun getPost(postId: Id): Post?

    fun getPosts(): List<Post>

    /** Posts in [channelId]. */
    fun getChannelPosts(channelId: Id): List<Post>

    /** Thread replies for [rootId]. */
    fun getThreadReplies(rootId: Id): List<Post>

    // Tombstones (deletion)

    fun getTombstonesSince(cursor: Long): List<Tombstone>

    // CustomEmoji

    /** Register a custom emoji [name] backed by the file [fileId]. */
    fun addCustomEmoji(
        name: String,
        fileId: String,
    )

    fun getCustomEmojis(): List<CustomEmoji>

    // Notification

    fun addNotification(notification: Notification): Notification

    fun getNotifications(userId: Id): List<Notification>

    /** Mark one notification read (by id). */
    fun markNotificationRead(
        userId: Id,
        notificationId: Id,
    )

    /** Mark every notification read for [userId]. */
    fun markAllNotificationsRead(userId: Id)

    // Saved posts

    /** Toggle a personal saved-post bookmark. Returns the new saved state. */
    fun toggleSavedPost(
        userId: Id,
        postId: Id,
    ): Boolean

    /** Ids of [userId]'s saved posts. */
    fun getSavedPosts(userId: Id): Set<Id>

    // Followed threads

    /** Follow/unfollow a thread for [userId]. Returns the new followed state. */
    fun setThreadFollow(
        userId: Id,
        rootId: Id,
        followed: Boolean,
    ): Boolean

    /**
     * Unlike setThreadFollow, this only reads the follow state.
     */
    fun isThreadFollowed(
        userId: Id,
        rootId: Id,
    ): Boolean

    /** Ids of [userId]'s followed threads. */
    fun getFollowedThreads(userId: Id): Set<Id>

    // Sidebar categories

    /** Upsert a personal sidebar category (create or modify). */
    fun upsertSidebarCategory(category: SidebarCategory): SidebarCategory

    fun getSidebarCategory(categoryId: Id): SidebarCategory?

    /** Delete a sidebar category. */
    fun deleteSidebarCategory(categoryId: Id)

    /** A user's sidebar categories. */
    fun getSidebarCategories(userId: Id): List<SidebarCategory>

    // Mutation

    fun deletePost(postId: Id)

    // Change feed

    fun getPostsChangedSince(cursor: Long): List<Post>

    /**
     * Like the other changed-since feeds, this takes a Long cursor. Deletions are reported
     * separately through getTombstonesSince.
     */
    fun getUsersChangedSince(cursor: Long): List<User>

    fun getChannelsChangedSince(cursor: Long): List<Channel>

    /**
     * The notification feed is the only one scoped to a single user.
     */
    fun getNotificationsChangedSince(
        userId: Id,
        cursor: Long,
    ): List<Notification>
}

/*
 * Defines the chat store behind the controllers: users, channels, posts, per-user channel state,
 * notifications, thread follows, saved posts and custom emoji. Lookups by id return null when
 * nothing matches, and upserts hand back the record as stored, so callers should use the returned
 * value. The ChangedSince readers and getTombstonesSince all take the same kind of cursor, so a
 * client can fetch changed records and removals in the same incremental pass.
 */
package com.brarator.web.abstractions

import com.brarator.web.models.Channel
import com.brarator.web.models.CustomEmoji
import com.brarator.web.models.Notification
import com.brarator.web.models.Post
import com.brarator.web.models.Tombstone
import com.brarator.web.models.User
import com.brarator.web.models.UserChannelState

/**
 * The chat data store the controllers read and write through.
 *
 * The `*ChangedSince` readers take a monotonically increasing sequence **cursor** and return only records
 * changed after it, so a client refreshes incrementally instead of reloading every entity.
 */
interface IChatRepository {

    // ---- Users ----

    fun getUsers(): Collection<User>
    fun getUser(userId: String): User?
    fun upsertUser(user: User): User
    /**
     * Pass the last cursor the client saw; records changed at or before it are excluded.
     */
    fun getUsersChangedSince(cursor: Long): Collection<User>

    // ---- Channels ----

    fun getChannels(): Collection<Channel>
    fun getChannel(channelId: String): Channel?
    fun upsertChannel(channel: Channel): Channel
    fun deleteChannel(channelId: String)
    fun getChannelsChangedSince(cursor: Long): Collection<Channel>

    // ---- Posts ----

    fun getPosts(): Collection<Post>
    fun getPost(postId: String): Post?
    fun getChannelPosts(channelId: String): Collection<Post>
    /**
     * Replies are looked up by the thread root id rather than by channel.
     */
    fun getThreadReplies(rootId: String): Collection<Post>
    fun upsertPost(post: Post): Post
    fun deletePost(postId: String)
    fun getPostsChangedSince(cursor: Long): Collection<Post>
    fun getTombstonesSince(cursor: Long): Collection<Tombstone>

    // ---- Per-user / per-channel state ----

    fun getUserChannelState(userId: String, channelId: String): UserChannelState
    fun getUserChannelStates(userId: String): Collection<UserChannelState>
    /**
     * Keyed by user and channel together, and getUserChannelState returns a single record
     * for each pair, with defaults when none is stored.
     */
    fun upsertUserChannelState(state: UserChannelState): UserChannelState

    // ---- Notifications + the thread-follow / saved sets ----

    /** The per-user list of records changed after [cursor]. */
    fun getNotificationsChangedSince(userId: String, cursor: Long): Collection<Notification>
    fun getNotifications(userId: String): Collection<Notification>
    fun addNotification(notification: Notification): Notification
    fun markNotificationRead(userId: String, notificationId: String)
    fun markAllNotificationsRead(userId: String)

    /**
     * Reads the same per-user follow set that setThreadFollow writes and getFollowedThreads
     * returns.
     */
    fun isThreadFollowed(userId: String, rootId: String): Boolean
    /** The per-user follow set. */
    fun getFollowedThreads(userId: String): Set<String>
    /** Sets or clears a thread follow. */
    fun setThreadFollow(userId: String, rootId: String, followed: Boolean): Boolean

    fun getSavedPosts(userId: String): Set<String>
    /** Toggles the saved state of [postId]. */
    fun toggleSavedPost(userId: String, postId: String): Boolean

    // ---- Custom emoji ----

    fun getCustomEmojis(): List<CustomEmoji>
    fun addCustomEmoji(name: String, fileId: String)
}

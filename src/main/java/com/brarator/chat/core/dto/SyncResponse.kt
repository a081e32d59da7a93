/*
 * Carries the data of one sync reply: posts, channels, sidebar categories, users, notifications,
 * tombstones, saved and followed ids, presence strings, custom emojis and typing lists.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.CustomEmoji
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.core.model.Tombstone
import com.brarator.chat.core.model.User

/**
 * Only cursor is required, and every other field defaults to an empty list or map, so a reply can
 * be built from the cursor alone.
 */
data class SyncResponse(
    val cursor: Long,

    val posts: List<Post> = emptyList(),
    val channels: List<ChannelView> = emptyList(),
    val categories: List<SidebarCategoryView> = emptyList(),
    val users: List<User> = emptyList(),
    val notifications: List<Notification> = emptyList(),
    val deletions: List<Tombstone> = emptyList(),
    val savedPosts: List<Id> = emptyList(),
    val followedThreads: List<Id> = emptyList(),
    val presence: Map<Id, String> = emptyMap(),
    val customEmojis: List<CustomEmoji> = emptyList(),
    val typing: Map<Id, List<Id>> = emptyMap(),
)

/*
 * Bundles everything a sync returns with a cursor and writes it as one JSON object. That covers
 * posts, channels, users, notifications, deletions, saved and followed ids, presence, custom
 * emojis, networks and typing. Every collection defaults to empty, so a caller sets only the parts
 * it has.
 */
package com.brarator.web.dtos

import com.brarator.web.WebJson
import com.brarator.web.models.CustomEmoji
import com.brarator.web.models.Notification
import com.brarator.web.models.Post
import com.brarator.web.models.Tombstone
import com.brarator.web.models.User
import com.brarator.web.brarator.NetworkInfo

/**
 * presence maps each key to one string, while typing maps each key to a list of strings.
 */
class SyncResponse(
    val cursor: Long,
    val posts: List<Post> = listOf(),
    val channels: List<ChannelView> = listOf(),
    val users: List<User> = listOf(),
    val notifications: List<Notification> = listOf(),
    val deletions: List<Tombstone> = listOf(),
    val savedPosts: List<String> = listOf(),
    val followedThreads: List<String> = listOf(),
    val presence: Map<String, String> = emptyMap(),
    val customEmojis: List<CustomEmoji> = listOf(),
    val networks: List<NetworkInfo> = listOf(),
    val typing: Map<String, List<String>> = emptyMap()
) : WebJson.Writable {
    /**
     * Every property goes to prop on every call, in this fixed order, under snake_case keys such
     * as saved_posts, followed_threads and custom_emojis. Empty defaults are written the same way
     * as filled ones.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("cursor", cursor)
            .prop("posts", posts)
            .prop("channels", channels)
            .prop("users", users)
            .prop("notifications", notifications)
            .prop("deletions", deletions)
            .prop("saved_posts", savedPosts)
            .prop("followed_threads", followedThreads)
            .prop("presence", presence)
            .prop("custom_emojis", customEmojis)
            .prop("networks", networks)
            .prop("typing", typing)
            .endObject()
    }
}

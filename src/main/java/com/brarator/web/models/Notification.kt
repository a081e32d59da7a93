/*
 * Holds one notification for a user about a post in a channel. Its writeJson method writes the
 * record as a single JSON object through WebJson.Out's chained builder calls.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

/**
 * Notification record. Wire shape uses snake_case keys.
 */
data class Notification(
    val id: String,
    val userId: String,
    val kind: String,            // NotificationKind.*
    val channelId: String,
    val postId: String,
    val actorId: String,
    val preview: String = "",
    val createAt: Long = 0L,
    val isRead: Boolean = false,
    val updateSeq: Long = 0L,
) : WebJson.Writable {
    /**
     * Writes all ten fields in declaration order, including defaults such as an empty preview or a
     * zero create_at. The kind string is written as it is, without being checked.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("id", id).prop("user_id", userId).prop("kind", kind)
            .prop("channel_id", channelId).prop("post_id", postId)
            .prop("actor_id", actorId).prop("preview", preview)
            .prop("create_at", createAt).prop("is_read", isRead)
            .prop("update_seq", updateSeq)
            .endObject()
    }
}

/*
 * Carries one channel message with its thread links, mentions, reactions and attachments. The
 * builder in writeJson serializes it as one JSON object. Its create and update sequence numbers
 * sit beside the timestamps, and Notification and Tombstone also write an update_seq key.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

/**
 * Post record. Wire shape uses snake_case keys.
 */
data class Post(
    val id: String,
    val channelId: String,
    val userId: String,
    val message: String = "",
    val rootId: String? = null,
    val inlineReplyTo: String? = null,
    val mentionIds: List<String> = emptyList(),
    val type: String? = null,
    val createAt: Long = 0L,
    val updateAt: Long = 0L,
    val isPinned: Boolean = false,
    val isEdited: Boolean = false,
    val reactions: List<Reaction> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val createSeq: Long = 0L,
    val updateSeq: Long = 0L,
) : WebJson.Writable {
    /**
     * Writes sixteen keys in declaration order. The nullable rootId, inlineReplyTo and type are
     * passed to prop as they are. The reaction and attachment lists go to prop whole, so their
     * nested shape depends on prop and on each element type.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("id", id)
            .prop("channel_id", channelId)
            .prop("user_id", userId)
            .prop("message", message)
            .prop("root_id", rootId)
            .prop("inline_reply_to", inlineReplyTo)
            .prop("mention_ids", mentionIds)
            .prop("type", type)
            .prop("create_at", createAt)
            .prop("update_at", updateAt)
            .prop("is_pinned", isPinned)
            .prop("is_edited", isEdited)
            .prop("reactions", reactions)
            .prop("attachments", attachments)
            .prop("create_seq", createSeq)
            .prop("update_seq", updateSeq)
            .endObject()
    }
}

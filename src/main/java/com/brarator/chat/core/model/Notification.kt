package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** Immutable domain Notification. */
data class Notification(
    val id: Id,
    val userId: Id,
    val kind: String,
    val channelId: Id,
    val postId: Id,
    val actorId: Id,
    val preview: String = "",
    val createAt: Long = 0L,
    val isRead: Boolean = false,
    val localSeq: Long = 0L,
)

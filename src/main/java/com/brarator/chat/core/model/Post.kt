package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** Immutable domain Post (no persistence annotations). */
data class Post(
    val id: Id,
    val channelId: Id,
    val userId: Id,
    val message: String = "",
    val rootId: Id? = null,
    val inlineReplyTo: Id? = null,
    val type: String? = null,
    val createAt: Long = 0L,
    val updateAt: Long = 0L,
    val isPinned: Boolean = false,
    val isEdited: Boolean = false,
    val reactions: List<Reaction> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val createLocalSeq: Long = 0L,
    val localSeq: Long = 0L,
    val previousPostIds: List<Id> = emptyList(),
)

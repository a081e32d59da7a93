package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

/**
 * The "live" view of a channel for the signed-in user.
 */
data class ChannelView(
    val id: Id,
    val name: String,
    val displayName: String,
    val type: String,
    val purpose: String,
    val members: Map<Id, String>,
    val isMember: Boolean,
    val unreadCount: Int,
    val mentionCount: Int,
    val isFavorite: Boolean,
    val lastViewedAt: Long,
    val localSeq: Long,
)

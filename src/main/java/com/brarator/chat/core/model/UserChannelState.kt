package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** Per-user per-channel state. */
data class UserChannelState(
    val userId: Id,
    val channelId: Id,
    val lastReadSeq: Long = 0,
    val favorite: Boolean = false,
    val lastViewedAt: Long = 0,
)

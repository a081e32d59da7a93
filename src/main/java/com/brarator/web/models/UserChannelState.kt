/*
 * Tracks one user's read position, favorite flag and last-viewed time in one channel.
 */
package com.brarator.web.models

data class UserChannelState(
    val userId: String,
    val channelId: String,
    val lastReadSeq: Long = 0,
    val favorite: Boolean = false,
    val lastViewedAt: Long = 0,
)

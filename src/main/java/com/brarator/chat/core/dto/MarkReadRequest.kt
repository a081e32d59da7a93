package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

/**
 * Mark a channel read, optionally only up to [upToPostId].
 */
data class MarkReadRequest(val upToPostId: Id? = null)

package com.brarator.chat.dag

import com.brarator.chat.core.id.Id

/** A network summary. */
data class NetworkSummary(
    val id: Id,
    val name: String,
    val displayName: String,
    val iconFileId: String?
)

package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** Deletion marker. */
data class Tombstone(
    val kind: String,
    val id: Id,
    val localSeq: Long = 0,
)

package com.brarator.chat.data

import com.brarator.chat.core.id.Id

/** Persisted account identity. */
data class Identity(
    val id: Id,
    val username: String,
    val firstName: String = "",
    val lastName: String = "",
    val avatarFileId: String? = null,
)

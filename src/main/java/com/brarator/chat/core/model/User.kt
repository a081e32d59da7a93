package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** User. */
data class User(
    val id: Id,
    val username: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val customStatus: String = "",
    val role: String = SystemRole.USER,
    val isBot: Boolean = false,
    val avatarFileId: String? = null,
    val localSeq: Long = 0,
)

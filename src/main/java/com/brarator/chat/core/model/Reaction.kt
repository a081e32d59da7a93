package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** A reaction on a post: an emoji and the users who reacted with it. */
data class Reaction(
    val emoji: String = "",
    val users: Set<Id> = emptySet(),
)

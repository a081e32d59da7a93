/*
 * Immutable channel record keyed by a required Id; members maps each member Id to a string.
 */
package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

data class Channel(
    val id: Id,
    val name: String = "",
    val displayName: String = "",
    val type: String = "",
    val purpose: String = "",
    val members: Map<Id, String> = emptyMap(),
    val createAt: Long = 0,
    val localSeq: Long = 0,
)

package com.brarator.chat.core

import com.brarator.chat.core.id.Id

interface UserSettingsStore {
    /** The user's settings document, or null while none is known for them. */
    fun get(userId: Id): String?
    fun set(userId: Id, document: String)
}

package com.brarator.chat.core

import com.brarator.chat.core.id.Id

interface UserSettingsStore {
    /**
     * The return is non-null, so users never set still get a document.
     */
    fun get(userId: Id): String
    fun set(userId: Id, document: String)
}

/*
 * Exposes the id of the user the session belongs to.
 */
package com.brarator.chat.core

import com.brarator.chat.core.id.Id

interface Session {
    val currentUserId: Id
}

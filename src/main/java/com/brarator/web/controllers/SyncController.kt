/*
 * Serves a GET returning ChatService's changes for the caller since a cursor read from the query
 * as a long.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor

// GET /api/sync?cursor= — changes since the caller's cursor.
class SyncController(caller: ICurrentUserAccessor, private val chat: ChatService)
    : ChatControllerBase(caller) {

    override fun register(router: Router) {
        router.get("api/sync") { c ->
            val cursor = c.queryLong("cursor")
            c.ensureValid()
            val user = tryGetUser() ?: return@get unauthorized()
            // The cursor goes to sync as read, and ChatService decides what counts as a change
            // since it.
            ok(chat.sync(user, cursor))
        }
    }
}

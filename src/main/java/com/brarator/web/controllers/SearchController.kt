/*
 * Serves a GET that requires a q query string, checks validity, resolves the caller and returns
 * ChatService's post search for that user.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor

// GET /api/search — search posts for the caller.
class SearchController(caller: ICurrentUserAccessor, private val chat: ChatService)
    : ChatControllerBase(caller) {

    override fun register(router: Router) {
        router.get("api/search") { c ->
            val q = c.queryRequiredString("q")
            c.ensureValid()
            // The validity check on q comes before this lookup, and unauthorized() is returned
            // only when no user is found.
            val user = tryGetUser() ?: return@get unauthorized()
            ok(chat.searchPosts(user, q))
        }
    }
}

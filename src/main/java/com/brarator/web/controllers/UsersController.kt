/*
 * Serves a GET returning the whole user directory from IChatRepository to any authenticated
 * caller.
 */
package com.brarator.web.controllers

import com.brarator.web.Router
import com.brarator.web.abstractions.IChatRepository
import com.brarator.web.abstractions.ICurrentUserAccessor

// GET /api/users — the user directory.
class UsersController(caller: ICurrentUserAccessor, private val repo: IChatRepository)
    : ChatControllerBase(caller) {

    override fun register(router: Router) {
        router.get("api/users") {
            // The user is looked up only to gate access; its value is discarded, so the directory
            // is not filtered by caller.
            tryGetUser() ?: return@get unauthorized()
            ok(repo.getUsers())
        }
    }
}

/*
 * Serves the caller's own user record at api/auth/me, built from the repository into an AuthMe.
 */
package com.brarator.web.controllers

import com.brarator.web.Router
import com.brarator.web.abstractions.IChatRepository
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.dtos.AuthMe

/**
 * Auth endpoints: who am I.
 */
class AuthController(
    caller: ICurrentUserAccessor,
    private val repo: IChatRepository,
) : ChatControllerBase(caller) {

    override fun register(router: Router) {
        // The caller's own user record (id, name, role, avatar, locked fields).
        router.get("api/auth/me") { e ->
            val userId = tryGetUser() ?: return@get unauthorized()
            // An id with no stored user is answered 401, not 404, the same as an anonymous caller.
            val me = repo.getUser(userId) ?: return@get unauthorized()
            // lockedFields is copied into a list for the reply.
            ok(
                AuthMe(
                    me.id, me.username, me.firstName, me.lastName, me.customStatus,
                    me.role, true, me.avatarFileId, me.lockedFields.toList(),
                )
            )
        }
    }
}

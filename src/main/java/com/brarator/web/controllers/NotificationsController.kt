/*
 * Serves the signed-in user's notifications. It lists them from the repository and marks one or
 * all as read through the chat service. Every route answers 401 when tryGetUser finds no user, and
 * the mark routes answer 204 with no body.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.IChatRepository
import com.brarator.web.abstractions.ICurrentUserAccessor

/** <c>api/notifications</c> (<c>NotificationsController</c>). */
class NotificationsController(
    caller: ICurrentUserAccessor,
    private val chat: ChatService,
    private val repo: IChatRepository,
) : ChatControllerBase(caller) {
    override fun register(router: Router) {
        router.get("api/notifications") {
            val userId = tryGetUser() ?: return@get unauthorized()
            ok(repo.getNotifications(userId))
        }
        router.post("api/notifications/read") {
            val userId = tryGetUser() ?: return@post unauthorized()
            chat.markAllNotificationsRead(userId); noContent()
        }
        router.post("api/notifications/{id}/read") { req ->
            val id = req.route("id")
            val userId = tryGetUser() ?: return@post unauthorized()
            // The {id} route segment is read before the user check and is passed to the service
            // together with the caller's user id.
            chat.markNotificationRead(userId, id); noContent()
        }
    }
}

/*
 * Registers post routes that take the post id from the route, require a signed-in user and forward
 * to ChatService, turning each result into a status code. Edit and react bind and validate a body,
 * then call ensureValid before the user check. Toggle routes wrap the new state in a response
 * object.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.dtos.EditPostRequest
import com.brarator.web.dtos.FollowToggleResponse
import com.brarator.web.dtos.ReactionRequest
import com.brarator.web.dtos.SavedToggleResponse

// Post actions: edit, delete, react, pin, save, mark unread and follow.
class PostsController(
    caller: ICurrentUserAccessor,
    private val chat: ChatService
) : ChatControllerBase(caller) {
    override fun register(router: Router) {
        router.put("api/posts/{id}") { c ->
            val id = c.route("id")
            val body = bodyOf(
                c, "Brarator.Web.Dtos.EditPostRequest",
                EditPostRequest::read, { b, c -> b.validate(c) }
            )
            c.ensureValid()
            val userId = tryGetUser() ?: return@put unauthorized()
            // A null from editPost is answered 403, while null from react or pin is answered 404.
            val post = chat.editPost(userId, id, body!!) ?: return@put forbidden()
            ok(post)
        }

        router.delete("api/posts/{id}") { c ->
            val id = c.route("id")
            val userId = tryGetUser() ?: return@delete unauthorized()
            val done = chat.deletePost(userId, id)
            // A false result gives 403. There is no separate not-found reply.
            if (!done) forbidden() else noContent()
        }

        router.post("api/posts/{id}/react") { c ->
            val id = c.route("id")
            val body = bodyOf(
                c, "Brarator.Web.Dtos.ReactionRequest",
                ReactionRequest::read, { b, c -> b.validate(c) }
            )
            c.ensureValid()
            val userId = tryGetUser() ?: return@post unauthorized()
            val post = chat.toggleReaction(userId, id, body!!.emoji) ?: return@post notFound()
            ok(post)
        }

        router.post("api/posts/{id}/pin") { c ->
            val id = c.route("id")
            val userId = tryGetUser() ?: return@post unauthorized()
            val post = chat.togglePin(userId, id) ?: return@post notFound()
            ok(post)
        }

        router.post("api/posts/{id}/save") { c ->
            val id = c.route("id")
            val userId = tryGetUser() ?: return@post unauthorized()
            // toggleSavedPost returns the state after toggling, so saving an unsaved post gives
            // true.
            val saved = chat.toggleSavedPost(userId, id)
            ok(SavedToggleResponse(saved))
        }

        router.post("api/posts/{id}/unread") { c ->
            val id = c.route("id")
            val userId = tryGetUser() ?: return@post unauthorized()
            // Replies 204 without checking any result from markChannelUnreadFrom.
            chat.markChannelUnreadFrom(userId, id)
            noContent()
        }

        router.post("api/posts/{id}/follow") { c ->
            val id = c.route("id")
            val userId = tryGetUser() ?: return@post unauthorized()
            // following is the state after toggling. Calling this twice returns to the first
            // state.
            val following = chat.toggleThreadFollow(userId, id)
            ok(FollowToggleResponse(following))
        }
    }
}

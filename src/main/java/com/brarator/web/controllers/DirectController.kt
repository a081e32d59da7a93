/*
 * Handles POST api/direct by binding the body, checking it, requiring a signed-in caller, and only
 * then opening the channel. Each failure stops the request before any channel work is done.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.dtos.CreateDirectRequest
import com.brarator.web.openDirectChannel

/**
 * POST api/direct -- opens the direct channel between the caller and another user in a network and returns the caller's view of it.
 */
class DirectController(caller: ICurrentUserAccessor, private val chat: ChatService) : ChatControllerBase(caller) {
    override fun register(router: Router) {
        router.post("api/direct") { call ->
            val request = call.bodyOf(
                "Brarator.Web.Dtos.CreateDirectRequest",
                CreateDirectRequest.Companion::read,
                { r, c -> r.validate(c) },
            )
            // Runs before the user lookup, so the body's validity is settled before authentication
            // is considered.
            call.ensureValid()
            val userId = tryGetUser() ?: return@post unauthorized() // not signed in

            // The non-null assertion assumes bodyOf produced a request whenever ensureValid let
            // the call continue. When openDirectChannel yields no channel, the caller gets 404
            // instead of a view.
            val channel = chat.openDirectChannel(userId, request!!.userId, request.networkId) ?: return@post notFound()
            // The view is looked up by channel id for the caller, not for the other user.
            ok(chat.getChannelView(userId, channel.id))
        }
    }
}

/*
 * Handles a POST that binds an ActivityRequest body, checks it, resolves the caller and hands the
 * activity to ChatService, answering with no content.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.dtos.ActivityRequest

// POST /api/activity — record the caller's activity.
class PresenceController(caller: ICurrentUserAccessor, private val chat: ChatService)
    : ChatControllerBase(caller) {

    override fun register(router: Router) {
        router.post("api/activity") { c ->
            val r = c.bodyOf("Brarator.Web.Dtos.ActivityRequest", ActivityRequest.Companion::read,
                { r, call -> r.validate(call) })
            c.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            // The bound request may be null, so a null activity is passed on rather than rejected
            // here.
            chat.recordActivity(user, r?.activity)
            noContent()
        }
    }
}

/*
 * Exposes the slash-command service over HTTP with a listing route and an execute route. Both
 * routes require a signed-in user before the service is touched.
 */
package com.brarator.web.controllers

import com.brarator.web.DotNetText
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.abstractions.ISlashCommandService
import com.brarator.web.dtos.ExecuteCommandRequest

// GET api/commands lists the slash commands; POST api/commands/execute runs one
// in a channel.
class CommandsController(
    caller: ICurrentUserAccessor,
    private val commands: ISlashCommandService,
) : ChatControllerBase(caller) {

    override fun register(router: Router) {
        router.get("api/commands") { _ ->
            tryGetUser() ?: return@get unauthorized()
            ok(commands.list())
        }

        router.post("api/commands/execute") { c ->
            val request = c.bodyOf("Brarator.Web.Dtos.ExecuteCommandRequest", ExecuteCommandRequest.Companion::read, { r, call -> r.validate(call) })
            c.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            // A missing body or a blank command such as "   " returns 400 without calling the
            // service.
            if (request == null || DotNetText.isNullOrWhiteSpace(request.command)) return@post badRequest()
            // A missing channel id is passed as an empty string, so execute always receives a
            // non-null channel.
            ok(commands.execute(user, request.channelId ?: "", request.command))
        }
    }
}

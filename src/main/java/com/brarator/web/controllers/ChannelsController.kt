/*
 * Maps the HTTP channel routes onto ChatService operations for the signed-in caller. Every handler
 * runs the same steps in order: read route or query values, parse any JSON body through bodyOf
 * with its DTO's read and validate functions, call ensureValid, resolve the caller with
 * tryGetUser, then make one ChatService call. Most routes that change a channel answer with a
 * fresh view from getChannelView. A null result from the service becomes forbidden, notFound or
 * badRequest, depending on the route. No state is kept here beyond the injected ChatService and
 * the caller accessor passed to the base class.
 */
package com.brarator.web.controllers

import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.addMember
import com.brarator.web.convertGroupToChannel
import com.brarator.web.createChannel
import com.brarator.web.dtos.AddMemberRequest
import com.brarator.web.dtos.ChannelPermsRequest
import com.brarator.web.dtos.ConvertGroupRequest
import com.brarator.web.dtos.CreateChannelRequest
import com.brarator.web.dtos.CreateGroupRequest
import com.brarator.web.dtos.CreatePostRequest
import com.brarator.web.dtos.EditChannelRequest
import com.brarator.web.dtos.MarkReadRequest
import com.brarator.web.dtos.UpdateMemberRoleRequest
import com.brarator.web.editChannel
import com.brarator.web.joinChannel
import com.brarator.web.leaveChannel
import com.brarator.web.models.Post
import com.brarator.web.openGroupChannel
import com.brarator.web.removeMember
import com.brarator.web.setMemberPerms
import com.brarator.web.toggleFavorite
import com.brarator.web.updateMemberRole

/// <summary>
/// Channel routes: create/edit/join/leave/favorite, membership management, mark-read, the
/// history load, the typing heartbeat, posting into a channel, opening a group DM and
/// converting a group into a channel.
/// </summary>
class ChannelsController(caller: ICurrentUserAccessor, private val chat: ChatService) : ChatControllerBase(caller) {

    /**
     * Registers every channel route on the given router. The handlers share only chat and the
     * base-class caller, so registration order does not matter except where the router itself
     * ranks patterns such as api/channels/group against api/channels/{id}.
     */
    override fun register(router: Router) {

        router.post("api/channels") { ctx ->
            val req = ctx.bodyOf("Brarator.Web.Dtos.CreateChannelRequest",
                xlate = CreateChannelRequest::read, prep = CreateChannelRequest::validate)
            // ensureValid runs before the user lookup, so a bad body is dealt with before the
            // request is checked for a signed-in user.
            ctx.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            val channel = chat.createChannel(user, req!!)
            // A null channel is answered with forbidden. On success, the response is rebuilt
            // through getChannelView from channel.id, so callers get the same view shape as the
            // other channel routes.
            if (channel == null) forbidden() else ok(chat.getChannelView(user, channel.id))
        }

        router.put("api/channels/{id}") { ctx ->
            val id = ctx.route("id")
            val req = ctx.bodyOf("Brarator.Web.Dtos.EditChannelRequest",
                xlate = EditChannelRequest::read, prep = EditChannelRequest::validate)
            ctx.ensureValid()
            val user = tryGetUser() ?: return@put unauthorized()
            val channel = chat.editChannel(user, id, req!!)
            if (channel == null) forbidden() else ok(chat.getChannelView(user, channel.id))
        }

        router.post("api/channels/{id}/join") { ctx ->
            val id = ctx.route("id")
            val user = tryGetUser() ?: return@post unauthorized()
            val channel = chat.joinChannel(user, id)
            // Unlike create and edit, a null result from joining is reported as notFound rather
            // than forbidden.
            if (channel == null) notFound() else ok(chat.getChannelView(user, channel.id))
        }

        router.post("api/channels/{id}/leave") { ctx ->
            val id = ctx.route("id")
            val user = tryGetUser() ?: return@post unauthorized()
            // leaveChannel reports its outcome as a Boolean: false maps to notFound, and true maps
            // to an empty 204 response.
            if (!chat.leaveChannel(user, id)) notFound() else noContent()
        }

        router.post("api/channels/{id}/favorite") { ctx ->
            val id = ctx.route("id")
            val user = tryGetUser() ?: return@post unauthorized()
            val channel = chat.toggleFavorite(user, id)
            // The view is built after toggleFavorite returns, so it reflects the channel's state
            // after the change.
            if (channel == null) notFound() else ok(chat.getChannelView(user, channel.id))
        }

        router.post("api/channels/{id}/read") { ctx ->
            val id = ctx.route("id")
            val req = ctx.bodyOf("Brarator.Web.Dtos.MarkReadRequest",
                xlate = MarkReadRequest::read, prep = MarkReadRequest::validate)
            ctx.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            // The safe call is needed because req is nullable here and is never forced non-null.
            val upTo = req?.upToPostId
            // A null or empty upToPostId marks the whole channel read. Any other value, for
            // example "p42", marks it read only up to that post.
            if (upTo.isNullOrEmpty()) chat.markChannelRead(user, id)
            else chat.markChannelReadUpToPost(user, id, upTo)
            // The response is 204 whichever branch ran, because neither mark call's result is
            // checked.
            noContent()
        }

        router.post("api/channels/{id}/members") { ctx ->
            val id = ctx.route("id")
            val req = ctx.bodyOf("Brarator.Web.Dtos.AddMemberRequest",
                xlate = AddMemberRequest::read, prep = AddMemberRequest::validate)
            ctx.ensureValid()
            // actor is the user performing the change and is also the viewer for the returned
            // channel view, not the member being added.
            val actor = tryGetUser() ?: return@post unauthorized()
            val channel = chat.addMember(actor, id, req!!)
            if (channel == null) forbidden() else ok(chat.getChannelView(actor, channel.id))
        }

        router.delete("api/channels/{id}/members/{memberId}") { ctx ->
            val id = ctx.route("id")
            val memberId = ctx.route("memberId")
            // The member to remove comes only from the route, so this request carries no body and
            // makes no ensureValid call.
            val actor = tryGetUser() ?: return@delete unauthorized()
            val channel = chat.removeMember(actor, id, memberId)
            if (channel == null) forbidden() else ok(chat.getChannelView(actor, channel.id))
        }

        router.put("api/channels/{id}/members/{memberId}") { ctx ->
            val id = ctx.route("id")
            val memberId = ctx.route("memberId")
            val req = ctx.bodyOf("Brarator.Web.Dtos.UpdateMemberRoleRequest",
                xlate = UpdateMemberRoleRequest::read, prep = UpdateMemberRoleRequest::validate)
            ctx.ensureValid()
            val actor = tryGetUser() ?: return@put unauthorized()
            val channel = chat.updateMemberRole(actor, id, memberId, req!!)
            if (channel == null) forbidden() else ok(chat.getChannelView(actor, channel.id))
        }

        router.put("api/channels/{id}/members/{memberId}/perms") { ctx ->
            val id = ctx.route("id")
            val memberId = ctx.route("memberId")
            val req = ctx.bodyOf("Brarator.Web.Dtos.ChannelPermsRequest",
                xlate = ChannelPermsRequest::read, prep = ChannelPermsRequest::validate)
            ctx.ensureValid()
            val actor = tryGetUser() ?: return@put unauthorized()
            // Unlike the other body routes, a null body here is answered with badRequest, since
            // perms and denied are read from it separately.
            if (req == null) return@put badRequest()
            val channel = chat.setMemberPerms(actor, id, memberId, req.perms, req.denied)
            if (channel == null) forbidden() else ok(chat.getChannelView(actor, channel.id))
        }

        router.get("api/channels/{id}/history") { ctx ->
            val id = ctx.route("id")
            val before = ctx.queryLong("before")
            // limit falls back to 25 when the query omits it. before is passed to
            // getChannelHistory exactly as queryLong returns it.
            val limit = ctx.queryInt("limit", 25)
            // As it does after bodyOf elsewhere, ensureValid follows both query reads.
            ctx.ensureValid()
            val user = tryGetUser() ?: return@get unauthorized()
            ok(chat.getChannelHistory(user, id, before, limit))
        }

        router.post("api/channels/{id}/typing") { ctx ->
            val id = ctx.route("id")
            val user = tryGetUser() ?: return@post unauthorized()
            // The result of recordTyping is not inspected, so the route always answers 204 for a
            // signed-in user.
            chat.recordTyping(user, id)
            noContent()
        }

        router.post("api/channels/{id}/posts") { ctx ->
            val id = ctx.route("id")
            val req = ctx.bodyOf("Brarator.Web.Dtos.CreatePostRequest",
                xlate = CreatePostRequest::read, prep = CreatePostRequest::validate)
            ctx.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            val post: Post? = chat.createPost(user, id, req!!)
            // This route returns the created Post itself rather than a channel view.
            if (post == null) forbidden() else ok(post)
        }

        router.post("api/channels/group") { ctx ->
            val req = ctx.bodyOf("Brarator.Web.Dtos.CreateGroupRequest",
                xlate = CreateGroupRequest::read, prep = CreateGroupRequest::validate)
            ctx.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            // A missing userIds list is passed as an empty list, and networkId is forwarded
            // unchanged. Both checks and the choice of channel are left to openGroupChannel.
            val channel = chat.openGroupChannel(user, req!!.userIds ?: listOf(), req.networkId)
            // Here a null channel means the request could not be served, so it maps to badRequest
            // rather than forbidden.
            if (channel == null) badRequest() else ok(chat.getChannelView(user, channel.id))
        }

        router.post("api/channels/{id}/convert") { ctx ->
            val id = ctx.route("id")
            val req = ctx.bodyOf("Brarator.Web.Dtos.ConvertGroupRequest",
                xlate = ConvertGroupRequest::read, prep = ConvertGroupRequest::validate)
            ctx.ensureValid()
            val user = tryGetUser() ?: return@post unauthorized()
            val channel = chat.convertGroupToChannel(user, id, req!!)
            // The converted channel is looked up again by id, so the response shows it in its
            // state after conversion.
            if (channel == null) forbidden() else ok(chat.getChannelView(user, channel.id))
        }
    }
}

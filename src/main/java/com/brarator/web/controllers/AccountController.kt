/*
 * Registers the caller's account routes on the router: key rotation, the clock report, the
 * connection mode, and profile and status edits. Each handler checks for a caller id and answers
 * 401 without one, while the PUT handlers first bind and validate their body through bodyOf and
 * ensureValid. Profile and status changes go through ChatService, while key rotation and the clock
 * report go to the node, with the hub republishing keys.
 */
package com.brarator.web.controllers

import com.brarator.dag.ChatNode
import com.brarator.net.ConnectionSettings
import com.brarator.net.TransportHub
import com.brarator.web.ChatService
import com.brarator.web.Router
import com.brarator.web.WebJson
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.dtos.ConnectionRequest
import com.brarator.web.dtos.SetStatusRequest
import com.brarator.web.dtos.UpdateProfileRequest

/**
 * Account and profile endpoints for the web API.
 *
 * Covers: key rotation, clock status, connection mode, and profile name/status updates.
 *
 * @property caller the accessor that reads the calling user's identity from the request.
 * @property chat the service that performs profile/status mutations.
 * @property node the chat node, used for key rotation and the clock report.
 * @property hub the transport hub, used to push rotated keys to peers.
 */
class AccountController(
    caller: ICurrentUserAccessor,
    private val chat: ChatService,
    private val node: ChatNode,
    private val hub: TransportHub,
) : ChatControllerBase(caller) {

    override fun register(router: Router) {
        // Rotates the caller's KEM key and republishes it to peers; 429 when rotation is rate-limited.
        router.post("api/profile/rotate-key") { e ->
            if (tryGetUser() == null) return@post unauthorized()
            // rotateKem returns a count, with a negative value meaning the rotation was refused.
            val told = node.rotateKem()
            // Checked before pushing keys, so a refused rotation sends nothing to peers.
            if (told < 0) return@post statusCode(429, WebJson.Obj("error" to "You can rotate your key once every 24 hours."))
            hub.pushKeys(node.myUserHash)  // republish our identity (incl. the new KEM pub) to peers
            // The count from rotateKem is echoed back as networks.
            ok(WebJson.Obj("networks" to told))
        }

        // The clock's correction verdict for the status bar.
        router.get("api/clock") { e ->
            if (tryGetUser() == null) return@get unauthorized()
            // Copies fields of the node's clock status into the JSON reply under snake_case names.
            val s = node.clock()
            ok(WebJson.Obj("warning" to s.warning, "notice" to s.notice, "skew_ms" to s.mySkewMs,
                "held_until" to s.heldUntil, "waiting" to s.waiting))
        }

        // Connection mode (metered/unmetered), held in the process-wide [ConnectionSettings].
        router.get("api/connection") { e ->
            if (tryGetUser() == null) return@get unauthorized()
            ok(connectionJson())
        }

        router.put("api/connection") { e ->
            val request = e.bodyOf("Brarator.Web.Dtos.ConnectionRequest", ConnectionRequest.Companion::read, ConnectionRequest::validate)
            // Validation runs before the identity check, so an invalid body is rejected before
            // authentication is looked at.
            e.ensureValid()
            if (tryGetUser() == null) return@put unauthorized()
            // ConnectionSettings is read and written statically, so this change applies to every
            // caller, not only this user.
            ConnectionSettings.setMetered(request!!.metered)
            // Replies with the same shape as the GET route, reading back the value just written.
            ok(connectionJson())
        }

        router.put("api/profile") { e ->
            val request = e.bodyOf("Brarator.Web.Dtos.UpdateProfileRequest", UpdateProfileRequest.Companion::read, UpdateProfileRequest::validate)
            e.ensureValid()
            val userId = tryGetUser() ?: return@put unauthorized()
            // A null result from updateProfile is answered with 404.
            chat.updateProfile(userId, request!!)?.let { ok(it) } ?: notFound()
        }

        router.put("api/status") { e -> // set or clear the caller's custom status text
            val request = e.bodyOf("Brarator.Web.Dtos.SetStatusRequest", SetStatusRequest.Companion::read, SetStatusRequest::validate)
            e.ensureValid()
            val userId = tryGetUser() ?: return@put unauthorized()
            // Only customStatus is taken from the body; a null result from setStatus becomes 404.
            chat.setStatus(userId, request!!.customStatus)?.let { ok(it) } ?: notFound()
        }
    }

    /** The connection mode that the settings UI expects. */
    private fun connectionJson(): WebJson.Obj = WebJson.Obj(
        "metered" to ConnectionSettings.metered,
        "user" to ConnectionSettings.userSetting,
        "automatic" to ConnectionSettings.systemMetered,
    )
}

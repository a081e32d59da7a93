/*
 * Runs the join flow from an invite link and the inviter's side of the reply-code handshake, as
 * HTTP routes. POST api/join checks the link, moves the shared state to "joining" under the gate
 * lock, and starts a worker thread that later sets "joined" or "failed". GET api/join reads that
 * state under the same lock. Sweep and hello status come from the hub's UDP transport and are null
 * when it has no transport.
 */
package com.brarator.web.controllers

import com.brarator.app.InviteLinks
import com.brarator.app.JoinService
import com.brarator.net.TransportHub
import com.brarator.web.DotNetText
import com.brarator.web.Router
import com.brarator.web.WebJson.Obj
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.brarator.Mirror

/** <c>api/join</c> (<c>JoinController</c>). */
class JoinController(
    caller: ICurrentUserAccessor,
    private val join: JoinService,
    private val mirror: Mirror,
    private val hub: TransportHub,
) : ChatControllerBase(caller) {
    /**
     * Lock for state and error, which request handlers and the ui-join worker thread both read and
     * write.
     */
    private val gate = Any()
    /**
     * state moves from "idle" to "joining" to "joined" or "failed". Only "joining" blocks a new
     * attempt, so a later POST can start again from "joined" or "failed".
     */
    private var state = "idle"; private var error: String? = null

    override fun register(router: Router) {
        router.get("api/join") {
            if (tryGetUser() == null) return@get unauthorized()
            synchronized(gate) {
                // reply_code and sweep_offer appear only while joining. sweep appears only for an
                // "invite"-kind sweep, and hello only when the join linker is not idle; otherwise
                // each is null.
                ok(Obj(
                    "state" to state, "error" to error,
                    "reply_code" to if (state == "joining") join.replyCode else null,
                    "sweep" to hub.udpTransport?.sweeper?.status()
                        ?.takeIf { it.kind == "invite" }?.let(PeersController::sweepDto),
                    "sweep_offer" to if (state == "joining") join.joinSweepOffer?.let { offerDto(it) } else null,
                    "hello" to hub.udpTransport?.helloLinker?.status("join")
                        ?.takeIf { it.state != "idle" }?.let(PeersController::sweepDto),
                ))
            }
        }

        router.post("api/join/sweep") {
            if (tryGetUser() == null) return@post unauthorized()
            // confirmJoinSweep returns a refusal message, or null when the sweep started; a
            // message becomes a 400 response.
            join.confirmJoinSweep()?.let { return@post badRequest(Obj("error" to it)) }
            ok(Obj("started" to true))
        }

        // The inviter's side of the handshake-by-reply-code: previews the
        // joiner's code, or accepts it once confirmed.
        router.post("api/invites/reply") { c ->
            val b = bodyOf(c, "Brarator.Web.Controllers.InviteReplyRequest", InviteReplyRequest.Companion::read,
                { r, call -> r.validate(call) })
            c.ensureValid()
            if (tryGetUser() == null) return@post unauthorized()
            if (b?.confirm == true) {
                // A missing code is passed as an empty string; a non-null result is the refusal
                // text.
                join.acceptReplyCode(b.code.orEmpty())?.let { return@post badRequest(Obj("error" to it)) }
                ok(Obj("started" to true))
            } else {
                // Preview only; surface any refusal reason to the caller.
                val (offer, refusal) = join.previewReplyCode(b?.code.orEmpty())
                // previewReplyCode returns an offer-or-refusal pair, and a null offer means the
                // code was refused for the stated reason.
                if (offer == null) badRequest(Obj("error" to refusal))
                else ok(Obj("started" to false, "offer" to offerDto(offer)))
            }
        }

        // Inviter-side handshake state.
        router.get("api/invites/reply") {
            if (tryGetUser() == null) return@get unauthorized()
            ok(Obj(
                "sweep" to hub.udpTransport?.sweeper?.status()
                    ?.takeIf { it.kind == "invite" }?.let(PeersController::sweepDto),
                "hello" to hub.udpTransport?.helloLinker?.status("invite")
                    ?.takeIf { it.state != "idle" }?.let(PeersController::sweepDto),
            ))
        }

        router.post("api/join") { c ->
            val b = bodyOf(c, "Brarator.Web.Controllers.JoinRequest", JoinRequest.Companion::read,
                { r, call -> r.validate(call) })
            c.ensureValid()
            if (tryGetUser() == null) return@post unauthorized()
            // A link that is not a genuine invite is refused up front.
            val link = DotNetText.trim(b?.link ?: "")
            // The trimmed link is refused when it is empty, longer than 512 characters, or not
            // parsed by InviteLinks.parseInvite.
            if (link.isEmpty() || link.length > 512
                || InviteLinks.parseInvite(link) == null) {
                return@post badRequest(Obj("error" to "That is not a Brarator invite link."))
            }
            synchronized(gate) {
                // The check and the set share one lock, so of two concurrent POSTs only one starts
                // and the other gets 409.
                if (state == "joining") return@post conflict(Obj("error" to "Already joining."))
                state = "joining"; error = null
            }
            // The join runs off the request thread, which answers 202 at once. The thread is a
            // daemon, so it does not keep the process alive.
            Thread({
                val ok = try {
                    var started = join.join(link)
                    // join() returns as soon as the session launches, so wait
                    // until the attempt has actually ended before judging it.
                    while (started && join.inProgress && !join.lastJoinCompleted) {
                        Thread.sleep(500)
                    }
                    started && join.lastJoinCompleted
                } catch (e: Exception) {
                    // Records the exception's message. If that message is null, the generic text
                    // below is used.
                    synchronized(gate) { error = e.message }; false
                }
                // Runs after both success and failure, before the final state is published.
                mirror.refresh()
                synchronized(gate) {
                    state = if (ok) "joined" else "failed"
                    // The generic message is used only when no specific error was recorded.
                    if (error == null) error = if (ok) null else "Could not join (is the inviter online? links work once)."
                }
            }, "ui-join").apply { isDaemon = true; start() }
            accepted(Obj("state" to "joining"))
        }
    }
}

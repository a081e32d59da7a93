/*
 * Serves the device routes of the signed-in identity, backed by ChatNode and the JoinService
 * invite service. Every route checks for a user before acting. Routes with a body bind a
 * DeviceRequest through request and decode keys with hash. The GET route builds one snapshot of
 * devices, pending pairings, primary proposals and any takeover. The POST routes turn a false or
 * null answer from the node into a 400 with a message, and removal and cancel refresh the mirror
 * afterwards.
 */
package com.brarator.web.controllers

import com.brarator.app.JoinService
import com.brarator.dag.ChatNode
import com.brarator.platform.ApiResponse
import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import com.brarator.web.Call
import com.brarator.web.Http
import com.brarator.web.Router
import com.brarator.web.WebJson
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.brarator.Mirror

// Lists and manages the devices of the signed-in identity.
class DevicesController(
    caller: ICurrentUserAccessor,
    private val node: ChatNode,
    private val join: JoinService,
    private val mirror: Mirror,
) : ChatControllerBase(caller) {

    // One device as JSON: base64 key, its name and its flags.
    private fun dto(d: ChatNode.DeviceView): WebJson.Obj = WebJson.Obj(
        "device" to b64(d.device),
        "name" to d.name,
        "primary" to d.primary,
        "me" to d.me,
        "since" to d.since,
    )

    /**
     * Binds the shared body and runs ensureValid before the caller's user check. The result may be
     * null, which callers treat the same as a missing device.
     */
    private fun request(c: Call): DeviceRequest? {
        val r = c.bodyOf("Brarator.Web.Controllers.DevicesController+DeviceRequest", DeviceRequest.Companion::read, { x, call -> x.validate(call) })
        c.ensureValid()
        return r
    }

    // Decode a device key from the request (32 bytes), null if anything's off.
    private fun hash(b64: String?): ByteArray? {
        if (b64 == null) return null
        return try {
            val b = unb64(b64)
            // Any decode that does not give exactly 32 bytes, for example a 16-byte value, becomes
            // null rather than reaching the node.
            if (b != null && b.size == 32) b else null
        } catch (_: Exception) {
            null
        }
    }

    override fun register(router: Router) {
        router.get("api/devices") { _ ->
            tryGetUser() ?: return@get unauthorized()
            // myDevices is read once, and every device-related field below comes from this single
            // result.
            val d = node.myDevices()
            val j = join
            // The pairing state (device name, joiner code and pending pairings) comes from the
            // invite service rather than the node.
            val p = j.inviteService
            ok(
                WebJson.Obj(
                    "person" to b64(d.person),
                    "me" to b64(d.me),
                    "admitted" to d.admitted,
                    "is_primary" to d.iAmPrimary,
                    "read_only" to node.identityReadOnly,
                    "device_name" to p.deviceName,
                    "pairing_code" to p.joinerPairingCode,
                    "devices" to d.devices.map { dto(it) },
                    "seize" to d.seize?.let {
                        WebJson.Obj(
                            "id" to b64(it.id),
                            "device" to b64(it.seizer),
                            "effective" to it.effectiveAt,
                            "mine" to it.mine,
                        )
                    },
                    "pending" to p.pendingPairings().map { pair ->
                        WebJson.Obj("device" to b64(pair.device), "name" to pair.name, "code" to pair.code)
                    },
                    "proposals" to d.proposals.map { it ->
                        WebJson.Obj(
                            "id" to b64(it.id),
                            "primary" to b64(it.primary),
                            "signed" to it.signed,
                            "signers" to it.signers.size,
                            "needed" to it.needed,
                            "devices" to it.devices.map { dv -> dto(dv) },
                        )
                    },
                )
            )
        }

        // Only the primary device can open a pairing link.
        router.post("api/devices/pair") { _ ->
            tryGetUser() ?: return@post unauthorized()
            // The primary role is checked with a fresh myDevices call at request time.
            if (!node.myDevices().iAmPrimary)
                return@post badRequest(WebJson.Obj("error" to "Only your primary device can add devices."))
            ok(WebJson.Obj("link" to join.hostPairing()))
        }

        // Answer a newcomer's pairing (its device key + the operator's answer).
        router.post("api/devices/confirm") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            val h = hash(r?.device)
            // A missing or undecodable key and a pairing nobody is waiting on both give 404. r!!
            // holds because h can only be non-null when r was.
            if (h == null || !join.inviteService.answerPairing(h, r!!.confirm))
                return@post Http404("No device is waiting for that answer.")
            ok(WebJson.Obj("ok" to true))
        }

        // Set this device's name; an empty name is accepted.
        router.post("api/devices/name") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            // A missing name becomes empty. Trimming happens before the limit, so surrounding
            // spaces do not count toward the 32 characters.
            val name = (r?.name ?: "").trim()
            if (name.length > 32)
                return@post badRequest(WebJson.Obj("error" to "At most 32 characters."))
            join.inviteService.deviceName = name
            ok(WebJson.Obj("ok" to true))
        }

        router.post("api/devices/remove") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            val h = hash(r?.device)
            // removeDevice is called only for a decoded key. Otherwise done stays false.
            val done = h != null && node.removeDevice(h)
            // The mirror is refreshed whether or not the removal succeeded.
            mirror.refresh()
            if (done) ok(WebJson.Obj("ok" to true))
            else badRequest(WebJson.Obj("error" to "Only the primary removes devices (not itself)."))
        }

        router.post("api/devices/primary") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            val h = hash(r?.device)
            if (h != null && node.makePrimary(h)) ok(WebJson.Obj("ok" to true))
            else badRequest(WebJson.Obj("error" to "Only the primary hands its role to another of your devices."))
        }

        // Propose a new primary, optionally removing the given device.
        router.post("api/devices/propose") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            val removed = mutableListOf<ByteArray>()
            // An absent or empty device proposes with an empty removal list. A device that is
            // present but cannot be decoded is refused rather than ignored.
            if (!r?.device.isNullOrEmpty()) {
                val h = hash(r!!.device)
                if (h == null) return@post badRequest(WebJson.Obj("error" to "Unknown device."))
                removed.add(h)
            }
            // A null id from the node means no proposal was made.
            val id = node.proposePrimary(removed)
            if (id == null) badRequest(WebJson.Obj("error" to "Could not propose."))
            else ok(WebJson.Obj("id" to b64(id)))
        }

        router.post("api/devices/agree") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            // Here the device field carries a proposal id, which must also decode to 32 bytes.
            val h = hash(r?.device)
            if (h != null && node.agreeProposal(h)) ok(WebJson.Obj("ok" to true))
            else badRequest(WebJson.Obj("error" to "No such proposal."))
        }

        router.post("api/devices/seize") { _ ->
            tryGetUser() ?: return@post unauthorized()
            // No body is read. The node alone decides whether a takeover may start and returns
            // null when it may not.
            val id = node.proposeSeize()
            if (id == null)
                badRequest(
                    WebJson.Obj(
                        "error" to
                            "Only the second of two devices can take the account over (with more, elect instead)."
                    )
                )
            else ok(WebJson.Obj("id" to b64(id)))
        }

        router.post("api/devices/cancel") { c ->
            val r = request(c)
            tryGetUser() ?: return@post unauthorized()
            // A missing body counts as confirm false.
            val done = node.cancelSeize(r?.confirm == true)
            // Bring the mirror up to date with the changed device list.
            mirror.refresh()
            if (done) ok(WebJson.Obj("ok" to true))
            else badRequest(WebJson.Obj("error" to "No takeover to cancel."))
        }

        // A read-only copy gets a fresh device key.
        router.post("api/devices/fresh") { _ ->
            tryGetUser() ?: return@post unauthorized()
            // Only a read-only identity may get a new key, and the reply tells the client to
            // restart.
            if (!node.identityReadOnly)
                return@post badRequest(WebJson.Obj("error" to "Only a read-only copy needs a new device key."))
            ok(WebJson.Obj("device" to b64(node.freshDeviceKey()), "restart" to true))
        }
    }

    /**
     * Gives a 404 carrying the same error object shape as the 400 replies.
     */
    private fun Http404(message: String): ApiResponse = Http.json(404, WebJson.Obj("error" to message))
}

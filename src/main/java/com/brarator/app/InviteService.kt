/*
 * Mints signed invite tokens, answers them on the joining side, and admits the answering user on
 * the inviter's side. A pairing variant turns a new device into one of this person's devices.
 * buildInviteToken signs the bytes from invitePayload; generateHandshake rebuilds those bytes to
 * verify the token and echoes its fields back; processHandshake rebuilds them again with its own
 * hash and key, so any edited field fails. Pairing tokens are invites marked by an all-zero
 * network id plus a "pair:" Replaces value, and go to processPairing, which blocks until
 * answerPairing is called on this device or the wait times out.
 */
package com.brarator.app

import com.brarator.dag.ChatNode
import com.brarator.dag.DagTransactionCommand
import com.brarator.dag.DeviceSignature
import com.brarator.dag.DeviceStatement
import com.brarator.dag.JsonUtil
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.Hashes
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.Params
import com.brarator.protocol.asciiBytes
import com.brarator.protocol.b64
import com.brarator.protocol.short6
import com.brarator.protocol.unb64
import com.brarator.protocol.utf8Bytes
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue

/**
 * Invite and pairing tokens: building a UOV-signed token, answering it with a
 * handshake on the joining side, and admitting the newcomer on the inviter's
 * side.
 */
class InviteService(
    private val node: ChatNode,
    /** log callback */
    private val log: (String) -> Unit,
) {
    /** Called with the hash of each admitted user or device. */
    @Volatile var onAdmitted: ((ByteArray) -> Unit)? = null

    /** The network and key bundle to hand over after a processed handshake. */
    data class HandshakeResult(val networkId: ByteArray, val bundle: String)

    /**
     * A pairing waiting for the user on this device to compare the codes shown
     * on both screens; the pairing bundle is handed over only after confirmation.
     */
    class PairingRequest(
        val device: ByteArray,
        val name: String,
        val code: String,
        val at: Long,
    ) {
        /**
         * Null means still waiting. answerPairing sets true or false before releasing the latch,
         * and volatile makes that value visible to the thread the latch wakes.
         */
        @Volatile
        var confirmed: Boolean? = null
        /** Fires when the user answers on this device; the flow thread waits on it. */
        val answered = java.util.concurrent.CountDownLatch(1)
    }

    /**
     * Requests awaiting an answer, guarded by synchronizing on the list itself. processPairing
     * adds and removes entries while answerPairing and pendingPairings read them from other
     * threads.
     */
    private val pairing = java.util.ArrayList<PairingRequest>()

    /** Unfinished pairings still awaiting a confirm/reject tap on this device. */
    fun pendingPairings(): List<PairingRequest> =
        synchronized(pairing) { pairing.filter { it.confirmed == null } }

    /** The user's answer to a pending pairing (tapped on this device). */
    fun answerPairing(device: ByteArray, confirm: Boolean): Boolean {
        synchronized(pairing) {
            // Only an unanswered request for this exact device hash matches. A second tap after an
            // answer, or a device no longer pending, returns false and changes nothing.
            val request = pairing.firstOrNull { it.confirmed == null && it.device.contentEquals(device) } ?: return false
            request.confirmed = confirm
            // The answer is set before counting down, because the waiter in processPairing reads
            // confirmed as soon as await returns.
            request.answered.countDown()
            return true
        }
    }

    /** The human name sent when this device pairs itself. */
    @Volatile var deviceName: String =
        try { java.net.InetAddress.getLocalHost().hostName } catch (_: Exception) { "" }

    /** Build a signed invite token granting {@code networkPerms} on a network. */
    fun buildInviteToken(
        networkIdHash: ByteArray,
        networkPerms: Int,
        username: String,
        first: String,
        last: String,
        replaces: ByteArray? = null,
        replacesText: String? = null,
    ): String {
        // Tokens stay valid for 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms are added to the
        // current clock. The joiner and the inviter both compare against this same signed value.
        val expiry = now() + (24 * 60 * 60 * 1000L) // 24h
        // An explicit text wins over the byte form. With neither, Replaces is the empty string,
        // which is also invitePayload's default.
        val replacingB64 = replacesText ?: replaces?.let { b64(it) } ?: ""
        val payload = invitePayload(
            node.myUserHash, networkIdHash, expiry, networkPerms,
            username, first, last, replacingB64,
        )
        // The signature covers only the canonical payload. The public keys and the InviterUser row
        // added below are unsigned; the joiner checks them against InviterHash instead.
        val uovSig = node.identity.sign(payload)
        val token = JsonObject()
        token["InviterHash"] = b64(node.myUserHash)
        token["NetworkIdHash"] = b64(networkIdHash)
        token["Expiry"] = expiry
        token["NetworkPerms"] = networkPerms
        token["UOVSig"] = b64(uovSig)
        token["InviterUovPub"] = b64(node.identity.uovPub)
        token["InviterKemPub"] = b64(node.identity.kemPub)
        // The inviter's own User command, serialized as a one-element command list and re-parsed
        // so it embeds as a JSON array rather than a string.
        token["InviterUser"] = JsonNode.parse(DagTransactionCommand.listToJson(listOf(node.selfUserCommand())))
        token["AssignedUsername"] = username
        token["AssignedFirstName"] = first
        token["AssignedLastName"] = last
        // Repeated in the token so the joiner can rebuild the exact signed payload. Changing it in
        // transit changes namesHash and breaks the signature.
        token["Replaces"] = replacingB64
        return token.toJsonString()
    }

    /**
     * Build a pairing token: "pair the caller into my person". It is an invite
     * token minted against the zero network, naming the person inside
     * {@code Replaces}, with zero perms and empty names, signed exactly like an
     * invite.
     */
    fun buildPairingToken(): String =
        buildInviteToken(ByteArray(32), 0, "", "", "", null, PairPrefix + b64(node.myPersonHash))

    /** Answer a received invite token with a signed handshake reply, or null if the token doesn't verify. */
    fun generateHandshake(token: String): String? {
        // A missing required field throws from !!, and malformed JSON throws from parsing. The
        // catch at the end turns both into a logged null, so callers only ever see a reply or
        // null.
        try {
            val tokenNode = JsonNode.parse(token) ?: throw IllegalArgumentException("bad token")
            val obj = tokenNode.asObject()
            val inviterHash = JsonUtil.bytesOrNull(obj, "InviterHash")
            val networkIdHash = JsonUtil.bytesOrNull(obj, "NetworkIdHash")!!
            val expiry = JsonUtil.longOr(obj, "Expiry", 0L)
            val networkPerms = JsonUtil.longOr(obj, "NetworkPerms", 0L).toInt()
            val uovSig = JsonUtil.bytesOrNull(obj, "UOVSig")!!
            val inviterUovPub = JsonUtil.bytesOrNull(obj, "InviterUovPub")!!
            val inviterKemPub = JsonUtil.bytesOrNull(obj, "InviterKemPub")!!
            val assignedUsername = obj["AssignedUsername"]?.string ?: ""
            val assignedFirstName = obj["AssignedFirstName"]?.string ?: ""
            val assignedLastName = obj["AssignedLastName"]?.string ?: ""
            val replacesB64 = obj["Replaces"]?.string ?: ""

            // Expiry defaults to 0 when absent, so a token without one counts as expired.
            if (now() > expiry) { log("[Invite] Token expired."); return null }
            // Binds the shipped key to the claimed inviter: the id of InviterUovPub must equal
            // InviterHash. A missing InviterHash compares unequal here, which is why inviterHash!!
            // below cannot throw.
            if (!Hashes.id(inviterUovPub).contentEquals(inviterHash)) {
                log("[Invite] Inviter hash mismatch."); return null
            }
            // Rebuilt from the token's own fields with the same function the inviter used. Any
            // edited field, name or expiry yields different bytes and fails verification.
            val payload = invitePayload(
                inviterHash!!, networkIdHash, expiry, networkPerms,
                assignedUsername, assignedFirstName, assignedLastName, replacesB64,
            )
            if (!KeyCodec.uovVerify(inviterUovPub, payload, uovSig)) {
                log("[Invite] Invalid invite signature."); return null
            }
            // The embedded User row must carry the same hash, and introduceUser must accept it
            // together with both keys, before the inviter counts as a known user.
            val inviterUserElement = obj["InviterUser"]!!
            val inviterUserRow = DagTransactionCommand.listFromJson(inviterUserElement.toJsonString())
                .firstOrNull { it.table == "User" }
            if (inviterUserRow == null ||
                !JsonUtil.toBytes(inviterUserRow.data["PublicKeyHash"]).contentEquals(inviterHash) ||
                !node.introduceUser(inviterUovPub, inviterKemPub, inviterUserRow)
            ) { log("[Invite] Inviter identity does not verify."); return null }

            // Null for a normal invite. For a pairing token, it is the 32-byte person hash taken
            // from Replaces.
            val pairTarget = pairingPerson(networkIdHash, replacesB64)
            // Cleared on every attempt, so a code from an earlier pairing token is never shown for
            // a later token or a normal invite.
            joinerPairingCode = null
            if (pairTarget != null) {
                // A device already in networks as another person can't become
                // this person's device.
                if (node.myNetworks().isNotEmpty() && !node.myPersonHash.contentEquals(pairTarget)) {
                    log("[Pairing] This device already belongs to networks as someone else; it can't become another person's device.")
                    return null
                }
                // The same code is shown on the sponsoring device; the user
                // compares both before confirming there.
                joinerPairingCode = pairingCode(uovSig, node.myUserHash)
                log("[Pairing] Pairing code: $joinerPairingCode - check that your other device shows the same.")
            }

            // A normal invite joins as our person; a pairing joins as this
            // device's own user.
            val joiningAs = if (pairTarget == null) node.myPersonHash else node.myUserHash
            // publicIdentityOf gives the User command and the UOV and KEM public keys for the hash
            // as first, second and third. Without them no reply can be built.
            val myIdentity = node.publicIdentityOf(joiningAs)
            if (myIdentity == null) { log("[Invite] We don't hold our person's public keys yet."); return null }
            val txCommands = mutableListOf(myIdentity.first)
            // Only a normal invite sends our profile. A paired device joins with its bare User
            // row, which processHandshake accepts since the profile is optional.
            val selfProfileCmd = if (pairTarget == null) node.selfProfileCommand() else null
            if (selfProfileCmd != null) txCommands.add(selfProfileCmd)

            // Every token field is echoed unchanged so the inviter can rebuild and verify its own
            // signature over them.
            val reply = JsonObject()
            reply["UserTransaction"] = JsonNode.parse(DagTransactionCommand.listToJson(txCommands))
            reply["UovPub"] = b64(myIdentity.second)
            reply["KemPub"] = b64(myIdentity.third)
            reply["InviterHash"] = b64(inviterHash)
            reply["NetworkIdHash"] = b64(networkIdHash)
            reply["Expiry"] = expiry
            reply["NetworkPerms"] = networkPerms
            reply["AssignedUsername"] = assignedUsername
            reply["AssignedFirstName"] = assignedFirstName
            reply["AssignedLastName"] = assignedLastName
            reply["Replaces"] = replacesB64
            reply["UOVSig"] = b64(uovSig)
            if (pairTarget != null) {
                // The sponsor refuses the pairing unless this consent is exactly 96 bytes and the
                // device name sent next is at most 64 characters.
                reply["Consent"] = b64(node.deviceConsent(pairTarget))
                reply["DeviceName"] = deviceName
            } else if (!joiningAs.contentEquals(node.myUserHash)) {
                // Joining as our person from a device key: send this device's
                // own identity and the device chain tying it to the person.
                val selfIdentity = node.publicIdentityOf(node.myUserHash)
                // If this device's own identity isn't held, the reply goes out without DeviceUser
                // or DeviceChain, and the inviter then carries no device list.
                if (selfIdentity != null) {
                    reply["DeviceUser"] = JsonNode.parse(DagTransactionCommand.listToJson(listOf(selfIdentity.first)))
                    reply["DeviceUovPub"] = b64(selfIdentity.second)
                    reply["DeviceKemPub"] = b64(selfIdentity.third)
                    val chainOut = JsonArray()
                    // Each chain entry is stored as a JSON string holding the statement envelope.
                    // carryJoinersDevices reads them back with element.string and
                    // fromEnvelopeJson.
                    for ((stmt, sigs) in node.myChain()) chainOut.add(JsonValue.create(DeviceStatement.toEnvelopeJson(stmt, sigs)))
                    reply["DeviceChain"] = chainOut
                }
            }
            return reply.toJsonString()
        } catch (e: Exception) {
            log("[Invite] Handshake generation failed: ${e.message}")
            return null
        }
    }

    /** The pairing code this device derived from its last pairing token, if any. */
    @Volatile var joinerPairingCode: String? = null
        /**
         * Written only by generateHandshake. It is volatile so that a thread reading it sees the
         * latest code or null.
         */
        private set

    /** The inviter's side: validate a handshake reply and admit the newcomer, or on a pairing token add the device. */
    fun processHandshake(handshakeJson: String): HandshakeResult? {
        // Same error policy as generateHandshake: missing fields or bad JSON end in a logged null.
        try {
            val replyNode = JsonNode.parse(handshakeJson) ?: throw IllegalArgumentException("bad handshake")
            val obj = replyNode.asObject()
            val userTransactionJson = obj["UserTransaction"]!!.toJsonString()
            val inviterHash = JsonUtil.bytesOrNull(obj, "InviterHash")
            val networkIdHash = JsonUtil.bytesOrNull(obj, "NetworkIdHash")!!
            val expiry = JsonUtil.longOr(obj, "Expiry", 0L)
            val networkPerms = JsonUtil.longOr(obj, "NetworkPerms", 0L).toInt()
            val uovSig = JsonUtil.bytesOrNull(obj, "UOVSig")!!
            val assignedUsername = obj["AssignedUsername"]?.string ?: ""
            val assignedFirstName = obj["AssignedFirstName"]?.string ?: ""
            val assignedLastName = obj["AssignedLastName"]?.string ?: ""
            val replacesB64 = obj["Replaces"]?.string ?: ""

            // Only the user whose hash signed the token may process its reply. A missing
            // InviterHash also fails here.
            if (!node.myUserHash.contentEquals(inviterHash)) {
                log("[Invite] Handshake intended for someone else."); return null
            }
            // Rebuilt with our own hash and verified with our own key. Only a token this identity
            // signed, with every echoed field untouched, gets past this check.
            val payload = invitePayload(
                node.myUserHash, networkIdHash, expiry, networkPerms,
                assignedUsername, assignedFirstName, assignedLastName, replacesB64,
            )
            if (!KeyCodec.uovVerify(node.identity.uovPub, payload, uovSig)) {
                log("[Invite] Signature invalid on returned token."); return null
            }
            // The signature binds the perms as a single byte; accept only
            // values that byte fully describes.
            if (networkPerms !in 0..0xFF) {
                // Example: perms 257 (0x101) signs as the byte 0x01, the same as perms 1. Without
                // this range check, a signature over perms 1 would also let the grant below write
                // 257.
                log("[Invite] Returned token carries perms outside the signed range; refusing."); return null
            }
            // The expiry checked here is the signed one, so editing the reply cannot extend it.
            if (now() > expiry) { log("[Invite] Returned token expired."); return null }

            // The reply carries exactly one User plus optionally that user's
            // own profile. Refuse anything else, and refuse a profile that is
            // not self-certifying.
            val commands = DagTransactionCommand.listFromJson(userTransactionJson)
            // Example: [User] or [User, UserProfile] passes. [User, User] fails the first test,
            // and [User, NetworkACL] fails the last because 1 + 0 differs from 2.
            val userCommands = commands.filter { it.table == "User" }
            val profileCommands = commands.filter { it.table == "UserProfile" }
            if (userCommands.size != 1 || profileCommands.size > 1 || userCommands.size + profileCommands.size != commands.size) {
                log("[Invite] Handshake carried unexpected commands; refusing."); return null
            }
            val newUserCmd = userCommands[0]
            val newUserHash = JsonUtil.toBytes(newUserCmd.data["PublicKeyHash"])
            val uovPub = JsonUtil.bytesOrNull(obj, "UovPub")
            val kemPub = JsonUtil.bytesOrNull(obj, "KemPub")
            // The new user's hash comes from the row itself, and the id of the shipped UovPub must
            // equal it, so the row cannot claim someone else's hash.
            if (newUserHash == null || uovPub == null || kemPub == null || !Hashes.id(uovPub).contentEquals(newUserHash)) {
                log("[Invite] Handshake identity is not self-certifying; refusing."); return null
            }
            // A profile row may only describe the user being admitted.
            if (profileCommands.size == 1 &&
                !JsonUtil.toBytes(profileCommands[0].data["PublicKeyHash"]).contentEquals(newUserHash)) {
                log("[Invite] Handshake profile is for someone else; refusing.")
                return null
            }

            // Note whether this user already holds a seat on the network.
            val alreadyMember = node.read { db ->
                db.queryFirst("SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                    arrayOf(networkIdHash, newUserHash)) { true } ?: false
            }
            // The flag only feeds this log line. The grant below still runs, and its outcome
            // decides whether keys are handed over.
            if (alreadyMember) {
                log("[Invite] ${short6(newUserHash)} is already a member; not re-granting.")
            }

            // Register the newcomer's keys, which must match its signed User row, with its profile.
            if (!node.introduceUser(uovPub, kemPub, newUserCmd, profileCommands.firstOrNull())) {
                log("[Invite] Newcomer keys do not match their signed User row; refusing.")
                return null
            }

            // Pairing-token branch: a device asks to become one of ours.
            val pairTarget = pairingPerson(networkIdHash, replacesB64)
            // Runs after introduceUser, so a pairing device's keys are already registered. The
            // pairing branch returns its own result and never writes a network grant.
            if (pairTarget != null) return processPairing(pairTarget, newUserHash, obj, uovSig)

            // The network's key bundle, handed over once the newcomer is admitted.
            val bundle = node.buildKeyBundle(networkIdHash)
            if (replacesB64.isNotEmpty()) {
                // For a normal token, Replaces holds the base64 hash of the member being replaced.
                val oldUserHash = unb64(replacesB64)
                // Replace the old member's key with the newcomer's; a refused
                // replacement hands over nothing.
                if (!node.replaceMemberKey(
                        networkIdHash, oldUserHash, newUserCmd,
                        if (assignedUsername.isNotEmpty()) assignedUsername else null,
                    )
                ) {
                    log("[Invite] replacing ${short6(oldUserHash)}'s key was refused; not handing over any keys.")
                    return null
                }
                // Here the newcomer takes over the old seat, so no NetworkACL row or device list
                // is written. The assigned username, if any, went to replaceMemberKey instead.
                onAdmitted?.invoke(newUserHash)
                log("[Invite] Handshake complete - ${short6(newUserHash)} took over ${short6(oldUserHash)}'s seat.")
                // Without a bundle the replacement still stands, but the caller gets null.
                return if (bundle != null) HandshakeResult(networkIdHash, bundle) else null
            }

            // The User row and the NetworkACL row go in one transaction, so the network learns the
            // user and its seat together. The perms are already known to fit in one byte.
            val txGrants = mutableListOf<DagTransactionCommand>()
            txGrants.add(newUserCmd)
            txGrants.add(
                DagTransactionCommand.create(
                    "NetworkACL",
                    "NetworkIdHash" to b64(networkIdHash),
                    "UserHash" to b64(newUserHash),
                    "Perms" to networkPerms.toLong(),
                )
            )
            // Hand over keys only if the grant went through or the newcomer
            // already holds an active seat.
            val submitted = node.submitNetworkTx(networkIdHash, txGrants)
            // Read after submitting, so a refused submit still counts as granted when the user
            // already holds a row with Perms >= 0 from an earlier admission.
            val granted = node.read { db ->
                db.queryFirst(
                    "SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ? AND Perms >= 0",
                    arrayOf(networkIdHash, newUserHash),
                ) { true } ?: false
            }
            if (!submitted && !granted) {
                log("[Invite] Our grant for ${short6(newUserHash)} was refused; not handing over any keys.")
                return null
            }
            // The callback, device carrying and naming happen only on a fresh grant. An existing
            // seat just receives the bundle again.
            if (submitted) {
                onAdmitted?.invoke(newUserHash)
                // Carry the newcomer's device list, if it sent one.
                carryJoinersDevices(obj, networkIdHash, newUserHash)
            }
            // Name the seat in the roster: the assigned name, else the newcomer's own profile. A
            // taken or invalid name is not fatal (the admission already happened) but must not be silent.
            val own = if (assignedUsername.isEmpty()) profileCommands.firstOrNull()?.data else null
            val seatName = own?.get("Username") as? String ?: assignedUsername
            if (seatName.isNotEmpty() && submitted &&
                !node.setMemberName(
                    networkIdHash, newUserHash, seatName,
                    own?.get("FirstName") as? String ?: assignedFirstName, own?.get("LastName") as? String ?: assignedLastName,
                )
            ) {
                log("[Invite] could not name ${short6(newUserHash)} @${seatName} (taken, or invalid)")
            }
            log("[Invite] Handshake complete - newcomer granted access.")
            return if (bundle != null) HandshakeResult(networkIdHash, bundle) else null
        } catch (e: Exception) {
            log("[Invite] Failed to process handshake: ${e.message}")
            return null
        }
    }

    /**
     * The sponsor side of pairing. Only a device asking to join our own person
     * is considered; a pending request shows a code that must match the
     * joiner's screen, and the pairing bundle is handed over only after the
     * user confirms it on this device within {@code PairingConfirmMs}.
     */
    private fun processPairing(person: ByteArray, device: ByteArray, obj: JsonObject, tokenSig: ByteArray): HandshakeResult? {
        // The token named a person in Replaces, and only our own person hash may sponsor, even
        // though the token signature already verified.
        if (!person.contentEquals(node.myPersonHash)) {
            log("[Pairing] handshake names another person; refusing.")
            return null
        }
        val consent = JsonUtil.bytesOrNull(obj, "Consent")
        val deviceName = obj["DeviceName"]?.string ?: ""
        // The length is checked before trimming, so a name padded to 64 characters passes and its
        // padding is then trimmed away.
        if (consent == null || consent.size != 96 || deviceName.length > 64) {
            log("[Pairing] handshake without a valid consent; refusing.")
            return null
        }
        // Computed from the token signature and the device's hash exactly as the joiner computed
        // joinerPairingCode, so the user can compare both screens.
        val request = PairingRequest(device, deviceName.trim(), pairingCode(tokenSig, device), now())
        synchronized(pairing) {
            // Each new request first drops answered entries and those older than PairingConfirmMs.
            // A second concurrent request from the same device then returns null at once, without
            // waiting.
            pairing.removeAll { it.confirmed != null || now() - it.at > PairingConfirmMs }
            if (pairing.any { it.device.contentEquals(device) }) return null
            pairing.add(request)
        }
        log("[Pairing] device ${short6(device)} (\"${request.name}\") asks to become one of yours - code ${request.code}. Confirm it on this device.")
        // Blocks this thread for up to 150,000 ms (two and a half minutes) until answerPairing
        // releases the latch. await returns false on timeout.
        val answered = request.answered.await(PairingConfirmMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Removed either way, so the device can try again with a fresh request.
        synchronized(pairing) { pairing.remove(request) }
        if (!answered || request.confirmed != true) {
            log("[Pairing] device ${short6(device)} was ${if (answered) "declined" else "not confirmed in time"}; nothing handed over.")
            return null
        }
        // addDevice returns a pair whose two parts feed buildPairingBundle. Null means the node
        // refused the device and has already logged why.
        val added = node.addDevice(device, request.name, consent)
        if (added == null) {
            log("[Pairing] could not add device ${short6(device)} (see above)")
            return null
        }
        onAdmitted?.invoke(device)
        log("[Pairing] device ${short6(device)} added - handing over the keys.")
        // The network id is the same 32 zero bytes the pairing token carries. The bundle is the
        // pairing bundle, not a network key bundle.
        return HandshakeResult(ByteArray(32), node.buildPairingBundle(added.first, added.second))
    }

    /**
     * Carries the newcomer's device list onto the network: its device user
     * must verify, and every statement must be about the newcomer.
     */
    private fun carryJoinersDevices(obj: JsonObject, networkId: ByteArray, person: ByteArray) {
        try {
            // Without a DeviceChain there is nothing to carry. A chain with 0 or more than 64
            // entries is ignored the same way.
            val chainArr = obj["DeviceChain"] as? JsonArray ?: return
            if (chainArr.count == 0 || chainArr.count > 64) return
            // Exactly one User row is accepted: singleOrNull yields null for none or several,
            // which is refused below. A missing DeviceUser throws and ends in the catch.
            val deviceUserCmds = DagTransactionCommand.listFromJson(obj["DeviceUser"]!!.toJsonString())
                .filter { it.table == "User" }
                .singleOrNull()
            val uovPub = JsonUtil.bytesOrNull(obj, "DeviceUovPub")
            val kemPub = JsonUtil.bytesOrNull(obj, "DeviceKemPub")
            // Trust the device user row only if its keys match it.
            if (deviceUserCmds == null || uovPub == null || kemPub == null ||
                !node.introduceUser(uovPub, kemPub, deviceUserCmds)) {
                log("[Invite] the newcomer's device keys do not verify; not carrying its device list.")
                return
            }
            val stmts = ArrayList<Pair<DeviceStatement, List<DeviceSignature>>>()
            // A single statement about anyone else aborts the whole list, so nothing is carried
            // partially.
            for (element in chainArr) {
                val parsed = DeviceStatement.fromEnvelopeJson(element?.string)
                // Every statement must be about the person joining.
                if (parsed == null || !parsed.first.person.contentEquals(person)) {
                    log("[Invite] the newcomer's device list is not about them; not carrying it.")
                    return
                }
                stmts.add(parsed)
            }
            // carryStatements reports how many statements it accepted, and that count is only
            // logged.
            val accepted = node.carryStatements(networkId, stmts)
            log("[Invite] carried the newcomer's device list ($accepted statement(s)).")
        } catch (e: Exception) {
            // Errors here are logged and swallowed, because the newcomer's admission has already
            // happened and stands.
            log("[Invite] malformed device list from the newcomer: ${e.message}")
        }
    }

    companion object {
        /**
         * Marks a pairing token's Replaces value. pairingPerson needs both this prefix and an
         * all-zero network id.
         */
        const val PairPrefix = "pair:"
        /** How long a pairing request waits for the user's confirmation. */
        const val PairingConfirmMs = 150_000L

        /**
         * The single clock source for minting expiries, checking them, and ageing pairing
         * requests.
         */
        private fun now(): Long = Clock.nowMs()

        /**
         * The 6-digit code both screens show during a pairing, shown as
         * "123 456". It is derived from the token's signature and the device
         * hash, which both sides hold.
         */
        fun pairingCode(tokenSignature: ByteArray, device: ByteArray): String {
            // Four bytes are derived under a label of their own, so the code never equals key
            // material derived from the same input for other purposes.
            val material = Hashes.kdf(ByteUtil.concat(tokenSignature, device), "brarator/pair-code/v1", 4)
            // The four bytes fold big-endian into a number below 2^32, which is reduced mod
            // 1,000,000. For example, bytes 00 01 E2 40 give 123456, and FF FF FF FF give
            // 4294967295, which becomes 967295.
            val number = material.fold(0L) { acc, v -> (acc shl 8) or (v.toLong() and 0xFF) } % 1_000_000L
            // Zero-padded to six digits, so 42 becomes "000042" and is shown as "000 042".
            val s = number.toString().padStart(6, '0')
            return "${s.substring(0, 3)} ${s.substring(3)}"
        }

        /** The person behind a pairing token, or null for a normal invite. */
        private fun pairingPerson(networkId: ByteArray, replacesB64: String): ByteArray? {
            // Both markers are required. An all-zero network id with an ordinary Replaces, or a
            // "pair:" value on a real network, is treated as a normal invite.
            if (!networkId.all { it.toInt() == 0 } || !replacesB64.startsWith(PairPrefix)) return null
            // The remainder must decode to exactly 32 bytes. Bad base64 or any other length yields
            // null, so the token is handled as a normal invite rather than an error.
            return try { unb64(replacesB64.substring(PairPrefix.length)).takeIf { it.size == 32 } } catch (_: Exception) { null }
        }

        /** Canonical signed bytes of an invite token. */
        private fun invitePayload(
            inviterHash: ByteArray, networkIdHash: ByteArray, expiry: Long, networkPerms: Int,
            assignedUsername: String, assignedFirstName: String, assignedLastName: String, replacesB64: String = "",
        ): ByteArray {
            // Names and Replaces are joined with NUL separators before hashing, so "ab"+"c" and
            // "a"+"bc" hash differently. The 32-byte result keeps variable-length text out of the
            // payload layout.
            val namesHash = Hashes.kdf(
                "$assignedUsername\u0000$assignedFirstName\u0000$assignedLastName\u0000$replacesB64".utf8Bytes(),
                "brarator/invite-names/v2", 32,
            )
            // Layout: domain label, inviter hash, network id hash, expiry via Params.leLong, perms
            // as one byte, then the names hash. toByte keeps only the low 8 bits of the perms.
            return ByteUtil.concat(
                "brarator/invite/v2".asciiBytes(), inviterHash, networkIdHash,
                Params.leLong(expiry), byteArrayOf(networkPerms.toByte()), namesHash,
            )
        }

        /** Debug: graft extra commands into a handshake's UserTransaction. */
        fun debugInjectHandshakeCommands(handshakeJson: String, extraCommandsJson: String): String {
            // Appends deep clones of each element of the extra JSON array to the handshake's
            // UserTransaction array and reserializes the result. processHandshake refuses any
            // reply whose commands go beyond one User and at most one UserProfile.
            val root = JsonNode.parse(handshakeJson)!!.asObject()
            val list = root["UserTransaction"]!!.asArray()
            for (e in JsonNode.parse(extraCommandsJson)!!.asArray()) list.add(e?.deepClone())
            return root.toJsonString()
        }
    }
}

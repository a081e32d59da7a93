/*
 * Coordinates invitations from both ends. The inviter side mints a signed token with
 * InviteService, serves it through InviteRendezvous and hands out the link; when a joiner's
 * handshake arrives it admits the joiner and serves the network keys until the joiner confirms.
 * The joiner side parses a link, fetches the token, answers it with a handshake, applies the keys
 * it gets back and confirms. When the inviter does not answer within a few seconds, the joiner
 * prepares a reply code (its own public addresses, sealed to the invitation) and an IPv4 sweep
 * offer towards the inviter's address; the inviter opens a reply code against its live
 * invitations and, once confirmed, sweeps or says hello towards the joiner. Every link attempt is
 * owned by the invitation's rendezvous id, so it stops once that invitation gets through.
 */
package com.brarator.app

import com.brarator.dag.ChatNode
import com.brarator.dag.JsonUtil
import com.brarator.net.DotNetIp
import com.brarator.net.EndpointRegistry
import com.brarator.net.HelloLinker
import com.brarator.net.InviteRendezvous
import com.brarator.net.PexWire
import com.brarator.net.StunMapping
import com.brarator.net.SweepMode
import com.brarator.net.SweepModePolicy
import com.brarator.net.SweepOrder
import com.brarator.net.SweepPlan
import com.brarator.net.SweepRate
import com.brarator.net.SweepRequest
import com.brarator.net.SweepTargets
import com.brarator.net.SweepToken
import com.brarator.net.SweepWire
import com.brarator.net.TransportHub
import com.brarator.net.UdpMeshTransport
import com.brarator.net.daemon
import com.brarator.net.tickCount64
import com.brarator.protocol.InviteKex
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.short6
import com.brarator.sync.SyncEngine
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The invite/join coordinator: hosting invitations, joining with a link, and the reply-code and
 * sweep steps that get an invitation through NATs and firewalls.
 */
class JoinService(
    private val node: ChatNode,
    private val invites: InviteService,
    private val rendezvous: InviteRendezvous,
    private val hub: TransportHub,
    private val engine: SyncEngine,
    private val log: (String) -> Unit,
) {
    /**
     * A link attempt the user is asked to confirm before it starts, since a sweep sends a lot of
     * small datagrams.
     *
     * @param target        the address the attempt goes to.
     * @param mode          "sweep", "knock" or "hello", as the sweep and hello status report it.
     * @param reason        why that mode was chosen.
     * @param bytesPerRound what one round of the attempt sends, headers included.
     */
    data class SweepOffer(
        val target: String,
        val mode: String,
        val reason: String,
        val bytesPerRound: Long,
    )

    /** The invite service this coordinator works with (pairing answers, device name). */
    val inviteService: InviteService get() = invites

    /** True from a started join until it completes or gives up. */
    @Volatile var inProgress = false
        private set

    /** Whether the last join got its keys and applied them. */
    @Volatile var lastJoinCompleted = false
        private set

    /**
     * The joiner's reply code for the inviter, once the inviter did not answer and this device
     * knows an address of its own. Null until then.
     */
    @Volatile var replyCode: String? = null
        private set

    /** The joiner's pending sweep towards the inviter, waiting for [confirmJoinSweep]. */
    @Volatile var joinSweepOffer: SweepOffer? = null
        private set

    /** Test-only: a JSON array of commands grafted into the next handshakes; empty = off. */
    @Volatile var evilExtraHandshakeCommands: String? = null

    /** Test-only: a username written over the one the token assigned; empty = off. */
    @Volatile var evilAssignedUsername: String? = null

    /** One join attempt, from its link until it completes or gives up. */
    private class Session(val invite: ParsedInvite, val rzvId: String, val startedAt: Long) {
        /** The fetched token, and when it arrived (monotonic ms). */
        @Volatile var token: String? = null
        @Volatile var tokenAt = 0L
        /** The handshake answering the token, re-sent until the keys arrive. */
        @Volatile var handshake: String? = null
        /** The inviter's user hash from the token. */
        @Volatile var inviter: ByteArray? = null
        /** The token is a pairing token: the keys come as a pairing bundle. */
        @Volatile var pairing = false
        @Volatile var finished = false
        /** Set by the first keys delivery, so a repeat is not applied twice. */
        val keysTaken = AtomicBoolean(false)
        // Driver-thread state: which link steps were already tried.
        var stunAsked = false
        var sweepChecked = false
        var helloTried = false
        var replyLogged = false
        /** The sweep behind [joinSweepOffer]. */
        @Volatile var sweep: SweepRequest? = null
    }

    /** Guards [session] and the joiner state published with it. */
    private val gate = Any()
    private var session: Session? = null

    /** Rendezvous ids of the invitations this node is hosting. */
    private val hosted = LinkedHashSet<String>()

    /** Invitations whose handshake is being or was processed; one admission per invitation. */
    private val admitting = HashSet<String>()

    init {
        rendezvous.onHandshakeReceived = { handshake, networkId, id -> onHandshake(handshake, networkId, id) }
        rendezvous.onJoinerProved = { id ->
            // The joiner got through over the invitation itself: any sweep or hello for it is moot.
            hub.udpTransport?.stopAttemptsFor(id, "the joiner got through")
        }
        rendezvous.onJoinerConfirmed = { id ->
            synchronized(hosted) { hosted.remove(id) }
            engine.kick()
        }
        rendezvous.onNetworkKeysReceived = { bundle, id -> onNetworkKeys(bundle, id) }
    }

    // ------------------------------------------------------------------ //
    // inviter
    // ------------------------------------------------------------------ //

    /**
     * Mints an invite for [networkId] granting [perms], names the seat [username] (with first and
     * last names), serves it and returns the link. With [replaceMember] the newcomer takes over
     * that member's seat instead of getting a new one.
     */
    fun host(
        networkId: ByteArray,
        perms: Int,
        username: String = "",
        firstName: String = "",
        lastName: String = "",
        replaceMember: ByteArray? = null,
    ): String = serve(invites.buildInviteToken(networkId, perms, username, firstName, lastName, replaceMember))

    /**
     * Hosts an invite whose newcomer takes over the key [replacesRoot]; [label] is the username
     * the seat gets (empty keeps the old one).
     */
    fun host(networkId: ByteArray, perms: Int, label: String, replacesRoot: ByteArray): String =
        host(networkId, perms, label, "", "", replacesRoot)

    /** Serves a pairing token (a new device joins this person) and returns its link. */
    fun hostPairing(): String = serve(invites.buildPairingToken())

    /** Stops serving every invitation and the link attempts started for them. */
    fun stopHosting() {
        val ids = synchronized(hosted) { hosted.toList().also { hosted.clear() } }
        val udp = hub.udpTransport
        for (id in ids) udp?.stopAttemptsFor(id, "stopped sharing invitations")
        rendezvous.stopServing()
    }

    /**
     * Serves [token] and builds its link from our public endpoints. A per-contact IPv4 mapping
     * has no fixed outside port, so the link then says the port varies.
     */
    private fun serve(token: String): String {
        val (secret, commitment) = rendezvous.serve(token)
        synchronized(hosted) { hosted.add(InviteKex.rendezvousId(secret, commitment)) }
        return InviteLinks.buildInvite(
            secret, commitment, hub.publicEndpoints(),
            hub.endpoints?.publicMapping == StunMapping.Dependent,
        )
    }

    /**
     * A joiner's handshake arrived on invitation [id]. Admission can block (a pairing waits for
     * the user's answer), so it runs on its own thread; on success the keys are served.
     */
    private fun onHandshake(handshake: String, networkId: ByteArray, id: String) {
        if (!synchronized(admitting) { admitting.add(id) }) return
        daemon("invite-admit") {
            try {
                // The handshake must answer the invitation it came in on. An empty id means the
                // served token had none to compare with.
                val answered = JsonUtil.bytesOrNull(JsonNode.parse(handshake)!!.asObject(), "NetworkIdHash")
                if (networkId.isNotEmpty() && (answered == null || !answered.contentEquals(networkId))) {
                    log("[Invite] the handshake on invite $id answers another invitation; refusing.")
                    return@daemon
                }
                val result = invites.processHandshake(handshake)
                if (result == null) {
                    log("[Invite] the handshake on invite $id was refused; no keys handed over.")
                    return@daemon
                }
                log("[Step] New member verified - sending the network keys...")
                rendezvous.serveKeys(id, result.bundle)
                engine.kick()
            } catch (e: Exception) {
                log("[Invite] could not process the handshake on invite $id: ${e.message}")
            }
        }
    }

    /**
     * Opens a joiner's reply code and describes the link attempt accepting it would start.
     * Returns the offer, or null and the reason it can't be used.
     */
    fun previewReplyCode(code: String): Pair<SweepOffer?, String?> {
        val (match, refusal) = matchReplyCode(code)
        if (match == null) return Pair(null, refusal)
        val (sweep, sweepRefusal) = replySweep(match)
        if (sweep != null) return Pair(offerOf(sweep), null)
        val hello = replyHello(match)
        if (hello != null) return Pair(helloOffer(hello), null)
        return Pair(null, sweepRefusal ?: NoAddress)
    }

    /**
     * Accepts a joiner's reply code: says hello to its IPv6 address and sweeps its IPv4 one, as
     * the code allows. Returns null once an attempt runs, else the reason none could start.
     */
    fun acceptReplyCode(code: String): String? {
        val (match, refusal) = matchReplyCode(code)
        if (match == null) return refusal
        val udp = hub.udpTransport ?: return NotRunning
        val (sweep, sweepRefusal) = replySweep(match)
        val hello = replyHello(match)
        if (sweep == null && hello == null) return sweepRefusal ?: NoAddress
        var started = false
        var error: String? = sweepRefusal
        // Both may run for one invitation: the sweeper linking it over IPv4 stops its hello.
        if (hello != null) {
            val e = udp.startHelloV6(HelloLinker.SlotInvite, hello, match.id)
            if (e == null) started = true else if (error == null) error = e
        }
        if (sweep != null) {
            val e = udp.startSweep(sweep)
            if (e == null) started = true else error = e
        }
        if (!started) return error ?: NoAddress
        log("[Invite] reply code accepted for invite ${match.id}: trying to reach the joiner")
        return null
    }

    /** A reply code opened under one of our live invitations. */
    private class ReplyMatch(val id: String, val secret: ByteArray, val commitment: ByteArray, val reply: InviteReply)

    /** Tries [code] against every invitation still waiting for a joiner. */
    private fun matchReplyCode(code: String): Pair<ReplyMatch?, String?> {
        val text = code.trim()
        if (text.isEmpty()) return Pair(null, "Paste the reply code the other person sent you.")
        for ((id, secret, commitment) in rendezvous.pendingInvites()) {
            val reply = InviteReplyCode.open(secret, commitment, text) ?: continue
            return Pair(ReplyMatch(id, secret, commitment, reply), null)
        }
        return Pair(null, "That code doesn't belong to any invitation you are sharing right now.")
    }

    /** The IPv4 sweep towards a reply's address, or null and why (null too when it has none). */
    private fun replySweep(match: ReplyMatch): Pair<SweepRequest?, String?> {
        val address = match.reply.address ?: return Pair(null, null)
        val endpoints = hub.endpoints
        SweepTargets.refusal(address, endpoints?.publicV4Endpoint?.address, EndpointRegistry.localAddresses())
            ?.let { return Pair(null, it) }
        // Port 0 means the joiner's port changes per contact.
        val port = match.reply.port.takeIf { it in 1..65535 }
        val plan = SweepModePolicy.decide(endpoints?.publicMapping ?: StunMapping.Unknown, port, match.reply.mapping)
        return Pair(inviteSweep(address, listOfNotNull(port), match.secret, match.commitment, plan, match.id), null)
    }

    /** The reply's IPv6 endpoint, if it carries one. */
    private fun replyHello(match: ReplyMatch): InetSocketAddress? {
        val v6 = match.reply.v6 ?: return null
        return if (match.reply.v6Port in 1..65535) InetSocketAddress(v6, match.reply.v6Port) else null
    }

    // ------------------------------------------------------------------ //
    // joiner
    // ------------------------------------------------------------------ //

    /**
     * Starts joining with an invite [link]. Returns false for a link that doesn't parse or a
     * fetch that could not start; true only means the attempt runs (see [inProgress]).
     */
    fun join(link: String): Boolean {
        val invite = InviteLinks.parseInvite(link)
        if (invite == null) {
            log("[Join] That is not an invite link.")
            return false
        }
        val s = Session(invite, InviteKex.rendezvousId(invite.secret, invite.commitment), tickCount64())
        val old = synchronized(gate) {
            val previous = session
            previous?.finished = true
            session = s
            replyCode = null
            joinSweepOffer = null
            lastJoinCompleted = false
            inProgress = true
            previous
        }
        if (old != null) hub.udpTransport?.stopAttemptsFor(old.rzvId, "a new join started")
        log("[Join] Joining with invite ${s.rzvId}...")
        try {
            rendezvous.fetch(invite.secret, invite.commitment, invite.ips) { token -> onToken(s, token) }
        } catch (e: Exception) {
            fail(s, "[Join] could not start the join: ${e.message}")
            return false
        }
        daemon("join-driver") { drive(s) }
        return true
    }

    /** Starts the pending sweep towards the inviter. Returns null once it runs, else why not. */
    fun confirmJoinSweep(): String? {
        val s = synchronized(gate) { session }
        val sweep = s?.sweep
        if (s == null || s.finished || joinSweepOffer == null || sweep == null) {
            return "There is no link attempt waiting to be confirmed."
        }
        val udp = hub.udpTransport ?: return NotRunning
        val error = udp.startSweep(sweep)
        if (error == null) {
            synchronized(gate) { if (session === s) joinSweepOffer = null }
            log("[Join] sweeping towards the inviter at ${DotNetIp.format(sweep.target)}")
        }
        return error
    }

    /**
     * Test-only: serve an impostor under someone else's invitation, with keys that don't match
     * its commitment, so a joiner must refuse it.
     */
    fun debugImpersonate(secret: ByteArray, commitment: ByteArray) {
        val token = invites.buildInviteToken(node.myNetworks().firstOrNull() ?: ByteArray(32), 0, "", "", "")
        rendezvous.debugServeImpostor(secret, commitment, token)
    }

    private fun current(s: Session): Boolean = !s.finished && synchronized(gate) { session === s }

    /**
     * Keeps a join moving once a second: re-asks for the token, and once the inviter has been
     * quiet for [ReplyGraceMs] prepares the reply code, the sweep offer and the IPv6 hello; after
     * the token, re-sends the handshake until the keys arrive. Gives up on the limits below.
     */
    private fun drive(s: Session) {
        while (current(s)) {
            val now = tickCount64()
            if (s.token == null) {
                // With a reply code out, the other person may still act on it for as long as a
                // link attempt may run.
                val limit = if (replyCode != null) AttemptMs else TokenWaitMs
                if (now - s.startedAt >= limit) {
                    fail(s, "[Join] Could not reach the inviter (is it online? links work once).")
                    return
                }
                rendezvous.resendRequest()
                if (now - s.startedAt >= ReplyGraceMs) prepareLinks(s)
            } else {
                if (now - s.tokenAt >= KeysWaitMs) {
                    fail(s, "[Join] Timed out waiting for the network keys.")
                    return
                }
                s.handshake?.let { rendezvous.sendHandshake(s.rzvId, it) }
            }
            try { Thread.sleep(1000) } catch (_: InterruptedException) { return }
        }
    }

    /** The steps for an inviter that does not answer directly; each is tried once or until it works. */
    private fun prepareLinks(s: Session) {
        val udp = hub.udpTransport ?: return
        if (!s.helloTried) {
            s.helloTried = true
            // Our hellos open our side of a firewall for the inviter's, which its reply-code
            // acceptance starts.
            val v6 = s.invite.ips.firstOrNull { it.startsWith("[") }?.let { PexWire.parse(it) }
            if (v6 != null) {
                udp.startHelloV6(HelloLinker.SlotJoin, v6, s.rzvId)?.let { log("[Join] no IPv6 hello to the inviter: $it") }
            }
        }
        if (replyCode == null) {
            val endpoints = hub.endpoints
            if (!s.stunAsked && endpoints?.publicV4Endpoint == null) {
                s.stunAsked = true
                udp.stun.refreshAndWait(UdpMeshTransport.StunDemandWaitMs)
            }
            val code = buildReplyCode(s)
            if (code != null) {
                synchronized(gate) { if (session === s && s.token == null) replyCode = code }
                if (!s.replyLogged) {
                    s.replyLogged = true
                    log("[Join] The inviter hasn't answered. If they are behind a firewall, send them this reply code: $code")
                }
            }
        }
        if (!s.sweepChecked) {
            s.sweepChecked = true
            val (sweep, refusal) = joinSweep(s)
            if (sweep != null) {
                s.sweep = sweep
                synchronized(gate) { if (session === s && s.token == null) joinSweepOffer = offerOf(sweep) }
            } else if (refusal != null) {
                log("[Join] no sweep towards the inviter: $refusal")
            }
        }
    }

    /**
     * Seals our reachability for this invitation: the public IPv4 endpoint with its mapping (port
     * 0 when the mapping changes per contact) and an advertised IPv6 address. Null while neither
     * is known.
     */
    private fun buildReplyCode(s: Session): String? {
        val endpoints = hub.endpoints ?: return null
        val v4 = endpoints.publicV4Endpoint
        val mapping = endpoints.publicMapping
        val v6 = EndpointRegistry.advertisedV6().firstOrNull()
        if (v4 == null && v6 == null) return null
        val reply = InviteReply(
            address = v4?.address,
            port = if (v4 == null || mapping == StunMapping.Dependent) 0 else v4.port,
            mapping = mapping,
            v6 = v6,
            v6Port = if (v6 != null) V6Port else 0,
        )
        return try {
            InviteReplyCode.seal(s.invite.secret, s.invite.commitment, reply)
        } catch (e: IllegalArgumentException) {
            log("[Join] could not make a reply code: ${e.message}")
            null
        }
    }

    /**
     * The sweep towards the inviter's IPv4 address from the link. A link whose port is unknown
     * comes from an inviter whose mapping changes per contact.
     */
    private fun joinSweep(s: Session): Pair<SweepRequest?, String?> {
        val v4 = s.invite.ips.firstOrNull { !it.startsWith("[") }?.let { PexWire.parse(it) } ?: return Pair(null, null)
        val address: InetAddress = v4.address ?: return Pair(null, null)
        val endpoints = hub.endpoints
        SweepTargets.refusal(address, endpoints?.publicV4Endpoint?.address, EndpointRegistry.localAddresses())
            ?.let { return Pair(null, it) }
        val port = if (s.invite.v4PortKnown) v4.port else null
        val theirs = if (s.invite.v4PortKnown) StunMapping.Unknown else StunMapping.Dependent
        val plan = SweepModePolicy.decide(endpoints?.publicMapping ?: StunMapping.Unknown, port, theirs)
        return Pair(inviteSweep(address, listOfNotNull(port), s.invite.secret, s.invite.commitment, plan, s.rzvId), null)
    }

    /**
     * The token arrived: answer it with our handshake. Verifying and building it touches the node,
     * so it runs off the rendezvous thread.
     */
    private fun onToken(s: Session, token: String) {
        val first = synchronized(gate) {
            if (session !== s || s.finished || s.token != null) false
            else {
                s.token = token
                s.tokenAt = tickCount64()
                // The invitation answered over the rendezvous; the NAT steps are moot.
                joinSweepOffer = null
                true
            }
        }
        if (!first) return
        hub.udpTransport?.stopAttemptsFor(s.rzvId, "the inviter answered")
        daemon("join-handshake") {
            try {
                val obj = JsonNode.parse(token)!!.asObject()
                s.inviter = JsonUtil.bytesOrNull(obj, "InviterHash")
                val network = JsonUtil.bytesOrNull(obj, "NetworkIdHash")
                s.pairing = network != null && network.all { it.toInt() == 0 } &&
                    (obj["Replaces"]?.string ?: "").startsWith(InviteService.PairPrefix)
                val handshake = invites.generateHandshake(token)
                if (handshake == null) {
                    fail(s, "[Join] The invite does not verify; not joining.")
                    return@daemon
                }
                val sent = tamper(handshake)
                s.handshake = sent
                log("[Step] Sending your keys to the inviter...")
                rendezvous.sendHandshake(s.rzvId, sent)
            } catch (e: Exception) {
                fail(s, "[Join] could not answer the invite: ${e.message}")
            }
        }
    }

    /** Test-only rewrites of an outgoing handshake, when set. */
    private fun tamper(handshake: String): String {
        var out = handshake
        val name = evilAssignedUsername
        if (!name.isNullOrEmpty()) {
            val obj = JsonNode.parse(out)!!.asObject()
            obj["AssignedUsername"] = name
            out = obj.toJsonString()
            log("[Evil] handshake renamed to @$name")
        }
        val extra = evilExtraHandshakeCommands
        if (!extra.isNullOrBlank()) {
            out = InviteService.debugInjectHandshakeCommands(out, extra)
            log("[Evil] extra commands grafted into the handshake")
        }
        return out
    }

    /**
     * The inviter's keys arrived for invitation [id]: apply them (a pairing bundle makes this
     * device one of the inviter's person), note the inviter as a member so sync can start before
     * the roster arrives, and confirm.
     */
    private fun onNetworkKeys(bundle: String, id: String) {
        val s = synchronized(gate) { session }
        if (s == null || s.rzvId != id || s.finished) return
        if (!s.keysTaken.compareAndSet(false, true)) return
        daemon("join-keys") {
            try {
                val inviter = s.inviter
                if (s.pairing) {
                    val networks: List<ByteArray>? = if (inviter != null) node.applyPairingBundle(bundle, inviter) else null
                    if (networks == null) {
                        fail(s, "[Join] The pairing bundle could not be applied.")
                        return@daemon
                    }
                    log("[Step] Paired - keys for ${networks.size} network(s).")
                } else {
                    val network = node.applyNetworkKeys(bundle)
                    if (inviter != null) node.noteBootstrapMember(network, inviter)
                    log("[Step] Joined network ${network.short6()}!")
                }
                rendezvous.confirmJoined(id)
                engine.kick()
                finish(s, true)
            } catch (e: Exception) {
                fail(s, "[Join] Failed to apply the network keys: ${e.message}")
            }
        }
    }

    private fun fail(s: Session, message: String) {
        log(message)
        finish(s, false)
    }

    /** Ends [s] once; the published state changes only while it is the current session. */
    private fun finish(s: Session, ok: Boolean) {
        val wasCurrent = synchronized(gate) {
            if (s.finished) return
            s.finished = true
            val live = session === s
            if (live) {
                joinSweepOffer = null
                // Completed is published before inProgress drops, so a poller that sees the join
                // end also sees how it ended.
                lastJoinCompleted = ok
                inProgress = false
            }
            live
        }
        if (wasCurrent) hub.udpTransport?.stopAttemptsFor(s.rzvId, if (ok) "joined" else "the join ended")
    }

    // ------------------------------------------------------------------ //
    // shared
    // ------------------------------------------------------------------ //

    /**
     * A sweep of kind "invite" owned by the invitation [owner]. Both sides send and accept the
     * same token, derived from the invitation's secret and commitment.
     */
    private fun inviteSweep(
        target: InetAddress,
        knownPorts: List<Int>,
        secret: ByteArray,
        commitment: ByteArray,
        plan: SweepPlan,
        owner: String,
    ): SweepRequest {
        val token = SweepToken.invite(secret, commitment)
        return SweepRequest(
            SweepKind, target, knownPorts,
            { _: Long -> token }, { _: Long -> listOf(token) },
            SweepRate.clamp(null), AttemptMs, plan.mode, plan.reason, owner,
        )
    }

    /** One round is the priority ports, plus the whole sweep range unless it only knocks. */
    private fun offerOf(sweep: SweepRequest): SweepOffer {
        val knock = sweep.mode == SweepMode.Knock
        val probes = SweepOrder.priority(sweep.knownPorts).size + (if (knock) 0 else SweepOrder.SweepSize)
        return SweepOffer(DotNetIp.format(sweep.target), if (knock) "knock" else "sweep", sweep.reason,
            probes.toLong() * ProbeWireBytes)
    }

    /** An IPv6 hello attempt sends one hello a round. */
    private fun helloOffer(target: InetSocketAddress): SweepOffer =
        SweepOffer("[${EndpointRegistry.stripScope(DotNetIp.format(target.address))}]:${target.port}",
            HelloLinker.ModeHello, HelloLinker.ReasonIpv6, HelloWireBytes.toLong())

    companion object {
        /** The sweep kind both sides' invitation attempts run under. */
        private const val SweepKind = "invite"

        /** Invitation link attempts run for 30 minutes at most, as long as the sweeper allows. */
        private const val AttemptMs = 1_800_000L

        /** How long the joiner waits for the inviter before preparing the NAT steps. */
        private const val ReplyGraceMs = 5_000L

        /** How long the joiner waits for the token when there is no reply code to act on. */
        private const val TokenWaitMs = 60_000L

        /** How long the joiner waits for the keys after the token; covers a pairing's confirmation. */
        private const val KeysWaitMs = 180_000L

        /** The IPv6 listen port, the one invite links carry. */
        private const val V6Port = 54346

        /** One sweep probe on the wire: the datagram plus UDP and IPv4 headers. */
        private const val ProbeWireBytes = SweepWire.Length + 8 + 20

        /** One hello on the wire: magic, kind and hash plus UDP and IPv6 headers. */
        private const val HelloWireBytes = 37 + 8 + 40

        private const val NotRunning = "Networking is not running."
        private const val NoAddress = "The code carries no address this device can reach."
    }
}

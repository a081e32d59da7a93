/*
 * Runs a two-phone network test. The phones first find each other over a side channel: UDP port
 * 54399 (group, subnet broadcast and unicast), or the Bluetooth pipe when overInternet is used.
 * One phone then becomes owner, creates a test network and hands a single-use invite to the other.
 * The test checks that both nodes see the membership, then polls the node until it reports a
 * confirmed transit key to the peer. Background threads (beacon and receive, or pump) share one
 * State with the session thread: they fill in peer identity, invite, status and clock samples, and
 * they repeat whatever outgoing and myStatus hold. Every sub-test goes through a recording
 * callback that tracks names, so an early exit still leaves each row with an outcome.
 */
package com.brarator.android.fieldtest

import android.net.wifi.WifiManager
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * **N. Network itself.**
 *
 * Finds the other phone over UDP 54399 (or over the Bluetooth pipe, via V),
 * makes or joins a shared test network with it, and checks that the two nodes
 * get a confirmed transit key with each other.
 *
 * Side-channel packet types: 13 hello, 14 invite, 15 status, 16 time request,
 * 17 time reply.
 */
object NetProbe {

    /**
     * Phase deadlines in milliseconds, each measured from the start of its own phase. Report texts
     * divide some of them by 1000, so RENDEZVOUS_MS 150_000 reads as "150 s".
     */
    private const val CHANNEL_MS = 60_000L
    private const val DELIVER_MS = 60_000L
    private const val HELLO_MS = 90_000L
    private const val INVITE_WAIT_MS = 150_000L
    /**
     * In joinerFlow, the wait for an already running join and the membership poll both measure
     * from the same joinStart, so together they share one 240 s budget.
     */
    private const val JOIN_MS = 240_000L
    /**
     * Upper bound of the closing wait for the peer to report "member"; a fixed 3 s wait always
     * follows it.
     */
    private const val LINGER_MS = 20_000L
    private const val RENDEZVOUS_MS = 150_000L
    private const val TRANSIT_MS = 90_000L

    /** The sub-tests it records. The full list so a thrown error can mark
     *  the ones it never reached SKIPPED rather than leaving them dangling. */
    private val NAMES = listOf(
        "net.peer", "net.invite_created", "net.link_delivered", "net.join", "net.transit",
    )

    /**
     * Marks every sub-test SKIPPED with one reason, for when the section is not run at all. It
     * records no net.session row.
     */
    fun skipAll(ctx: Ctx, reason: String) {
        for (n in NAMES) ctx.record(n, skipped(reason))
    }

    /**
     * @param lan a Wi-Fi Direct group to run over; null uses this phone's Wi-Fi.
     * @param knownPeer the peer's address, if the transport already knows it.
     */
    fun run(ctx: Ctx, lan: Net.Lan? = null, knownPeer: InetAddress? = null) {
        // Collects the names the inner run recorded, so the finally block skips only the rest. A
        // name recorded twice is still counted once.
        val done = HashSet<String>()
        try {
            // The trailing lambda selects the private overload; every sub-test result passes
            // through it before reaching ctx.
            run(ctx, lan, knownPeer) { name, o -> done += name; ctx.record(name, o) }
        } catch (t: Throwable) {
            // Any throwable ends as a single net.session failure and is not rethrown; this
            // includes errors from socket or thread setup. The finally below then fills in the
            // sub-tests that were never reached.
            ctx.record("net.session", fail("stopped early", t))
        } finally {
            // Whatever was never recorded is marked SKIPPED, so no row is left
            // without an outcome.
            for (n in NAMES) if (n !in done) ctx.record(n, skipped(
                    "not reached (an earlier step failed or is the other phone's job)"))
        }
    }

    /**
     * Builds the UDP side channel around session. It picks the network, checks that the node runs
     * and has a user id, takes the multicast lock, binds the socket, starts the rx and tx threads,
     * runs session, then tears down. When a precondition fails, only net.peer is recorded and the
     * caller skips the rest.
     */
    private fun run(ctx: Ctx, lanOverride: Net.Lan?, knownPeer: InetAddress?,
                    rec: (String, Outcome) -> Unit) {
        // Without an explicit Wi-Fi Direct group, offline mode has no LAN to probe; the skip text
        // comes from RunPlan for the section letter 'N'.
        if (lanOverride == null && Kit.mode == RunMode.OFFLINE) {
            rec("net.peer", skipped(RunPlan.skipReason('N')))
            return
        }
        val lan = lanOverride ?: Net.lan(ctx.context)
        if (lan == null) {
            rec("net.peer", skipped("no Wi-Fi network on this phone (offline mode runs this section over Wi-Fi Direct, inside D)"))
            return
        }
        ctx.fact("network") { "${lan.iface} ${lan.address.hostAddress}/${lan.prefix} " +
                "(${if (lanOverride != null) "the Wi-Fi Direct group" else lan.transport})" }

        // awaitRunning waits up to 60 s; a null result is treated as the node not running.
        if (Kit.node.awaitRunning(60_000) == null) {
            rec("net.peer", fail("the node is not running")); return
        }
        val chat = Kit.node.chat
        // This user id is what the hello announces, and what later membership checks look for in
        // the member lists.
        val me = chat.myUserId()
        if (me == null) {
            rec("net.peer", fail("could not read this node's id from its API (GET /api/auth/me)")); return
        }

        val wifi = ctx.context.applicationContext.getSystemService(WifiManager::class.java)
        // Not reference counted, so one release undoes any number of acquires. If the WifiManager
        // is null, the lock is null and both acquire and release are skipped.
        val mcl: WifiManager.MulticastLock? =
            wifi?.createMulticastLock("brarator-fieldtest-n")?.apply { setReferenceCounted(false) }
        fun releaseLock() { runCatching { if (mcl != null && mcl.isHeld) mcl.release() } }

        // p2p marks a Wi-Fi Direct run. It changes the "via" label and decides which peer IP field
        // (p2pIp or lanIp) handle fills in.
        val st = State().apply { p2p = lanOverride != null; this.knownPeer = knownPeer }
        var sock: MulticastSocket? = null
        // Without the multicast lock the Wi-Fi driver may filter group datagrams.
        try { mcl?.acquire() } catch (_: Throwable) {}
        try {
            // Created unbound so that reuseAddress can be set before bind; the option only affects
            // a bind made after it is set.
            val s = MulticastSocket(null as SocketAddress?)
            sock = s
            s.reuseAddress = true
            // Binds the wildcard address on the same port that send always targets, so both phones
            // listen and send on 54399.
            s.bind(InetSocketAddress(LanProbe.PORT))
            s.broadcast = true
            s.soTimeout = 250           // bounded receive: the threads poll `st.running`
            s.timeToLive = 1            // LAN only: never cross a router
            // Every hello goes to both the multicast group and the subnet
            // broadcast address. The group join is best-effort: a failure here
            // must not abort the section.
            val group = InetAddress.getByAddress(LanProbe.GROUP)
            lan.nif?.let {
                runCatching {
                    s.joinGroup(InetSocketAddress(group, 0), it)
                    s.networkInterface = it
                }
            }

            // Both threads are daemons, so they do not keep the process alive if the bounded joins
            // in stopAll give up on them.
            val rx = Thread({ receive(ctx, s, st) }, "fieldtest-net-rx").apply { isDaemon = true }
            rx.start()
            val tx = Thread({ beacon(ctx, s, st, me, group, lan) }, "fieldtest-net-tx")
                .apply { isDaemon = true }
            tx.start()

            // The order matters. running=false lets both loops exit at their next check. Closing
            // the socket wakes a blocked receive, which then returns through its Exception branch.
            // The two joins cap teardown at about 4 s.
            fun stopAll() {
                st.running = false
                st.outgoing = null        // stop resending the invite
                rx.interrupt()
                tx.interrupt()
                Net.closeQuietly(s)       // also wakes a blocked receive / send
                rx.join(2000)
                tx.join(2000)
            }
            try {
                // Blocks this thread for the whole exchange; any return or throw from session goes
                // through stopAll.
                session(ctx, st, me, rec)
            } finally {
                stopAll()
            }
        } catch (t: Throwable) {
            // Close the socket and release the lock before passing the error on,
            // so a failed run does not hold the radio's multicast filter.
            Net.closeQuietly(sock)
            releaseLock()
            throw t
        }
        // Normal path: stopAll has already closed the socket; this call and the lock release
        // finish the cleanup.
        Net.closeQuietly(sock)
        releaseLock()
    }

    // --- wire ----------------------------------------------------------------

    private fun send(s: MulticastSocket, type: Int, to: String?, body: String,
                     target: InetAddress, stamp: Long = System.currentTimeMillis(), seq: Int = 0) {
        // Every datagram carries its type, this phone's test id, seq, stamp, and an addressee with
        // a body. The receiver uses the test id to drop its own loopback and to identify the peer;
        // a null addressee means any phone.
        val pkt = TestPacket.encode(type, Kit.testId, seq, stamp, SideMsg.encode(to, body))
        try {
            // The destination port is always 54399 on the target, whatever port the peer sent
            // from.
            s.send(DatagramPacket(pkt, pkt.size, target, LanProbe.PORT))
        } catch (_: Throwable) {
            // A failed send is recovered by the next repetition.
        }
    }

    /** The 1 Hz repetition: announce us to the group and to the subnet
     *  broadcast; once the peer is known, unicast the current side messages at
     *  it. Repetition is delivery: any one copy decides. */
    private fun beacon(ctx: Ctx, s: MulticastSocket, st: State, me: String,
                       group: InetAddress, lan: Net.Lan) {
        // i counts one-second beats, so the invite and the status go out on even beats. pings caps
        // clock requests at 20 for the life of the thread.
        var i = 0
        var pings = 0
        while (st.running && !s.isClosed) {
            // The peer address and peer id are read once per beat, so one beat works with a single
            // consistent pair even while rx updates them.
            val peer = st.peerAddr
            val peerId = ctx.peer.id
            val hello = SideMsg.helloBody(me)
            // Group and broadcast hellos are unaddressed (to = null), so any kit phone accepts
            // them; the receiver narrows them down through ctx.peer.saw.
            send(s, 13, null, hello, group)
            send(s, 13, null, hello, lan.broadcast())
            // Until the peer answers, also aim at the address the transport
            // already knows, if any.
            if (peer == null) st.knownPeer?.let { send(s, 13, null, hello, it) }
            if (peer != null && peerId != null) {
                // Once the peer is known, an addressed hello also goes straight to its address, so
                // it keeps getting hellos even if the group and broadcast copies are lost.
                send(s, 13, peerId, hello, peer)

                // Clock sync: up to 20 time requests; the peer answers each.
                if (pings < 20) {
                    pings++
                    val t0 = System.currentTimeMillis()
                    // The send time is the request's key: handle removes it when a reply echoes it
                    // back as the stamp. With one request per beat, keys are about a second apart.
                    st.sentStamps[t0] = true
                    send(s, 16, peerId, "", peer, t0)
                }
                // The invite and our status, every other beat.
                st.outgoing?.let { if (i % 2 == 0) {
                    // Incremented before the send, so seq numbers start at 1. ownerFlow reports
                    // the final value as the number of sends.
                    st.outgoingSends += 1
                    send(s, 14, peerId, it, peer, seq = st.outgoingSends)
                } }
                // The status repeats every other beat until teardown. This is how the peer learns
                // of joining, joined, member or failed even when single copies are lost.
                st.myStatus?.let { if (i % 2 == 0) send(s, 15, peerId, it, peer) }
            }
            i++
            try { Thread.sleep(1000) } catch (t: InterruptedException) { return }
        }
    }

    private fun receive(ctx: Ctx, s: MulticastSocket, st: State) {
        // One buffer serves every packet; handle reads only dp.length bytes of it. A datagram
        // longer than 2048 bytes is cut short.
        val buf = ByteArray(2048)
        // The loop exits when running is cleared, the socket closes, or stopAll interrupts the
        // thread.
        while (st.running && !s.isClosed && !Thread.currentThread().isInterrupted) {
            val dp = DatagramPacket(buf, buf.size)
            try {
                s.receive(dp)
            } catch (_: SocketTimeoutException) {
                continue                 // the poll interval: re-check `running`
            } catch (_: Exception) {
                return // socket closed under a blocked receive: the section is winding down
            }
            try { handle(ctx, s, st, dp) } catch (_: Exception) {
                // Isolated per packet: one malformed datagram never stops the
                // listener.
            }
        }
    }

    private fun handle(ctx: Ctx, s: MulticastSocket, st: State, dp: DatagramPacket) {
        // A packet that does not decode as a test packet returns null and is dropped.
        val m = TestPacket.decode(dp.data, dp.length) ?: return
        if (m.type < 13 || m.type > 17) return           // not ours
        if (m.id == Kit.testId) return                   // our own group loopback
        val from = dp.address as? Inet4Address ?: return // a v4 test network
        val side = SideMsg.decode(m.payload) ?: return   // garbled: drop, keep listening
        val to = side.to
        if (to != null && to != Kit.testId) return       // addressed to another phone
        // Gate on the source address. Before the peer is known, only a hello (type 13) gets past.
        // Once peerAddr is set, every type must come from that address. Example: a type 16
        // arriving before any hello has known == null and a non-null source, so it is dropped.
        val known = st.peerAddr
        // Until a peer's address is learned, only a hello is accepted; after
        // that, everything from any other source is refused.
        if (m.type != 13 && known != from) return
        if (known != null && known != from) return

        val via = if (st.p2p) "Wi-Fi Direct (section N)" else "LAN (section N)"
        // A false answer from saw drops the packet; the first test id it accepts becomes the one
        // this run talks to.
        if (!ctx.peer.saw(m.id, via)) return             // a second peer: not this one

        // Taken once, so every time stored for this packet agrees, and a type 16 reply carries the
        // same value as its time.
        val now = System.currentTimeMillis()
        when (m.type) {
            13 -> {
                // A hello whose body does not parse is dropped before it can set any peer field.
                val userId = SideMsg.parseHello(side.body) ?: return
                // One test, one peer: a different identity is not our peer.
                val known = st.peerUserId
                if (known != null && known != userId) return
                // Only the first accepted hello sets the address and the peer IP fact; later
                // hellos from the same source just set the same user id again.
                if (st.peerAddr == null) {
                    st.peerAddr = from
                    if (st.p2p) ctx.peer.p2pIp = from.hostAddress
                    else ctx.peer.lanIp = from.hostAddress
                    ctx.log("the other phone (${m.id}) is at ${from.hostAddress}")
                }
                st.peerUserId = userId
            }
            14 -> {
                // Invites must name this phone explicitly; an unaddressed invite passes the
                // earlier filter but stops here.
                if (to != Kit.testId) return
                // Only an invite from the phone that Roles calls the initiator counts. A null
                // answer (equal ids) or false drops it, matching the owner choice made in session.
                if (Roles.isInitiator(m.id, Kit.testId) != true) return
                val pair = SideMsg.parseInvite(side.body) ?: return
                // Only the first invite and its arrival time are kept. Resends still get an
                // acknowledgement below, and that acknowledgement is what the owner's delivery
                // loop waits for.
                if (st.invite == null) { st.invite = pair; st.inviteAt = now }
                // Acknowledge by echoing our current status.
                send(s, 15, m.id, st.myStatus ?: SideMsg.statusBody("got-invite"), from)
            }
            15 -> {
                if (to != Kit.testId) return
                val status = SideMsg.parseStatus(side.body) ?: return
                // Any status counts as acknowledgement for ownerFlow: it compares peerStatusAt
                // with the time it began sending, so even the "got-invite" echo ends that wait.
                st.peerStatus = status.first
                st.peerStatusNet = status.second
                st.peerStatusAt = now
            }
            16 -> {
                if (to != Kit.testId) return
                // The reply echoes the request's stamp so the requester can match it, and carries
                // this phone's receive time in the body.
                send(s, 17, m.id, SideMsg.timeBody(now), from, m.stamp)
            }
            17 -> {
                val peerNow = SideMsg.parseTime(side.body) ?: return
                // remove means each request yields at most one sample; a duplicate or unknown
                // reply finds no key and is ignored.
                if (st.sentStamps.remove(m.stamp) == null) return     // not one of our requests
                // The cap of 100 bounds the list whatever arrives.
                if (st.samples.size < 100)
                    st.samples += ClockMath.Sample(m.stamp, peerNow, now)
            }
        }
    }

    // --- the session ---------------------------------------------------------

    private fun shared(nets: List<NodeChat.NetworkRow>, me: String, peerUser: String): NodeChat.NetworkRow? =
        nets.firstOrNull { !it.out && it.name.startsWith("fieldtest-") && me in it.members && peerUser in it.members }

    /**
     * Shared by the UDP path and overInternet; it depends on background threads to fill
     * peerUserId, invite and peer status. The steps run in order: rendezvous, role, network
     * agreement, general channel, clock offset, persistence, transit check, linger. A flow that
     * returns null has already recorded its failure.
     */
    private fun session(ctx: Ctx, st: State, me: String, rec: (String, Outcome) -> Unit) {
        val chat = Kit.node.chat
        val t0 = System.currentTimeMillis()
        fun trav() = ReportFormat.seconds(System.currentTimeMillis() - t0)

        ctx.log("looking for the other phone on UDP 54399 (up to 150 s)")
        while (st.peerUserId == null && System.currentTimeMillis() - t0 < RENDEZVOUS_MS) {
            // A false from ctx.sleep means the run was stopped. The session then returns with
            // nothing recorded, and the caller's skip pass fills every row.
            if (!ctx.sleep(500)) return
        }
        val peerUser = st.peerUserId
        val peerId = ctx.peer.id
        val peerAddr = st.peerAddr
        // Over the Bluetooth pipe no UDP address is learned; the pipe itself is
        // then the way to the peer.
        if (peerUser == null || peerId == null || (peerAddr == null && st.pipe == null)) {
            rec("net.peer", noPeer("nothing heard from the other phone on " +
                "${if (st.p2p) "the Wi-Fi Direct group" else "this Wi-Fi"} in " +
                "${RENDEZVOUS_MS / 1000} s (is it running the kit? same Wi-Fi?)"))
            return
        }
        // Null when both test ids are equal. handle and onInvite ask Roles the same question with
        // the arguments swapped, to accept only the owner's invite.
        val isOwner = Roles.isInitiator(ctx.testId, peerId)
            ?: run { rec("net.peer", fail("both phones have the same test id; run again")); return }
        rec("net.peer", pass("the other phone (${peerId}) ${where(st)} after ${trav()}; " +
            "this phone ${if (isOwner) "creates the network and invites" else "joins"}"))

        // --- join the shared network ---
        // A network both nodes already share from an earlier run is reused.
        val nets = chat.networks()
            ?: run { rec("net.join", fail("could not list this node's networks (GET /api/networks)")); return }
        // Checked before either role flow, so if the nodes already share a fieldtest- network with
        // both members, neither phone sends or waits for an invite.
        val existingShared = shared(nets, me, peerUser)
        val agreed: NodeChat.NetworkRow = when {
            existingShared != null -> {
                rec("net.join", pass("already members: both nodes are in '${existingShared.name}' " +
                    "(from an earlier run); no invite needed"))
                existingShared
            }
            // A null from either flow means it recorded its own failure; the session ends and the
            // remaining rows get skipped.
            isOwner -> ownerFlow(ctx, st, me, peerId, peerUser, nets, rec) ?: return
            else -> joinerFlow(ctx, st, me, peerUser, rec) ?: return
        }
        // From now on the sender threads tell the peer "member" with the network id. A joiner
        // still waiting for an invite treats the owner's "member" as a cue to look for a shared
        // network, and the final linger waits for it.
        st.myStatus = SideMsg.statusBody("member", agreed.id)

        // --- the shared text channel ---
        // Polled until a channel this node may post in shows up, for at most 60 s.
        val channelStart = System.currentTimeMillis()
        var found: Pair<String, Boolean>? = null
        // Polls every 2 s. It stops on a channel this node may post in (second == true) or when
        // the run is stopped, so found may still hold a channel that is not postable.
        while (System.currentTimeMillis() - channelStart < CHANNEL_MS) {
            found = chat.generalChannel(agreed.id)
            if (found?.second == true || !ctx.sleep(2000)) break
        }
        val channel = found
        val channelWait = System.currentTimeMillis() - channelStart
        ctx.fact("general channel") {
            when {
                channel == null -> "not found within 60 s: the message tests will be skipped"
                !channel.second -> "found, but this node may not post in it yet"
                else -> "ready after ${ReportFormat.seconds(channelWait)}"
            }
        }

        // Compute the peer clock offset from the collected round trips.
        val offset = ClockMath.offset(ArrayList(st.samples))
        // Example: offsetMs 120 with rttMs 40 reads "120 ms ahead of ours (+/- 20 ms ...)"; a
        // negative offset reads "behind".
        ctx.fact("clock offset") {
            if (offset == null) "not measured (no clock reply from the other phone)"
            else "the other phone's clock is ${offset.offsetMs} ms " +
                "${if (offset.offsetMs >= 0) "ahead of" else "behind"} ours" +
                " (+/- ${offset.rttMs / 2} ms; best of ${offset.samples} round trips)"
        }

        // Persist the shared network so a later run can reuse it.
        Kit.shared = SharedNet(
            agreed.id, agreed.name, channel?.first,
            me, peerUser, peerId,
            offset?.offsetMs, offset?.rttMs,
        )
        // overInternet later reads this record back and compares its peerTestId with the current
        // peer to decide whether a network is already shared.
        Kit.save()

        // --- the nodes' own link to each other ---
        // Looked up by the peer's LAN address, or by its public addresses when
        // the phones only share the Bluetooth pipe.
        if (peerAddr == null) transitOverInternet(ctx, st, rec) else transitAt(ctx, peerAddr, rec)

        // Linger so the peer still sees our final status.
        val deadline = System.currentTimeMillis() + LINGER_MS
        // Waits up to 20 s, checked each second, for the peer to report "member". The fixed 3 s
        // after it lets the senders, which send status every other beat, repeat this phone's final
        // status at least once more.
        while (st.peerStatus != "member" && System.currentTimeMillis() < deadline) {
            if (!ctx.sleep(1000)) break
        }
        ctx.sleep(3000)
    }

    /**
     * Names the UDP address when one was learned; otherwise the peer was reached over the pipe.
     */
    private fun where(st: State): String =
        st.peerAddr?.let { "at ${it.hostAddress}" } ?: "over the Bluetooth pipe (encrypted)"

    /** Polls the node's link to the peer's LAN address until it reports a
     *  usable (confirmed) transit key. */
    private fun transitAt(ctx: Ctx, peerAddr: InetAddress, rec: (String, Outcome) -> Unit) {
        // The node is asked about "link:<peer IPv4>". An answer that is missing or not JSON counts
        // as not usable, and polling goes on every 2 s for up to 90 s.
        val ip = peerAddr.hostAddress!!
        val t = System.currentTimeMillis()
        var usable = false
        while (System.currentTimeMillis() - t < TRANSIT_MS) {
            val link = Kit.node.query("link:$ip")?.let {
                runCatching { JSONObject(it) }.getOrNull() }
            if (link?.optBoolean("usable") == true) { usable = true; break }
            if (!ctx.sleep(2000)) break
        }
        rec("net.transit", if (usable) {
            pass("the nodes have a confirmed transit key with each other ($ip) " +
                "${ReportFormat.seconds(System.currentTimeMillis() - t)} after the join")
        } else {
            // On failure, the link is queried once more so the report shows the node's raw answer.
            fail("no confirmed transit key with $ip within ${TRANSIT_MS / 1000} s of the join; " +
                "link=${Kit.node.query("link:$ip")}")
        })
    }

    /**
     * Owner: reuse or create the test network, invite the joiner, send the
     * invite over the side channel, then wait for the joiner to report it
     * actually joined.
     */
    private fun ownerFlow(ctx: Ctx, st: State, me: String, peerId: String,
                          peerUser: String, nets: List<NodeChat.NetworkRow>,
                          rec: (String, Outcome) -> Unit): NodeChat.NetworkRow? {
        val chat = Kit.node.chat
        val tCreate = System.currentTimeMillis()
        fun taken() = ReportFormat.seconds(System.currentTimeMillis() - tCreate)

        // The name depends on both test ids, so a rerun between the same two phones looks for the
        // same name.
        val name = TestNetName.of(ctx.testId, peerId)
        // Reuse one we already own with this exact name (an earlier run that
        // stopped before the join). Otherwise create a new one.
        val netId: String
        val reused: Boolean
        // Only a network this node owns and has not left ("out") is reused.
        val existing = nets.firstOrNull { it.name == name && it.isOwner && !it.out }
        if (existing != null) {
            netId = existing.id; reused = true
        } else {
            val created = chat.createNetwork(name, TestNetName.username(ctx.testId))
            // The id counts only if NetIds accepts it; a failed call or an unusable id ends the
            // owner flow with the HTTP status.
            val id = created.json()?.optString("network_id")?.takeIf { NetIds.isApiId(it) }
            if (!created.ok || id == null) {
                rec("net.invite_created", fail("could not create the network '$name' (HTTP ${created.status})"))
                return null
            }
            netId = id; reused = false
        }
        // The invite is made for the peer's test username, built from its test id.
        val invite = chat.invite(netId, TestNetName.username(peerId))
        val link = invite.json()?.optString("link")
        // Besides HTTP success, the returned link must pass SideMsg's invite-link check.
        if (!invite.ok || !SideMsg.isInviteLink(link)) {
            rec("net.invite_created",
                fail("could not make an invite for '$name' (HTTP ${invite.status}" +
                    (invite.json()?.optString("error")?.take(200)?.takeIf { it.isNotEmpty() }
                        ?.let { ": $it" } ?: "") + ")"))
            return null
        }
        rec("net.invite_created",
            pass("network '$name' ${if (reused) "reused (from an earlier attempt)" else "created"}, " +
                "single-use invite made in ${taken()}; ${SideMsg.redact(link!!)}"))

        // Delivery: send the link and wait for the peer's status echoed after
        // we started sending.
        val sentAt = System.currentTimeMillis()
        // Setting outgoing makes beacon or pump resend it on even beats. Clearing it after the
        // wait stops resends whether or not an acknowledgement came.
        st.outgoing = SideMsg.inviteBody(netId, link)
        // Acknowledged means any peer status stamped at or after sentAt. Example: sentAt 10 000
        // and a status at 12 500 passes with 2.5 s; with no status, the loop runs the full 60 s in
        // 250 ms steps.
        while (st.peerStatusAt < sentAt && System.currentTimeMillis() - sentAt < DELIVER_MS && ctx.sleep(250)) {}
        st.outgoing = null
        if (st.peerStatusAt < sentAt) {
            val sent = st.outgoingSends
            val where = st.peerAddr?.let { "to ${it.hostAddress}" } ?: "over the Bluetooth pipe"
            rec("net.link_delivered", fail("the other phone never acknowledged the invite " +
                "(sent $sent times $where in ${DELIVER_MS / 1000} s)"))
            return null
        }
        rec("net.link_delivered",
            pass("the other phone acknowledged after ${ReportFormat.seconds(st.peerStatusAt - sentAt)} " +
                "(${st.outgoingSends} send(s), ${st.peerAddr?.let { "unicast to ${it.hostAddress}" } ?: "over the Bluetooth pipe, encrypted"})"))

        // Poll (bounded) until the joiner is a member here and reports that it
        // sees the network too.
        val joinStart = System.currentTimeMillis()
        // The time the peer first appears in this node's list; 0 means not yet, so later polls do
        // not move it.
        var seenHere = 0L
        var mineJoined: NodeChat.NetworkRow? = null
        while (System.currentTimeMillis() - joinStart < JOIN_MS) {
            val cur = chat.networks()
            if (cur != null) {
                // Matches the new network by id, or else any shared fieldtest- network holding
                // both members.
                val row = cur.firstOrNull { it.id == netId && peerUser in it.members }
                    ?: shared(cur, me, peerUser)
                if (row != null && seenHere == 0L) {
                    seenHere = System.currentTimeMillis()
                    mineJoined = row
                }
            }
            val peer = st.peerStatus
            // Stops once the peer is seen here and reports "joined" or "member", as soon as it
            // reports "failed", or when the run is stopped; otherwise it polls every 2 s.
            if ((seenHere != 0L && (peer == "joined" || peer == "member")) || peer == "failed" ||
                !ctx.sleep(2000)) break
        }
        val peer = st.peerStatus
        val both = seenHere != 0L && (peer == "joined" || peer == "member")
        val out = when {
            both ->
                pass("the other phone joined: a member here after ${ReportFormat.seconds(seenHere - joinStart)}, " +
                    "and it sees the network too (${ReportFormat.seconds(st.peerStatusAt - joinStart)} after the invite was acknowledged)")
            peer == "failed" ->
                fail("the other phone reports that its join failed (see its report)")
            seenHere != 0L ->
                fail("the other phone is a member here, but did not confirm the network on its side " +
                    "within ${JOIN_MS / 1000} s (last status: ${peer ?: "none"})")
            else ->
                fail("the other phone did not become a member within ${JOIN_MS / 1000} s " +
                    "(its last status: ${peer ?: "none"})")
        }
        rec("net.join", out)
        // Only a full two-sided join returns the row; every other outcome returns null and ends
        // the session.
        return if (both) mineJoined else null
    }

    /**
     * Joiner: wait for the invite, join with it, then wait until the network
     * shows both members.
     *
     * If the owner already reports membership and a shared network shows both
     * members, that counts as joined: there is nothing left to join.
     */
    private fun joinerFlow(ctx: Ctx, st: State, me: String, peerUser: String,
                           rec: (String, Outcome) -> Unit): NodeChat.NetworkRow? {
        val chat = Kit.node.chat
        val waitStart = System.currentTimeMillis()
        ctx.log("waiting for the other phone's invite (up to 150 s)")
        var checks = 0
        // Waits up to 150 s in 1 s steps for rx or pump to store an invite.
        while (st.invite == null && System.currentTimeMillis() - waitStart < INVITE_WAIT_MS) {
            // The owner says it sees us as a member: every fifth second, look
            // for a shared network here instead of waiting for an invite.
            if (st.peerStatus == "member") {
                // Counts only seconds in which the owner reports "member", and queries the network
                // list on every fifth. Example: if "member" holds from second 3 on, the first
                // query is at second 7.
                checks++
                if (checks % 5 == 0) {
                    val existing = chat.networks()?.let { shared(it, me, peerUser) }
                    if (existing != null) {
                        rec("net.join", pass("already members: both nodes are in '${existing.name}'; " +
                            "no invite needed"))
                        return existing
                    }
                }
            }
            if (!ctx.sleep(1000)) break
        }
        val invite = st.invite
        // Records only net.link_delivered; net.join is left for the caller's skip pass.
        if (invite == null) {
            rec("net.link_delivered", fail("no invite from the other phone within ${INVITE_WAIT_MS / 1000} s " +
                "(see its report: net.invite_created)"))
            return null
        }
        // netId is later used to match the joined network row.
        val (netId, link) = invite
        rec("net.link_delivered",
            pass("invite received from the other phone (${ctx.peer.id} ${where(st)}) " +
                "${ReportFormat.seconds(st.inviteAt - waitStart)} after we started waiting; ${SideMsg.redact(link)}"))

        // Over the Bluetooth pipe, the invite's public addresses are what the
        // transit check looks up later.
        if (st.pipe != null) {
            // These addresses come from the link itself, and transitOverInternet prefers them over
            // the ones in the peer's hello.
            val (v6, v4) = NetPipe.inviteAddresses(link)
            st.inviteV6 = v6
            st.inviteV4 = v4
            ctx.fact("addresses in the invite") {
                "IPv6 ${v6?.let { V6Addr.nodeEndpoint(it) } ?: "none"}, " +
                    "IPv4 ${v4?.let { NetPipe.v4Text(it) } ?: "none"}" +
                    (if (v6 == null && v4 == null)
                        " (the other node had no public address when it made the invite: a join over the internet cannot work)"
                    else "")
            }
        }

        // Mark joining, then join, then poll until both members show.
        st.myStatus = SideMsg.statusBody("joining")
        val joinStart = System.currentTimeMillis()
        var j = chat.join(link)
        // A 409 means a join is already running here. The loop waits while joinState is "joining",
        // inside the JOIN_MS budget counted from joinStart, then retries once; the second answer
        // decides.
        if (j.status == 409) {
            // A join is already running on this node: wait for it, then retry.
            while (chat.joinState() == "joining" && System.currentTimeMillis() - joinStart < JOIN_MS)
                if (!ctx.sleep(2000)) break
            j = chat.join(link)
        }
        if (!j.ok) {
            // Sending "failed" lets the owner's join loop stop early instead of waiting out its
            // 240 s.
            st.myStatus = SideMsg.statusBody("failed")
            rec("net.join", fail("the node refused the join (HTTP ${j.status}" +
                (j.json()?.optString("error")?.take(200)?.takeIf { it.isNotEmpty() }
                    ?.let { ": $it" } ?: "") + ")"))
            return null
        }

        // The join is done when both members are visible in this node's
        // network list; the join state only adds when the keys arrived.
        var joinedAt = 0L
        var js: String? = null
        var joined: NodeChat.NetworkRow? = null
        // Shares the JOIN_MS budget with the 409 wait above, since both count from joinStart.
        // joinedAt keeps the first time the join state read "joined"; "failed" stops the loop at
        // once.
        while (System.currentTimeMillis() - joinStart < JOIN_MS) {
            js = chat.joinState()
            if (js == "joined" && joinedAt == 0L) joinedAt = System.currentTimeMillis()
            if (js == "failed") break
            val now2 = chat.networks()
            // Success needs the invited network id with both this node and the peer in its member
            // list.
            joined = now2?.firstOrNull { it.id == netId && me in it.members && peerUser in it.members }
            if (joined != null) break
            if (!ctx.sleep(2000)) break
        }
        if (joined == null) {
            st.myStatus = SideMsg.statusBody("failed")
            // The reason depends on the last join state read: "failed" gets its own message,
            // anything else reports the timeout with that state.
            rec("net.join", fail(if (js == "failed") {
                "the join failed (the node's join state: failed; is the other phone's app running?)"
            } else {
                "the network did not show both members within ${JOIN_MS / 1000} s (join state: ${js ?: "?"})"
            }))
            return null
        }
        // "joined" with the network id is one of the two statuses the owner's loop accepts as
        // confirmation.
        st.myStatus = SideMsg.statusBody("joined", netId)
        rec("net.join", pass("joined '${joined.name}' in ${ReportFormat.seconds(System.currentTimeMillis() - joinStart)}" +
            (if (joinedAt != 0L) " (keys received after ${ReportFormat.seconds(joinedAt - joinStart)})" else "") +
            "; both members visible here"))
        return joined
    }

    // --- over the internet (the BLE-only path, via section V) -----------------

    private fun mine(chat: NodeChat): List<Pair<String, String>> {
        // Takes at most 50 "mine" entries from /api/peers as (address, kind) pairs. A failed call
        // or a missing array gives an empty list, and non-object entries are skipped.
        val r = chat.call("GET", "/api/peers").takeIf { it.ok }?.json() ?: return emptyList()
        val arr = r.optJSONArray("mine") ?: return emptyList()
        return (0 until minOf(arr.length(), 50)).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o -> o.optString("address") to o.optString("kind") }
        }
    }

    /**
     * Section N over the internet, run from section V: the phones reach each
     * other only over the Bluetooth pipe, which carries the node ids and the
     * invite; the nodes then link over their public addresses.
     *
     * The results land in a section N (an existing one, or a new one).
     */
    fun overInternet(vctx: Ctx, pipe: BlePipe) {
        // These failures go to the calling section's facts; no section N is created.
        if (Kit.node.awaitRunning(60_000) == null) {
            vctx.fact("test network") { "not made over the internet: the node is not running" }; return
        }
        val chat = Kit.node.chat
        val me = chat.myUserId() ?: run {
            vctx.fact("test network") { "not made over the internet: could not read this node's id" }; return
        }
        val mine = mine(chat)
        // This node's public addresses, from /api/peers.
        val all6 = mine.filter { it.second == "ipv6" }.mapNotNull { V6Addr.parseNodeEndpoint(it.first) }
        val v6 = NetPipe.v6List(V6Addr.pick(all6, emptyList(), emptyList()), all6)
        val v4 = NetPipe.publicV4(mine)

        // A network already shared with this peer (from section N) needs no
        // new one.
        val shared = Kit.shared?.takeIf { it.peerTestId == vctx.peer.id }
        val already = shared?.let { s ->
            chat.networks()?.any { it.id == s.networkId && !it.out && me in it.members && it.members.contains(s.peerUserId) }
        } == true

        val st = State().apply {
            this.pipe = pipe
            // The hello carries this node's user id, its public addresses and the "already" flag;
            // the peer reads that flag as done.
            helloBody = NetPipe.Hello(me, v6, v4, already).body()
        }
        val side = Thread({ pump(vctx, st, pipe) }, "fieldtest-net-pipe").apply { isDaemon = true }
        side.start()
        var n: Section? = null
        val t0 = System.currentTimeMillis()
        // Runs from the outer finally on every exit, including the early returns. It stops pump,
        // waits up to 10 s for it, adds the elapsed time to any section used (maxOf keeps a
        // negative starting value from counting), and saves.
        fun conclude() {
            st.running = false
            st.outgoing = null
            side.join(10_000)
            n?.let { it.durationMs = maxOf(0L, it.durationMs) + (System.currentTimeMillis() - t0) }
            Kit.save()
        }
        try {
            vctx.log("test network: swapping node ids over Bluetooth (up to 90 s)")
            // Polls every 500 ms for up to 90 s, and stops early if the pipe closes or the run is
            // stopped.
            while (st.peerHello == null && System.currentTimeMillis() - t0 < HELLO_MS &&
                !pipe.closed && vctx.sleep(500)) {}
            val peer = st.peerHello
            // NetPlan decides from both phones' "already" flags; when no new network is needed, no
            // section N is touched.
            if (peer != null && !NetPlan.overInternet(already, peer.done)) {
                vctx.fact("test network") { "both phones already have it from section N over Wi-Fi Direct" }
                return
            }

            // An existing section N is reused unless NetPlan says to replace it.
            val n2 = Kit.report.sections().firstOrNull { it.id == "N" }
            // NetPlan judges the statuses of the existing section's results. When it is reused,
            // the new rows go into it after an explanatory note.
            val reuse = n2 != null && !NetPlan.replaceSection(n2.results().map { it.outcome.status })
            val sec = if (reuse) n2!! else Kit.report.begin("N",
                "${Kit.sectionTitles["N"]} (over the internet)")
            n = sec
            val nctx = Ctx(sec)
            Kit.log("--- N. ${sec.title} (at the start of V) ---")
            if (reuse) nctx.text(
                "Wi-Fi Direct did not finish the test network; again over the internet " +
                    "(invite over Bluetooth):")
            vctx.fact("test network") { "made over the internet first: see section N" }
            nctx.fact("network") {
                "the internet (this node: IPv6 ${v6.firstOrNull()?.let { V6Addr.nodeEndpoint(it) } ?: "none"}, " +
                    "IPv4 ${v4?.let { NetPipe.v4Text(it) } ?: "none"}); " +
                    "the invite goes over the encrypted Bluetooth pipe"
            }

            val recorded = HashSet<String>()
            // Same tracking as in run: the finally below skips only the names never recorded.
            val rec: (String, Outcome) -> Unit = { nm, o -> recorded += nm; nctx.record(nm, o) }
            try {
                if (peer == null) {
                    rec("net.peer", noPeer("nothing from the other phone over the Bluetooth pipe within " +
                        "90 s" + (if (pipe.closed) " (the pipe closed)" else "")))
                    return
                }
                // With peerUserId set, session's rendezvous ends at once. peerAddr stays null,
                // which sends session down the internet transit path.
                st.peerUserId = peer.userId
                session(nctx, st, me, rec)
            } catch (t: Throwable) {
                // Session errors land in section N as one row; the outer finally still runs
                // conclude.
                nctx.record("net.session", fail("stopped early", t))
            } finally {
                for (nm in NAMES) if (nm !in recorded)
                    nctx.record(nm, skipped("not reached (an earlier step failed or is the other phone's job)"))
            }
        } finally {
            conclude()
        }
    }

    /** The side-channel loop, one beat a second: a hello until the peer's
     *  arrives (after that, every fifth beat), and every other beat the
     *  outgoing invite and this node's status. Incoming messages are handled
     *  between beats. */
    private fun pump(ctx: Ctx, st: State, pipe: BlePipe) {
        try {
            var i = 0
            while (st.running && !pipe.closed) {
                // A hello goes out every beat until the peer's hello arrives, then every fifth
                // beat, so a peer that starts late still receives one.
                if (st.peerHello == null || i % 5 == 0) st.helloBody?.let { pipe.send('U', it) }
                if (i % 2 == 0) {
                    // Like the UDP beacon, the invite and the status go out on even beats; each
                    // invite send is counted for the owner's report.
                    st.outgoing?.let { st.outgoingSends += 1; pipe.send('L', it) }
                    st.myStatus?.let { pipe.send('S', it) }
                }
                // Whatever arrives between two beats is acted on immediately; a
                // quiet pass ends with a short wait so the loop does not spin.
                val until = System.currentTimeMillis() + 1000
                // For about a second, the loop checks the three message kinds with a zero wait.
                // Each message is handled as it arrives, and a pass with nothing waiting sleeps
                // 100 ms.
                while (st.running && System.currentTimeMillis() < until) {
                    var any = false
                    pipe.receive('U', 0)?.let { any = true; onHello(st, it) }
                    pipe.receive('L', 0)?.let { any = true; onInvite(ctx, st, pipe, it) }
                    pipe.receive('S', 0)?.let { any = true; onStatus(st, it) }
                    if (!any) Thread.sleep(100)
                }
                i++
            }
        } catch (t: InterruptedException) {
            // normal wind-down
        } catch (t: Exception) {
            // Any other exception ends the loop, so hellos, invites and statuses stop; the session
            // then fails on its own timeouts.
            ctx.log("the Bluetooth side channel stopped: ${describe(t)}")
        }
    }

    private fun onHello(st: State, m: PipeMsg.Msg) {
        // A hello that does not parse is ignored.
        val h = NetPipe.parseHello(m.text()) ?: return
        // The first parsed hello fixes the peer's user id. Later hellos with that id replace it,
        // updating addresses and the done flag; a different id is ignored.
        st.peerHello?.let { if (it.userId != h.userId) return }
        st.peerHello = h
    }

    private fun onInvite(ctx: Ctx, st: State, pipe: BlePipe, m: PipeMsg.Msg) {
        val peerId = ctx.peer.id ?: return
        // Only an invite from the phone Roles calls the initiator is accepted; this phone's own id
        // is the second argument.
        if (Roles.isInitiator(peerId, Kit.testId) != true) return  // only the initiator's invite counts
        val pair = SideMsg.parseInvite(m.text() ?: return) ?: return
        // Only the first invite and its time are kept, but every copy is acknowledged below, which
        // ends the owner's delivery wait.
        if (st.invite == null) { st.invite = pair; st.inviteAt = System.currentTimeMillis() }
        pipe.send('S', st.myStatus ?: SideMsg.statusBody("got-invite"))
    }

    private fun onStatus(st: State, m: PipeMsg.Msg) {
        val pair = SideMsg.parseStatus(m.text() ?: return) ?: return
        st.peerStatus = pair.first
        st.peerStatusNet = pair.second
        // Any status refreshes this time, which is the value ownerFlow compares with the moment it
        // began sending.
        st.peerStatusAt = System.currentTimeMillis()
    }

    /** What the node knows of a peer address: whether it was heard, whether
     *  the link is usable, and how long ago it was heard. Null if the node
     *  did not answer or the answer did not parse. */
    private fun seen(query: String): JoinPath.Seen? =
        Kit.node.query(query)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.let { JoinPath.Seen(it.optBoolean("known"), it.optBoolean("usable"), it.optLong("heardAgoMs", -1)) }

    /** Polls the node's links to the other node's public addresses (from the
     *  invite, else from its hello) until one reports a usable transit key,
     *  and names the path it took. */
    private fun transitOverInternet(ctx: Ctx, st: State, rec: (String, Outcome) -> Unit) {
        // Addresses from the invite come first, then the ones from the peer's hello.
        val v6s = NetPipe.v6List(st.inviteV6, st.peerHello?.v6 ?: emptyList())
        val v4 = st.inviteV4 ?: st.peerHello?.v4
        // Display text for each way. look overwrites the IPv6 entry with the address that gave the
        // best answer.
        val text = HashMap<JoinPath.Way, String?>()
        text[JoinPath.Way.IPV4] = v4?.let { NetPipe.v4Text(it) }
        text[JoinPath.Way.IPV6] = v6s.firstOrNull()?.let { V6Addr.nodeEndpoint(it) }
        // With no address there is nothing to look up, so the transit check fails without polling.
        if (v6s.isEmpty() && v4 == null) {
            rec("net.transit", fail("the other node gave no public address (IPv6 or IPv4), " +
                "so the link cannot be looked up"))
            ctx.fact("join path") { "unknown: no public address of the other node" }
            return
        }

        // The best answer over all IPv6 addresses (its address shown), and the
        // answer for the IPv4 address.
        fun look(): Map<JoinPath.Way, JoinPath.Seen?> {
            var best6: JoinPath.Seen? = null
            for (a in v6s) {
                // Each IPv6 address is queried by its hex form. Null answers are skipped, and
                // JoinPath.better decides whether an answer replaces the best so far.
                val s = seen("link6:" + V6.hex(a))
                if (s == null || !JoinPath.better(s, best6)) continue
                best6 = s
                text[JoinPath.Way.IPV6] = V6Addr.nodeEndpoint(a)
            }
            return mapOf(
                JoinPath.Way.IPV6 to best6,
                JoinPath.Way.IPV4 to v4?.let { seen("link:" + NetPipe.v4Text(it)) },
            )
        }

        val start = System.currentTimeMillis()
        var state = look()
        var usable = false
        // Polls every 2 s for up to 90 s; any way reporting usable ends the wait.
        while (System.currentTimeMillis() - start < TRANSIT_MS) {
            state = look()
            if (state.values.any { it?.usable == true }) { usable = true; break }
            if (!ctx.sleep(2000)) break
        }
        // The path is chosen from the last lookup and labelled with that way's address text.
        val path = JoinPath.pick(state)?.let { w -> "${w.label} (${text[w]})" }
        ctx.fact("join path") {
            path ?: ("not seen: the node heard the other phone at none of its listed addresses (" +
                text.values.filterNotNull().joinToString() + "); it may have used another one")
        }
        rec("net.transit", if (usable) {
            pass("the nodes have a confirmed transit key with each other over " +
                "${path ?: "the internet"} ${ReportFormat.seconds(System.currentTimeMillis() - start)} after the join")
        } else {
            // Only ways with a known address are listed. Each reads "never heard", "heard N ms
            // ago, usable=...", or that the probe gave no answer.
            fail("no confirmed transit key with the other node within ${TRANSIT_MS / 1000} s " +
                "of the join; at its addresses: ${state.entries.filter { text[it.key] != null }.joinToString("; ") { (w, s) ->
                    "${text[w]}: " + (s?.let {
                        if (!it.known) "never heard" else "heard ${it.heardAgoMs} ms ago, usable=${it.usable}"
                    } ?: "the node probe did not answer")
                }}")
        })
    }

    /**
     * Shared between the session thread and the rx/tx or pump threads. Single values are volatile,
     * the clock data uses concurrent collections, and outgoingSends is only incremented by the one
     * sending thread.
     */
    private class State {
        /**
         * Key is a time request's send time; rx removes it when the matching reply arrives.
         */
        val sentStamps = ConcurrentHashMap<Long, Boolean>()
        /**
         * Filled by rx; session reads a copy when it computes the clock offset.
         */
        val samples: MutableList<ClockMath.Sample> = Collections.synchronizedList(mutableListOf())

        // over the internet, via section V (the BLE-only path)
        @Volatile var pipe: BlePipe? = null
        /**
         * Built once by overInternet and sent only by pump.
         */
        @Volatile var helloBody: String? = null
        @Volatile var peerHello: NetPipe.Hello? = null
        /** The IPv6 address in the invite, when there was one. */
        @Volatile var inviteV6: ByteArray? = null
        /** The IPv4 address in the invite, when there was one. */
        @Volatile var inviteV4: ByteArray? = null

        /**
         * Cleared by stopAll or conclude; every background loop checks it on each pass.
         */
        @Volatile var running = true
        // peer presence
        @Volatile var peerAddr: InetAddress? = null
        /** The peer's address as the transport already knows it, if any: the
         *  beacon aims at it until the peer answers. */
        @Volatile var knownPeer: InetAddress? = null
        /**
         * Set by rx from the first accepted hello, or directly by overInternet; session's
         * rendezvous waits on it.
         */
        @Volatile var peerUserId: String? = null
        // the coordination exchange
        @Volatile var outgoing: String? = null      // the invite body, resent until acknowledged
        @Volatile var outgoingSends: Int = 0
        /**
         * When the first invite was stored; joinerFlow reports it relative to the start of its
         * wait.
         */
        @Volatile var inviteAt: Long = 0L
        /** The invite received (network id, link); null until it arrives. */
        @Volatile var invite: Pair<String, String>? = null
        @Volatile var myStatus: String? = null      // what we tell the peer
        @Volatile var peerStatus: String? = null    // the last status the peer told us
        @Volatile var peerStatusNet: String? = null
        /**
         * Stays 0 until a status arrives, so it is older than any sentAt until the peer replies.
         */
        @Volatile var peerStatusAt: Long = 0L
        @Volatile var p2p = false
    }
}

/*
 * Runs a two-phone IPv6 reachability test and records one outcome for each named step. run wraps
 * session, which walks a fixed order: read this phone's networks from Android, read the node's own
 * addresses, open the Bluetooth pipe, swap address info, add the other phone as a manual peer,
 * poll the node's link6 probe, swap timings, then run the message test. The pipe and any manual
 * peer added by the test are released in session's finally. Tags on the pipe separate the message
 * kinds: 'I' for address info, 'Y' for timings and 'Q' for done.
 */
package com.brarator.android.fieldtest

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import java.net.Inet6Address
import java.net.URLEncoder

/**
 * IPv6 test: can two phones on different networks link their nodes directly over their
 * public IPv6 addresses? The Bluetooth pipe is the control link; the link counts as
 * confirmed only when the node's own link6 probe for the peer address says it is usable.
 */
object V6Probe {

    /**
     * Label sent with the manual peer that the test adds to the node.
     */
    private const val LABEL = "fieldtest IPv6"
    private const val COUNT = 10
    /**
     * Limit for the address swap over Bluetooth, counted from the first send.
     */
    private const val EXCHANGE_MS = 240_000L
    /**
     * Limit for the link to become usable, counted from the moment the manual peer was added, not
     * from the start of polling.
     */
    private const val LINK_MS = 150_000L
    /**
     * Limit for the other phone's timings after this phone has sent its own.
     */
    private const val RESULT_MS = 90_000L
    /**
     * Limit for the other phone's done signal before the added peer is removed.
     */
    private const val DONE_MS = 90_000L
    /** IFA_F_TEMPORARY: a privacy / RFC 4941 temporary address. */
    private const val IFA_F_TEMPORARY = 0x01

    fun run(ctx: Ctx) {
        // Every name passed to the recorder lands here, so the finally can tell which steps never
        // reported.
        val recorded = HashSet<String>()
        try {
            session(ctx) { name, outcome ->
                recorded.add(name)
                ctx.record(name, outcome)
            }
        } catch (t: Throwable) {
            // The session owns its pipe and finishes it on every internal path; anything
            // that still escapes is recorded rather than rethrown into the runner.
            ctx.record("v6.session", fail("stopped early", t))
        } finally {
            val skip = "not reached (an earlier step did not succeed)"
            // Any entry of NAMES still unrecorded becomes skipped, so the report always carries
            // all five rows. An early return or a throw leaves later steps to this loop.
            // "v6.session" is not in NAMES and appears only when something escapes.
            for (n in NAMES) if (n !in recorded) ctx.record(n, skipped(skip))
        }
    }

    private fun session(ctx: Ctx, rec: (String, Outcome) -> Unit) {
        // Without a Bluetooth run there is no control link, so only the exchange row is written
        // here; run's finally fills in the rest.
        if (Kit.step == null) {
            rec("v6.exchange", skipped(
                "needs the Bluetooth link with the other phone: use 'Run all' with Bluetooth on (on both phones)"
            ))
            return
        }
        if (Kit.mode == RunMode.SHARED) {
            rec("v6.exchange", skipped(
                "both phones are on the same Wi-Fi network, so this would not cross two networks. " +
                    "This test needs two different networks: on the phone with mobile data keep " +
                    "Wi-Fi switched ON but not connected to your network (forget it or turn off " +
                    "auto-connect), keep Bluetooth on, and run again."
            ))
            return
        }

        // Step 1: this phone's networks, as Android sees them.
        val local = local(ctx)
        val radio = Net.wifiEnabled(ctx.context)
        ctx.fact("this phone's networks") {
            val wifiDesc = WifiState.describe(radio, local.wifi)
            val cell = if (local.cell) "on" else "off"
            val t = "; Android sends internet traffic over: ${local.activeKind}"
            val f = if (local.cell && !local.wifi) " (the phone with mobile data is on no Wi-Fi network: a real cross-network test)" else ""
            "$wifiDesc, mobile data $cell$t$f"
        }

        // Step 2: the node and its own public IPv6 addresses.
        val node = Kit.node
        // Waits up to 60 s for the node; a null answer means it did not come up.
        if (node.awaitRunning(60_000) == null) {
            rec("v6.exchange", fail("the node is not running"))
            return
        }
        val chat = Kit.node.chat
        val me = chat.myUserId()
        val nodeAddrs = nodeAddresses(chat)
        // An empty address list still passes this check; only a failed API read stops here.
        if (me == null || nodeAddrs == null) {
            rec("v6.exchange", fail("could not read this node's id or addresses from its API"))
            return
        }
        // V6Addr.pick chooses from the node's addresses, given this phone's active-network and
        // temporary addresses; it may return null.
        val myAddr = V6Addr.pick(nodeAddrs, local.active, local.temporary)
        ctx.fact("this node's IPv6 address") {
            if (myAddr != null) "${V6Addr.nodeEndpoint(myAddr)} (of ${nodeAddrs.size} public IPv6 address(es) the node has)"
            else "none: the node has no public IPv6 address"
        }
        val others = V6Msg.others(myAddr, local.active + nodeAddrs)
        // The info block sent to the other phone: this node's chosen address, network presence,
        // Wi-Fi /64 prefixes, user id, Wi-Fi radio state and the remaining addresses.
        val mine = V6Msg.Info(myAddr, local.cell, local.wifi, local.wifi64, me, radio, others)

        // Step 3: the Bluetooth pipe to the other phone; it is closed on every path from
        // here on.
        val (pipe, pipeErr) = BlePipe.open(ctx, 60_000)
        if (pipe == null) {
            rec("v6.exchange", fail("could not open the Bluetooth pipe to swap addresses: $pipeErr"))
            return
        }
        // The finally below signals done, waits for the other phone if a peer was added,
        // closes the pipe and removes the added peer, also when a step throws.
        var added: String? = null
        var keptExisting = false
        var peerDone = false
        try {
            // Runs before the swap on the same pipe.
            NetProbe.overInternet(ctx, pipe)

            // Step 4: swap address info on 'I', re-sent every 10 s until the other
            // phone's arrives.
            var peer: V6Msg.Info? = null
            val t0 = System.currentTimeMillis()
            // Starting at zero makes the first loop pass send at once; later sends follow at more
            // than 10 s apart.
            var lastSend = 0L
            var malformed = 0
            while (peer == null) {
                if (System.currentTimeMillis() - t0 >= EXCHANGE_MS || pipe.closed) break
                val now = System.currentTimeMillis()
                if (now - lastSend > 10_000) { lastSend = System.currentTimeMillis(); pipe.send('I', mine.body()) }
                // Blocks up to 500 ms, so the timeout and closed-pipe checks run about twice a
                // second.
                val m = pipe.receive('I', 500)
                if (m != null) {
                    peer = V6Msg.parseInfo(m.text())
                    // A message that does not parse is counted and the loop goes on waiting for a
                    // good one.
                    if (peer == null) malformed++
                }
            }
            val theirs = peer ?: run {
                val sfx = if (malformed > 0) " ($malformed malformed message(s) dropped)" else ""
                val why = if (pipe.closed) "; the Bluetooth pipe closed" else ""
                rec("v6.exchange", noPeer(
                    "no address from the other phone over Bluetooth within ${EXCHANGE_MS / 1000} s$sfx$why"
                ))
                // Returns before any peer is added, so the finally sends done and closes the pipe
                // without waiting.
                return
            }
            // One more send after the peer's info arrives. This phone stops its periodic sends at
            // this point, so if the other phone had not yet read one, it still gets one.
            pipe.send('I', mine.body())
            val peerUser = theirs.userId
            rec("v6.exchange", pass(
                "swapped over Bluetooth (encrypted) in ${ReportFormat.seconds(System.currentTimeMillis() - t0)}; " +
                    "the other node is at ${theirs.addr?.let { V6Addr.nodeEndpoint(it) } ?: "no public IPv6 address"}"
            ))

            // V6Plan compares both phones' info. Stop ends the test with the plan's own status for
            // the link row.
            when (val d = V6Plan.decide(mine, theirs)) {
                is V6Plan.Decision.Stop -> {
                    rec("v6.link", Outcome(d.status, d.reason))
                    return
                }
                is V6Plan.Decision.Go -> ctx.fact("setup") { d.setup }
            }
            // The shared network must not be flagged out, must carry the "fieldtest-" name prefix,
            // and must list both user ids as members.
            val net = chat.networks()?.firstOrNull { n ->
                !n.out && n.name.startsWith("fieldtest-") &&
                    me in n.members && peerUser != null && peerUser in n.members
            }
            if (net == null || peerUser == null) {
                rec("v6.link", skipped(
                    "the two nodes share no test network, and a node links only with people it " +
                        "shares a network with. Section N could not make it (over Wi-Fi Direct in D, " +
                        "nor over the internet at the start of this section): see section N"
                ))
                return
            }

            // The target is the other phone's advertised address, unless V6Plan refuses it.
            val target = theirs.addr
            val targetRefusal = V6Plan.targetRefusal(target, theirs.addr, mine)
            if (targetRefusal != null) {
                rec("v6.link", fail(targetRefusal))
                return
            }
            val targetStr = V6Addr.nodeEndpoint(target!!)

            // Step 5: add the target as a manual peer; one that was already there is left
            // in place afterwards.
            keptExisting = manualPeers(chat).any { it.contentEquals(target) }
            val addT = System.currentTimeMillis()
            val add = chat.call("POST", "/api/peers",
                body = JSONObject().put("address", targetStr).put("label", LABEL))
            // A refused add leaves added null, so the finally neither waits for the other phone
            // nor deletes anything.
            if (!add.ok) {
                val err = add.json()?.optString("error")?.take(200).orEmpty()
                rec("v6.link", fail("the node refused the manual peer $targetStr (HTTP ${add.status}: $err)"))
                return
            }
            // The address the node reports back is the one removed later, if it parses to
            // the target; otherwise the endpoint that was sent.
            added = add.json()?.optString("address")
                ?.takeIf { s -> V6Addr.parseNodeEndpoint(s)?.let { it.contentEquals(target) } == true }
                ?: targetStr
            ctx.log("manual peer $targetStr added${if (keptExisting) " (it was already there; it stays after the test)" else ""}")

            // Step 6: poll the node once a second until the link to the target is usable
            // or LINK_MS passes, noting which of the other phone's addresses were heard from.
            val known = theirs.allAddresses()
            val heardFrom = ArrayList<ByteArray>()
            val allAtStart = System.currentTimeMillis()
            // A first pass over all of the other phone's addresses before polling. The cutoff is
            // 2 s before the add, so only contact heard since then is noted.
            for (a in known) note(heardFrom, a, link(a), allAtStart, addT - 2_000)
            var keyedAt = 0L
            var lastHeard = 0L
            var lastState: Link? = null
            // Each pass probes the target and every other known address, then sleeps a second. It
            // ends early when the target is usable or when ctx.sleep returns false.
            while (System.currentTimeMillis() - addT < LINK_MS) {
                val t1 = System.currentTimeMillis()
                val st = link(target)
                lastState = st
                // Takes the first heard time from no earlier than 2 s before the add. Example:
                // added at 10 000, probed at 15 000 with heardAgoMs 3 000, so heard at 12 000,
                // which is at or after 8 000; lastHeard becomes 12 000.
                if (st != null && st.known && st.heardAgoMs >= 0 && t1 - st.heardAgoMs >= addT - 2_000 && lastHeard == 0L) {
                    lastHeard = t1 - st.heardAgoMs
                }
                for (a in known) {
                    // Reuses this pass's target probe rather than querying the same address twice.
                    val s = if (a.contentEquals(target)) st else link(a)
                    note(heardFrom, a, s, t1, addT - 2_000)
                    if (lastHeard == 0L && s != null && s.known && s.heardAgoMs >= 0 &&
                        t1 - s.heardAgoMs >= addT - 2_000) lastHeard = t1 - s.heardAgoMs
                }
                if (st != null && st.usable) {
                    keyedAt = t1
                    // A usable link with no heard time yet uses the poll time as the heard time.
                    if (lastHeard == 0L) lastHeard = t1
                    break
                }
                if (!ctx.sleep(1_000)) break
            }

            // A text naming which addresses were heard from, or null when none were.
            val from = V6Plan.heardFrom(target, heardFrom)
            ctx.fact("heard from") {
                from ?: "this node never heard the other phone over IPv6 at any of its addresses (${known.joinToString { V6.text(it) }})"
            }

            // Step 7: swap measurements over 'Y'.
            val mineR = V6Msg.Result(
                if (lastHeard > 0) maxOf(0L, lastHeard - addT) else null,
                if (keyedAt > 0) keyedAt - addT else null
            )
            pipe.send('Y', mineR.body())
            val rq = System.currentTimeMillis()
            var them: V6Msg.Result? = null
            // Waits for the other phone's timings. It stops on timeout, a closed pipe, or a done
            // signal from the other side.
            while (them == null && System.currentTimeMillis() - rq < RESULT_MS && !pipe.closed && !peerDone) {
                val m = pipe.receive('Y', 500)
                if (m != null) them = V6Msg.parseResult(m.text())
                // The peer reporting "done" early ends the wait too: it is asking to
                // finish now.
                if (pipe.receive('Q', 0) != null) peerDone = true
            }
            val peerSays = them?.let {
                if (it.usableMs != null) "the other phone had its link ${ReportFormat.seconds(it.usableMs)} after adding this phone"
                else "the other phone had no usable link with this phone"
            } ?: "the other phone did not say (no answer over Bluetooth)"

            // Step 8: the link verdict.
            if (keyedAt > 0) {
                val s = ReportFormat.seconds(keyedAt - addT)
                val how = from?.let { "; $it" } ?: ""
                rec("v6.link", pass(
                    "confirmed transit key with the other node over IPv6 ($targetStr) $s after " +
                        "adding it as a manual peer; $peerSays$how"
                ))
            } else {
                val whatSeen = lastState?.let {
                    // A known state reports how long ago the node heard the address and whether it
                    // is keyed; heardAgoMs is -1 when the probe gave none.
                    if (!it.known) "never heard over IPv6" else "heard ${it.heardAgoMs} ms ago, keyed=${it.keyed}"
                } ?: "the node probe did not answer"
                val why = from?.let { "$it." }
                    ?: "A firewall that drops incoming IPv6 (on the router or the carrier) is the usual cause"
                rec("v6.link", fail(
                    "no confirmed transit key with $targetStr within ${LINK_MS / 1000} s (last state at " +
                        "that address: $whatSeen); $peerSays. $why"
                ))
            }

            // Step 9: first packets, from both phones' measurements.
            val (st3, d3) = V6Plan.firstPackets(mineR, them)
            val fromTail = from?.let { ". $it" } ?: ""
            rec("v6.first_packets", Outcome(st3, "$d3$fromTail"))

            // Step 10: messages over the shared test network, via MsgSync.
            if (V6Plan.messages(mineR, them)) {
                val channel = chat.generalChannel(net.id)
                // The run group's clock offset and round-trip time are reused only when that group
                // is on this same network.
                val runGroup = Kit.shared?.takeIf { it.networkId == net.id }
                val sn = SharedNet(
                    net.id, net.name, channel?.first,
                    me, peerUser, ctx.peer.id ?: "",
                    runGroup?.clockOffsetMs, runGroup?.clockRttMs
                )
                // Sends COUNT messages under tag 'v' and records them as "v6.messages" through the
                // same recorder.
                MsgSync.run(ctx, "v6.messages", 'v', COUNT, 120_000, 20_000, rec, sn)
                ctx.fact("messages path") {
                    val st2 = link(target)
                    // Counts as heard during the messages only if the probe reports a heard time
                    // within the last 60 s.
                    val delivered = st2 != null && st2.known && st2.heardAgoMs in 0..60_000
                    if (delivered) "the node heard the other phone over IPv6 at $targetStr during the messages (it may also use other paths it knows)"
                    else "the node did not hear the other phone over IPv6 during the messages: they went another way, or not at all"
                }
            } else {
                rec("v6.messages", skipped("no usable IPv6 link on either phone"))
            }
        } finally {
            // Signal done and, if a peer was added, wait for the other phone's done before
            // removing it.
            runCatching { pipe.send('Q', "d=1") }
            if (!peerDone && added != null) {
                val d0 = System.currentTimeMillis()
                // The wait also stops when the pipe closes, so a vanished peer costs at most
                // DONE_MS.
                while (!peerDone && System.currentTimeMillis() - d0 < DONE_MS && !pipe.closed) {
                    if (pipe.receive('Q', 500) != null) peerDone = true
                }
            }
            pipe.close()

            // Remove the added peer, unless it was there before the test. The address the
            // node stored is the exact string DELETE must receive.
            val toRemove = added
            if (toRemove != null) {
                if (keptExisting) {
                    rec("v6.cleanup", pass("the manual peer was already there before this test, so it was left in place"))
                } else {
                    val rm = runCatching {
                        chat.call("DELETE", "/api/peers", "address=${URLEncoder.encode(toRemove, "UTF-8")}")
                    }.getOrNull()
                    // A 404 counts as removed, since the peer is no longer there either way.
                    if (rm != null && (rm.ok || rm.status == 404)) {
                        val note = if (peerDone) "" else " (the other phone never said it was done)"
                        rec("v6.cleanup", pass("manual peer $toRemove removed$note"))
                    } else {
                        rec("v6.cleanup", fail(
                            "could not remove the manual peer $toRemove " +
                                "(HTTP ${rm?.status ?: "no answer"}): remove it by hand under Meshlink > Connections"
                        ))
                    }
                }
            }
        }
    }

    /**
     * One answer from the node's link6 probe for a single address. heardAgoMs is -1 when the probe
     * gave no value.
     */
    private class Link(
        val known: Boolean,
        val heardAgoMs: Long,
        val usable: Boolean,
        val keyed: Boolean
    )

    /**
     * This phone's network view from Android, taken once per session.
     */
    private class Local(
        /** A mobile-data network with internet is present. */
        val cell: Boolean,
        /** A Wi-Fi network is present. */
        val wifi: Boolean,
        /** /64 prefixes of global Wi-Fi addresses, at most four. */
        val wifi64: List<ByteArray>,
        /** This phone's global addresses on its active (default) network. */
        val active: List<ByteArray>,
        /** Global temporary (privacy) addresses. */
        val temporary: List<ByteArray>,
        /** The active network's transports, for the fact line. */
        val activeKind: String
    )

    /**
     * The result rows that run guarantees, in report order.
     */
    private val NAMES = listOf(
        "v6.exchange", "v6.link", "v6.first_packets", "v6.messages", "v6.cleanup"
    )

    /** This phone's global IPv6 addresses and network presence, from Android. */
    private fun local(ctx: Ctx): Local {
        /**
         * A null manager leaves an empty network list, so all flags stay false.
         */
        val cm = ctx.context.getSystemService(ConnectivityManager::class.java)
        var cell = false
        var wifi = false
        val wifi64 = ArrayList<ByteArray>()
        val temporary = ArrayList<ByteArray>()
        /**
         * Walks every network, not just the default one. Cell counts only with the internet
         * capability; Wi-Fi counts on transport alone.
         */
        for (n in cm?.allNetworks ?: emptyArray()) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            val lp = cm.getLinkProperties(n) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) cell = true
            val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            if (isWifi) wifi = true
            for (la in lp.linkAddresses) {
                val a = la.address as? Inet6Address ?: continue
                val b = a.address
                if (!V6.isGlobal(b)) continue
                // Temporary addresses are collected from every network; non-temporary global
                // addresses feed only the Wi-Fi prefixes.
                if ((la.flags and IFA_F_TEMPORARY) != 0) temporary.add(b)
                if (isWifi) {
                    val p = V6Addr.prefix64(b)
                    // Prefixes are kept without duplicates, and the fifth and later distinct ones
                    // are dropped.
                    if (wifi64.none { it.contentEquals(p) } && wifi64.size < 4) wifi64.add(p)
                }
            }
        }
        // The active (default) network's global addresses.
        val activeNet = cm?.activeNetwork
        /**
         * Only global IPv6 addresses of the default network; no default network gives an empty
         * list.
         */
        val active = activeNet?.let { an ->
            cm.getLinkProperties(an)?.linkAddresses?.mapNotNull { (it.address as? Inet6Address)?.address?.takeIf(V6::isGlobal) }
        } ?: emptyList()
        val activeKind = activeNet?.let { cm.getNetworkCapabilities(it)?.let(Net::transports) } ?: "none"
        return Local(cell, wifi, wifi64, active, temporary, activeKind)
    }

    /** This node's own global IPv6 addresses, from /api/peers. */
    private fun nodeAddresses(chat: NodeChat): List<ByteArray>? {
        val r = chat.call("GET", "/api/peers")
        if (!r.ok) return null
        val mine = r.json()?.optJSONArray("mine") ?: return null
        val out = ArrayList<ByteArray>()
        for (i in 0 until minOf(mine.length(), 50)) {
            val o = mine.optJSONObject(i) ?: continue
            if (o.optString("kind") != "ipv6") continue
            val a = V6Addr.parseNodeEndpoint(o.optString("address")) ?: continue
            if (V6.isGlobal(a)) out.add(a)
        }
        return out
    }

    /** Manually configured peer addresses, as raw 16 bytes (for the before/after check). */
    private fun manualPeers(chat: NodeChat): List<ByteArray> {
        // Any failure gives an empty list, which makes the test treat the peer as newly added and
        // remove it at cleanup.
        val r = chat.call("GET", "/api/peers")
        if (!r.ok) return emptyList()
        val peers = r.json()?.optJSONArray("peers") ?: return emptyList()
        val out = ArrayList<ByteArray>()
        // Reads at most 200 entries; an entry whose address does not parse is skipped.
        for (i in 0 until minOf(peers.length(), 200)) {
            val a = peers.optJSONObject(i)?.optString("address")?.let { V6Addr.parseNodeEndpoint(it) }
            if (a != null) out.add(a)
        }
        return out
    }

    private fun link(target: ByteArray): Link? {
        // Asks the node's link6 probe about the address in hex. No answer or unparsable JSON gives
        // null, which callers treat as no state.
        val body = Kit.node.query("link6:${V6.hex(target)}") ?: return null
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // A missing heardAgoMs defaults to -1, which the callers' checks read as never heard.
        return Link(o.optBoolean("known"), o.optLong("heardAgoMs", -1), o.optBoolean("usable"), o.optBoolean("keyed"))
    }

    private fun note(
        heardFrom: ArrayList<ByteArray>, a: ByteArray, l: Link?, now: Long, addT: Long
    ) {
        // Adds the address once, only if it is known, has a heard time, and that time is at or
        // after the cutoff addT. Every caller passes 2 s before the manual peer was added.
        if (l != null && l.known && l.heardAgoMs >= 0 && now - l.heardAgoMs >= addT &&
            heardFrom.none { it.contentEquals(a) }
        ) heardFrom.add(a)
    }
}

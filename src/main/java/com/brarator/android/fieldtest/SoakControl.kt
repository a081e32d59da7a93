/*
 * Runs the section-S soak from both ends. start decides with the other phone whether the soak uses
 * Wi-Fi Direct or the shared Wi-Fi, and shares group credentials over the LAN or a Bluetooth pipe.
 * It then stores a SoakState through SoakRecorder and asks the node for the group. finish marks
 * that stored state finished, has the node drop the group and calls section. section clips the
 * recorded windows, node starts, soak log and power timeline to the effective end, and turns them
 * into facts, pass/fail probes and a per-window table. start must come first, because finish and
 * section read back the state and log it wrote.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The long soak (section S): start and finish, the agreement with the other phone on
 * how the soak runs, and the section-S report. The live collection is [SoakRecorder].
 */
object SoakControl {
    /** Default soak duration in minutes. */
    const val DEFAULT_MINUTES = 60

    /**
     * Start the soak: agree with the other phone whether it runs over Wi-Fi Direct,
     * share the group's name and password if so, write [SoakState], clear the previous
     * soak log, and ask the node to bring up the Wi-Fi Direct group when needed.
     */
    fun start(c: Context, minutes: Int): SoakState {
        // The offline network always means a Wi-Fi Direct soak: there is no LAN anyway.
        val offline = Kit.mode == RunMode.OFFLINE
        // The local wish comes from the opt-in or offline mode. The barrier below can only turn it
        // on. The LAN answer replaces it in either direction, and the missing-credentials check
        // can turn it off.
        var wifiDirect = Kit.p2pSoakOptIn || offline
        val step = Kit.step
        if (step != null) {
            // Set before the barrier runs, so the wish is already in place when Kit.barrier
            // handles section S.
            step.wantP2pSoak = wifiDirect
            val s = Kit.barrier(step, 'S')
            // The other phone's fresh message may carry its wish for a Wi-Fi Direct soak.
            if (!wifiDirect && step.freshPeer()?.has(8) == true) {
                wifiDirect = true
                Kit.log("soak: the other phone asked for the soak over Wi-Fi Direct")
            }
            Kit.log("soak start: $s")
        }

        // With a known LAN address of the other phone, agree over the LAN; otherwise
        // share the group's name and password over Bluetooth.
        var credOutcome: String? = null
        // Only an IPv4 literal counts as a usable address. A null or any other value leaves lanIp
        // null, and the LAN exchange is skipped.
        val lanIp = Kit.peer.lanIp.takeIf { it != null && Net.isIpv4Literal(it) }
        // The LAN route needs three things: the run is not offline, there is a literal peer
        // address, and Net.lan reports a LAN. Otherwise wire is null and credentials can only go
        // over Bluetooth.
        val wire = if (!offline && lanIp != null && Net.lan(c) != null) {
            SoakLan.exchange(c, Kit.testId, Kit.peer.id, lanIp, wifiDirect)
        } else null
        if (wire != null) {
            if (wire.p2p && !wifiDirect) Kit.log("soak: the other phone asked for the soak over Wi-Fi Direct (over the LAN)")
            // The LAN answer wins outright. A peer that answers without Wi-Fi Direct turns it off
            // here even if this phone opted in.
            wifiDirect = wire.p2p
            credOutcome = wire.note
            // The two phones agreed on Wi-Fi Direct, but the credentials did not arrive over the
            // LAN. Bluetooth is tried next, and the note keeps both outcomes.
            if (wifiDirect && !wire.credOk) {
                Kit.log("soak: ${wire.note}; trying Bluetooth for the group's name and password")
                credOutcome = "${wire.note}; over Bluetooth: " + exchangeCred(c)
            }
        } else if (wifiDirect) {
            // With no LAN answer, credentials go over Bluetooth only for a Wi-Fi Direct soak. For
            // the shared-Wi-Fi soak credOutcome stays null.
            credOutcome = exchangeCred(c)
        }
        // Without a group name and password nobody could join the group: fall back to
        // the normal soak over the shared Wi-Fi.
        if (wifiDirect && !offline && P2pKeeper.readCred(c) == null) {
            // Offline runs skip this check and stay on Wi-Fi Direct even with no stored
            // credentials, because there is no shared Wi-Fi to fall back to.
            Kit.log("soak: no Wi-Fi Direct group name and password ($credOutcome); falling back to the normal soak over the shared Wi-Fi")
            credOutcome = "Wi-Fi Direct soak not possible ($credOutcome), so the normal soak over the shared Wi-Fi ran instead"
            wifiDirect = false
        }

        val now = System.currentTimeMillis()
        // Shared test-network data is used only when it belongs to this same peer and has a
        // channel. Otherwise channelId, peerUserId and clockOffsetMs stay null, and section later
        // skips the messages probe.
        val shared = Kit.shared?.takeIf { it.peerTestId == Kit.peer.id && it.channelId != null }
        // The 60_000L literal keeps the multiply in Long. For example, 60 minutes gives endMs =
        // now + 3,600,000.
        val state = SoakState(
            startMs = now,
            endMs = now + minutes * 60_000L,
            testId = Kit.testId,
            peerId = Kit.peer.id,
            // The LAN address is only used for the soak over the shared Wi-Fi.
            peerIp = if (wifiDirect) null else Kit.peer.lanIp,
            finished = false,
            finishedEarly = false,
            channelId = shared?.channelId,
            peerUserId = shared?.peerUserId,
            clockOffsetMs = shared?.clockOffsetMs,
            mode = if (wifiDirect) "p2p" else "lan",
            p2pNote = credOutcome
        )
        SoakRecorder.soakLog(c).clear() // keep only this run's soak log
        // Stored through SoakRecorder. running, finish and section read the state back from there,
        // not from the value returned here.
        SoakRecorder.writeState(c, state)

        // Soak over Wi-Fi Direct: ask the node to make or join the group, then wait
        // for its result.
        if (wifiDirect) {
            val first = Kit.node.query("p2pkeep:start")
            Kit.log("soak over Wi-Fi Direct: asking the node to make/join the group: ${first ?: "no answer"}")
            // Poll the node's result for up to 100 s.
            val t0 = System.currentTimeMillis()
            var last = ""
            // The loop ends on the first answer that is not empty, "starting" or "not started",
            // after 100 s, or on interrupt. With 2 s sleeps that is about 50 polls at most.
            while (System.currentTimeMillis() - t0 < 100_000L) {
                last = Kit.node.query("p2pkeep:result").orEmpty()
                if (last.isNotEmpty() && last != "starting" && last != "not started") break
                // The state is already stored at this point, so ending the wait early does not
                // stop the soak from being recorded.
                try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
            }
            // last keeps the final answer even when it is still "starting", so the log shows where
            // the wait stopped.
            Kit.log("soak over Wi-Fi Direct: ${last.ifEmpty { "no answer from the node" }}")
        }

        // Locale.ROOT keeps the digits independent of the phone's locale. The time itself is shown
        // in the default time zone.
        val end = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(state.endMs))
        Kit.log(
            "soak started: $minutes min, until $end; peer ${state.peerId ?: "unknown"} at " +
                "${state.peerIp ?: "unknown address"}; " +
                if (state.channelId != null) "one message per window in the test network"
                else "no shared test network: no soak messages"
        )
        return state
    }

    /**
     * Share the Wi-Fi Direct group's name and password with the other phone over a
     * Bluetooth pipe. One phone makes a fresh group and sends its name and password
     * until the other confirms; the other receives and stores them.
     */
    private fun exchangeCred(c: Context): String {
        // Drop any stored group: only what is shared now counts.
        P2pKeeper.deleteCred(c)
        // This check comes after the delete. An older phone therefore ends with no stored
        // credentials, and start then falls back to the shared Wi-Fi unless the run is offline.
        if (Build.VERSION.SDK_INT < 29) return "this phone is older than Android 10: no fixed-name group, so no Wi-Fi Direct soak group"
        val ctx = Ctx(Section("S", "soak"))
        // Roles are decided from both test ids, so without the peer's id no side can be chosen.
        val peerId = Kit.peer.id ?: return "the other phone's test id is unknown: no group"
        // isInitiator can return null. host is true only for an explicit false, so a null result
        // makes this phone the receiver.
        val initiator = Roles.isInitiator(Kit.testId, peerId)
        // The phone that is not the initiator makes the group.
        val host = initiator == false
        // A null pipe comes with a reason string, and that reason goes into the returned note.
        val (pipe, why) = BlePipe.open(ctx, 60_000)
        if (pipe == null) return "no Bluetooth pipe ($why): the group's name and password could not be shared, so no group"
        try {
            val start = System.currentTimeMillis()
            if (host) {
                val cred = P2pCred.random()
                var acked = false
                var lastSend = 0L
                // Sending stops at the first 'A' message, after 45 s, or when the pipe closes.
                // Each pass waits up to 500 ms for an ack, so a send goes out roughly every 3 to
                // 3.5 s.
                while (!acked && System.currentTimeMillis() - start < 45_000 && !pipe.closed) {
                    // Re-send the name and password every 3 s until the other phone confirms.
                    if (System.currentTimeMillis() - lastSend > 3_000) {
                        lastSend = System.currentTimeMillis()
                        pipe.send('C', cred.body('s'))
                    }
                    if (pipe.receive('A', 500) != null) acked = true
                }
                // The host stores its credentials even without a confirmation, so the soak stays
                // on Wi-Fi Direct. Only the returned text records the missing ack.
                P2pKeeper.writeCred(c, cred)
                return if (acked) {
                    "this phone makes the group (${cred.name}); the other phone confirmed its name and password"
                } else {
                    "this phone makes the group (${cred.name}), but the other phone did not confirm its name and password"
                }
            } else {
                // The receiver waits up to 60 s, longer than the host's 45 s send period, so it
                // can still catch a late send.
                while (System.currentTimeMillis() - start < 60_000 && !pipe.closed) {
                    val m = pipe.receive('C', 1_000) ?: continue
                    // Messages that do not parse, or whose role tag is not 's', are skipped and
                    // the wait goes on.
                    val cred = P2pCred.parse(m.text())?.takeIf { it.first == 's' }?.second ?: continue
                    // Store first, then confirm three times.
                    P2pKeeper.writeCred(c, cred)
                    // The three acks are sent without waiting for delivery. Any one of them
                    // reaching the host ends its resend loop.
                    repeat(3) { pipe.send('A', "u=s") }
                    return "this phone joins the group (${cred.name}); name and password received over Bluetooth"
                }
                // Reached when the pipe closes or 60 s pass with no valid 'C' message. Nothing was
                // stored, so start falls back to the shared Wi-Fi unless offline.
                return "no group name and password from the other phone within 60 s: no group"
            }
        } finally {
            ctx.sleep(1_000) // give the last sends time to go out before closing
            pipe.close()
        }
    }

    /** The active soak, or null if none was started or it is already over. */
    fun running(c: Context): SoakState? = SoakRecorder.state(c)?.takeIf { it.active(System.currentTimeMillis()) }

    /** Header line for the screen: the network the soak runs over and its progress. */
    fun headerLine(s: SoakState): String {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls.
        val hhmm = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
        val leg = if (s.p2p) "over Wi-Fi Direct, " else "over the shared Wi-Fi, "
        // SoakSide builds the progress text. The lambda gives it this phone's clock format for
        // every time it prints.
        return leg + SoakSide.headerLine(
            startMs = s.startMs, endMs = s.endMs, finished = s.finished,
            early = s.finishedEarly, stoppedAtMs = s.stoppedAtMs,
            now = System.currentTimeMillis()
        ) { hhmm.format(Date(it)) }
    }

    /**
     * End the soak: mark it finished (early if before the planned end), remove the
     * Wi-Fi Direct group if one was used, and write the section-S results.
     */
    fun finish(c: Context) {
        // Without a stored state there is nothing to finish, and no report is written.
        val prev = SoakRecorder.state(c) ?: return
        if (!prev.finished) {
            // Early means before the planned end. Finishing at 10:30 a soak that runs 10:00 to
            // 11:00 passes true. A second finish call skips this block because finished is already
            // set.
            val active = System.currentTimeMillis() < prev.endMs
            SoakRecorder.writeState(c, prev.finish(active))
            Kit.log(if (active) "soak stopped early: partial results" else "soak finished")
        }
        // For a Wi-Fi Direct soak the group stop is sent on every call, even when the state was
        // already finished.
        if (prev.p2p) {
            Kit.node.query("p2pkeep:stop")
                .also { Kit.log("Wi-Fi Direct soak group removed: ${it ?: "no answer from the node"}") }
        }
        // Re-read: the state written above is the one to report.
        section(c, SoakRecorder.state(c) ?: prev)
    }

    /**
     * Builds section S from the given state. Windows, node starts, the soak log and the power
     * timeline are read from storage, each probe records pass, fail, skipped or noPeer, and the
     * kit is saved at the end.
     */
    fun section(c: Context, state: SoakState) {
        // Kit.sectionTitles must hold an entry for "S", or the !! throws before anything is
        // reported.
        val sec = Kit.report.begin("S", Kit.sectionTitles["S"]!!)
        val ctx = Ctx(sec)
        val tf = SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT)
        // Stopped early: evaluate only up to the stop, so the part that never ran does
        // not count as missed windows.
        val effectiveEnd = if (state.finishedEarly) minOf(state.stoppedAtMs ?: System.currentTimeMillis(), state.endMs) else state.endMs
        // A window belongs to the soak when its boundary is after startMs and at or before
        // effectiveEnd. A boundary exactly at startMs is left out.
        val windows = SoakRecorder.readWindows(c).filter { it.boundaryMs > state.startMs && it.boundaryMs <= effectiveEnd }
        // Node process starts during the soak (uptime tells whether the phone rebooted).
        val starts = SoakRecorder.starts(c).read()
            .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .filter { it.optLong("t") in state.startMs..effectiveEnd }

        // The stopped-after minutes are clamped at zero and rounded down by integer division. A
        // soak started at 10:00 and stopped at 10:20:59 reports 20 min.
        ctx.fact("soak") {
            "${tf.format(Date(state.startMs))} -> ${tf.format(Date(state.endMs))} (${(state.endMs - state.startMs) / 60_000} min)" +
                (if (state.finishedEarly) ", STOPPED BY YOU after ${maxOf(0L, effectiveEnd - state.startMs) / 60_000} min (Finish pressed at ${tf.format(Date(effectiveEnd))}): partial results" else "") +
                "; test id ${state.testId}, peer ${state.peerId ?: "unknown"} at ${state.peerIp ?: "unknown address"}, soak ping: " +
                when (state.initiator) { true -> "we send"; false -> "we answer"; null -> "off (no peer address)" }
        }
        ctx.fact("soak over") {
            if (state.p2p) "Wi-Fi Direct: a fixed-name 2.4 GHz group kept by the node process; " + (state.p2pNote ?: "")
            else "the shared Wi-Fi" + (state.p2pNote?.let { "; $it" } ?: "")
        }
        if (state.p2p) {
            // The node's last answer on bringing up the group, from the soak log.
            val p2pStart = SoakRecorder.soakLog(c).read()
                .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
                .lastOrNull { it.optString("event") == "p2p-start" }
            // Limited to 300 characters. With no p2p-start record in the soak log, a fixed text is
            // shown instead.
            ctx.fact("group at the soak start") { p2pStart?.optString("text")?.take(300) ?: "no result recorded" }
        }

        // SoakMath.summarize gets the clipped span, the clipped windows and the number of node
        // starts. The probes below read its counts and percentages.
        val summary = SoakMath.summarize(state.startMs, effectiveEnd, windows, starts.size)

        // Where the phone was (deep/light Doze, awake) just before each window's alarm.
        val timeline = PowerTimeline.read(c)
        // Keyed by boundaryMs, the same key the table and the Doze probe use to look up a window.
        // A missing key is read as UNKNOWN there.
        val dozeBefore = windows.associate { it.boundaryMs to DozeMath.before(timeline, it.wallMs) }

        ctx.probe("soak.windows") {
            val text = "${summary.observed}/${summary.expected} windows observed; " +
                "lateness p50 ${summary.latenessP50?.let { Stats.num(it) } ?: "?"} ms, " +
                "p95 ${summary.latenessP95?.let { Stats.num(it) } ?: "?"} ms; " +
                "the alarm fired ${dozeBefore.values.count { it == DozeMath.Before.DEEP }} time(s) in deep Doze, " +
                "${dozeBefore.values.count { it == DozeMath.Before.LIGHT }} in light Doze (power timeline)" +
                "; Wi-Fi down in ${summary.wifiDownWindows}"
            // The order matters. No expected window gives skipped before any fail is possible, and
            // observed equal to or above expected passes.
            when {
                summary.expected == 0 -> skipped("the soak was shorter than one window")
                summary.observed == 0 -> fail("no window recorded: $text")
                summary.observed < summary.expected -> fail("windows missed: $text")
                else -> pass(text)
            }
        }

        // Wi-Fi Direct soak only: was the group up at each window, also with the screen off?
        if (state.p2p) {
            // Added only for a Wi-Fi Direct soak. It passes only when the group was up in every
            // window that recorded it.
            ctx.probe("soak.p2p_group") {
                val g = P2pSoakMath.summarize(windows)
                // return@probe leaves only the probe lambda, returning skipped's result. The rest
                // of section keeps running.
                if (g.windows == 0) return@probe skipped("no window recorded the group")
                val hhmm = SimpleDateFormat("HH:mm", Locale.ROOT)
                val text = "group up in ${g.up} of ${g.windows} windows; with the screen off: " +
                    "${g.screenOffUp} of ${g.screenOff}" +
                    (if (g.lostAt.isEmpty()) "" else "; group lost at " + g.lostAt.joinToString(", ") { hhmm.format(Date(it)) }) +
                    (if (g.reformTried > 0) "; re-made/re-joined in ${g.reformedAt.size} of ${g.reformTried} tries" +
                        (if (g.reformedAt.isEmpty()) "" else " (at " + g.reformedAt.joinToString(", ") { hhmm.format(Date(it)) } + ")") else "")
                // A single window with the group down fails the probe, even if it was re-made
                // within that window.
                if (g.up == g.windows) pass(text) else fail(text)
            }
        }

        // Doze facts from the power timeline.
        dozeReport(ctx, timeline, state.startMs, effectiveEnd, windows, dozeBefore)

        ctx.probe("soak.peer_reached") {
            // For the shared-Wi-Fi soak, a missing LAN address ends the probe as noPeer. A Wi-Fi
            // Direct soak never stores peerIp, so it continues.
            if (state.peerIp == null && !state.p2p) return@probe noPeer("the other phone's LAN address was unknown at soak start")
            // Only windows that recorded the link state count.
            val known = windows.filter { it.peerUsable != null }
            if (known.isEmpty()) return@probe skipped("no window with node state recorded")
            val good = known.count { it.peerUsable == true }
            val text = "transit link usable in ${summary.peerReachedPct} windows; node data from the other phone in ${summary.nodeDataPct} windows"
            // All known windows good passes. Some good gives an "only partly" fail, and none gives
            // a "never" fail.
            when {
                good == known.size -> pass(text)
                good > 0 -> fail("only partly: $text")
                else -> fail("never: $text")
            }
        }

        // One test message per window from each side; latency includes the clock
        // difference between the phones, corrected when section N measured it.
        ctx.probe("soak.messages") {
            // Both values come from the shared test network chosen in start. Without either, the
            // soak recorded no messages to judge.
            if (state.channelId == null || state.peerUserId == null) {
                return@probe skipped("no shared test network at soak start (section N did not pass)")
            }
            val withMsgs = windows.filter { it.peerMsgSeqs != null }
            if (withMsgs.isEmpty()) return@probe skipped("no window recorded message data")
            // The !! cannot throw, because the filter above kept only windows with peerMsgSeqs.
            val mw = withMsgs.map { WindowMsgs(it.windowSeq, it.msgPosted, it.peerMsgSeqs!!, it.msgLatencyMs) }
            val m = SoakMsgMath.summarize(mw)
            // The offset is added to every latency. For example, a raw 850 ms with an offset of
            // -300 ms reports 550 ms. The raw list and the corrected list are both shown.
            val ofs = state.clockOffsetMs
            val latInfo = "; latency ${Stats.latency(m.latency)} (receive here minus send there: includes the clock difference" +
                (if (ofs != null && m.latency.isNotEmpty()) "; corrected by the offset measured in N ($ofs ms): ${Stats.latency(m.latency.map { it + ofs })}" else "") + ")"
            val text = "messages from the other phone delivered in ${m.inWindowPct} of ${m.windows} windows " +
                "(in the same window); ${m.caughtUpLater} arrived only in a later window, ${m.never} never seen" +
                latInfo + "; this phone posted in ${m.postedOk}/${m.postTried} windows"
            // A pass needs at least one window and the peer's message of every window arriving in
            // that same window. Messages that caught up in a later window still count as failures.
            if (m.windows > 0 && m.inWindow == m.windows) pass(text) else fail(text)
        }

        ctx.probe("soak.ping") {
            if (state.peerIp == null && !state.p2p) return@probe noPeer("no peer address: soak ping off")
            // Windows whose ping text starts with "skipped" are not counted. Of the rest, only
            // "pong" or "got-ping" count as success.
            val attempted = windows.filter { !it.ping.startsWith("skipped") }
            if (attempted.isEmpty()) return@probe skipped("no window ran the soak ping")
            val ok = attempted.count { it.ping == "pong" || it.ping == "got-ping" }
            val text = "${summary.pingOkPct} windows exchanged the soak ping; ${summary.delivery}"
            if (ok == attempted.size) pass(text) else fail(text)
        }

        val perHour = summary.batteryPerHour
        ctx.fact("battery drop") { perHour }

        // Any node process start during the soak means the previous process ended.
        ctx.probe("soak.node_restarts") {
            // Any node start recorded inside the span fails the probe, whatever caused it.
            if (starts.isEmpty()) pass("the node process never restarted during the soak")
            else fail("${starts.size} node process start(s) during the soak: " +
                starts.joinToString("; ") { o ->
                    "${tf.format(Date(o.optLong("t")))} uptime ${o.optLong("uptime") / 1000} s boot#${o.optInt("boot")}"
                } + " (uptime under a few minutes = the phone rebooted)")
        }

        // Per-window table.
        if (windows.isNotEmpty()) {
            // There are 16 specifiers, one per argument below. For the shared-Wi-Fi soak the group
            // column becomes a bare %s with an empty string, so the argument list does not change.
            // "%3d%%%s" prints the battery level, a literal percent sign and the charge mark, for
            // example " 57%+".
            val format = "%-17s %8d %8s %-5s %-7s %-3s %3d%%%s %-4s %-4s %5d %-4s %-4s %-9s " +
                (if (state.p2p) "%-10s " else "%s") + "%s"
            // The header row's column widths follow the format above. The group header appears
            // only when the format has the group column.
            ctx.text(
                "window (local)    late(ms) vs-alarm exact before  scr batt  wifi node peers link data msg       ${if (state.p2p) "group      " else ""}ping\n" +
                    windows.joinToString("\n") { w ->
                        String.format(Locale.ROOT,
                            format,
                            tf.format(Date(w.wallMs)), w.latenessMs, w.vsScheduledMs?.toString() ?: "?", w.exact,
                            (dozeBefore[w.boundaryMs] ?: DozeMath.Before.UNKNOWN).label,
                            if (w.interactive) "on" else "off",
                            w.batteryPct, if (w.charging) "+" else " ", yn(w.wifi), yn(w.nodeRunning), w.peerCount,
                            w.peerUsable?.let { yn(it) } ?: "?",
                            w.nodeData?.let { yn(it) } ?: "?",
                            msgCell(w),
                            if (state.p2p) groupCell(w) else "",
                            w.ping + (w.rttMs?.let { " rtt ${it}ms" } ?: "") + (w.onewayMs?.let { " oneway ${it}ms" } ?: "")
                        )
                    }
            )
        }
        ctx.text(
            "How it was measured: no extra wake-ups; at each 5-minute shared window the node woke for, the node process recorded the\n" +
            "state above. 'before' = where the phone was just before the window's alarm fired, from the power timeline (kit 1.6:\n" +
            "every deep/light Doze change as Android announced it): deep = deep Doze, light = light Doze, awake = neither,\n" +
            "'no deep' = not in deep Doze (light Doze cannot be read before Android 13), ? = nothing recorded yet. The node process also\n" +
            "state above. 'link' = the node's transit key with the other phone is usable; 'data' = an authenticated node frame from the\n" +
            "other phone arrived during the window; 'msg' = the other phone's test message of this window arrived in it (with the\n" +
            "latency, which includes the clock difference), '-' = ours could not be posted; 'ping' = the kit's one-datagram soak ping\n" +
            "(lower test id sends, the other answers)." +
            (if (state.p2p) "\n'group' (Wi-Fi Direct soak) = the group was up at the window's start; 'back' = it was down and re-made/re-joined\n" +
                "within the window; 'DOWN' = down and not back. Every window's re-make answer is in the kit's soak log." else "")
        )

        // Called once, after every fact, probe and table of the section has been added.
        Kit.save()
    }

    private fun yn(b: Boolean) = if (b) "yes" else "no"

    /** Whether the other phone's message of this window arrived in it, with its latency; '-' = ours was not posted. */
    private fun msgCell(w: SoakWindow): String {
        // A null peerMsgSeqs means the window recorded no message data, shown as "?". If ours was
        // not posted, the seq is present and the latency is 2500 ms, the cell reads "-yes"
        // followed by 2.5 as formatted by Stats.num, then "s".
        val seqs = w.peerMsgSeqs ?: return "?"
        val mark = if (w.msgPosted == false) "-" else ""
        val cell = if (seqs.contains(w.windowSeq)) {
            "yes" + (w.msgLatencyMs?.let { " ${Stats.num(it / 1000.0)}s" } ?: "")
        } else {
            "no"
        }
        return mark + cell
    }

    /**
     * The order settles overlapping values. up wins over back, and back wins over DOWN, so p2pUp
     * false with reformed true shows "back".
     */
    private fun groupCell(w: SoakWindow): String = when {
        w.p2pUp == true -> "up"
        w.reformed == true -> "back"
        w.p2pUp == false -> "DOWN"
        else -> "?"
    }

    /** Total time in [kind] episodes, their count and the longest one. */
    private fun dozeSummary(timeline: List<PowerEvent>, from: Long, until: Long, kind: PowerKind, what: String): String {
        // Episodes of the given kind between from and until are summed by DozeMath.totals. The
        // longest episode is added only when at least one episode exists.
        val t = DozeMath.totals(DozeMath.episodes(timeline, kind, from, until))
        return "$what ${DozeMath.minutes(t.totalMs)} in ${t.episodes} episode(s)" +
            if (t.episodes > 0) ", longest ${DozeMath.minutes(t.longestMs)}" else ""
    }

    /**
     * The soak's Doze evidence from the power timeline: deep/light Doze, screen and
     * charging episodes, and whether windows fired and exchanged data in deep Doze.
     */
    private fun dozeReport(
        ctx: Ctx, timeline: List<PowerEvent>, startMs: Long, endMs: Long,
        windows: List<SoakWindow>, dozeBefore: Map<Long, DozeMath.Before>
    ) {
        // An empty timeline yields only this one fact. The Doze probe below is then never added,
        // even though the windows table still shows Doze states.
        if (timeline.isEmpty()) {
            ctx.fact("power timeline") { "nothing recorded (the node process records it from kit 1.6 on; was the node running?)" }
            return
        }
        // Light Doze is only measurable if the timeline holds a real light Doze state.
        val lightOk = timeline.any { it.kind == PowerKind.LIGHT && it.on != null }
        // The denominator is the clipped span endMs - startMs, so a soak stopped early is measured
        // only against the part that ran.
        ctx.fact("doze.deep") {
            dozeSummary(timeline, startMs, endMs, PowerKind.DEEP, "deep Doze") + " of ${DozeMath.minutes(endMs - startMs)}"
        }
        ctx.fact("doze.light") {
            if (!lightOk) "not measurable on this phone (light Doze can be read from Android 13 on)"
            else dozeSummary(timeline, startMs, endMs, PowerKind.LIGHT, "light Doze")
        }
        ctx.fact("screen") {
            val sc = DozeMath.totals(DozeMath.episodes(timeline, PowerKind.SCREEN, startMs, endMs))
            "on for ${DozeMath.minutes(sc.totalMs)} (${sc.episodes} time(s)) during the soak"
        }
        ctx.fact("charging") {
            val ch = DozeMath.totals(DozeMath.episodes(timeline, PowerKind.CHARGING, startMs, endMs))
            // Zero charging episodes gives a fixed text. Otherwise the total and count follow, as
            // for the screen.
            if (ch.episodes == 0) "not charging during the soak"
            else "charging for ${DozeMath.minutes(ch.totalMs)} (${ch.episodes} time(s)): Android does not deep-sleep while charging"
        }
        ctx.probe("soak.windows_in_doze") {
            // exchanged is null only when a window recorded neither node data nor message data.
            // The check then carries no evidence either way.
            val checks = windows.map { w ->
                DozeMath.WindowCheck(
                    before = dozeBefore[w.boundaryMs] ?: DozeMath.Before.UNKNOWN,
                    // Exchanged: node data from the other phone or its message of this window.
                    exchanged = if (w.nodeData == null && w.peerMsgSeqs == null) null
                        else w.nodeData == true || w.peerMsgSeqs?.contains(w.windowSeq) == true
                )
            }
            val sl = DozeMath.survival(checks)
            // missedBoundaries compares the boundaries expected in the span with the set of
            // boundaries the windows recorded.
            val missed = DozeMath.missedBoundaries(startMs, endMs, windows.map { w -> w.boundaryMs }.toSet())
            // The Doze state of each missed boundary is read from the timeline at the boundary
            // minus 5,000 ms plus 1.
            val missedDeep = missed.count { DozeMath.before(timeline, it - 5_000L + 1) == DozeMath.Before.DEEP }
            val text = "${sl.deep} window(s) fired while the phone was in deep Doze (data exchanged in ${sl.deepExchanged}" +
                (if (sl.deepUnknown > 0) ", unknown in ${sl.deepUnknown}" else "") + "), " +
                "${sl.light} in light Doze (exchanged in ${sl.lightExchanged}), ${sl.awake} awake, ${sl.unknown} unknown; " +
                "${missed.size} window(s) never fired" +
                (if (missed.isEmpty()) "" else " ($missedDeep of them during deep Doze)")
            // Checks run in order: any window lost in deep Doze fails, no deep-Doze window skips,
            // and a deep window known to have exchanged nothing fails. Then no proven exchange
            // skips, and anything else passes. Example: deep 3, exchanged 2, unknown 1 passes,
            // since 3 is not below 3 and exchanged is above 0.
            when {
                missedDeep > 0 -> fail("windows were lost in deep Doze: $text")
                sl.deep == 0 -> skipped("the phone was never in deep Doze when a window's alarm fired, so this does not show whether windows survive it: $text")
                sl.deepExchanged + sl.deepUnknown < sl.deep -> fail("some windows after deep Doze exchanged nothing: $text")
                sl.deepExchanged == 0 -> skipped("the windows after deep Doze recorded no exchange data: $text")
                else -> pass(text)
            }
        }
    }
}

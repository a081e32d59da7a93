/*
 * Runs a two-run field test of the app's Wi-Fi Direct sync. A first run records environment facts,
 * checks that the feature is usable and polls the node's "wifidirect" status until a group carries
 * the other phone. It then runs the message exchange and arms the node with the shared network's
 * ids. The armed record is read back at the start of every run, and while it holds "armedAt" the
 * run instead reports the screen-off windows the node collected and then disarms it. All times are
 * shown through one shared hours:minutes:seconds formatter.
 */
package com.brarator.android.fieldtest

import android.os.Build
import com.brarator.android.WifiDirectSetting
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Section O: checks that the app's own Wi-Fi Direct sync forms a group carrying the other
 * phone and exchanges messages over it, then arms the node for a screen-off half that the
 * next run of this section reports.
 */
object AppSyncProbe {

    /** How long the whole group half may take before the report is written anyway. */
    private const val GROUP_WAIT_MS = 360_000L

    /**
     * Formats wall-clock milliseconds for window, event and delivery times in the device's default
     * time zone; Locale.ROOT keeps the digits fixed regardless of the phone's language.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT)

    fun run(ctx: Ctx) {
        val c = ctx.context
        ctx.fact("Android") { "API ${Build.VERSION.SDK_INT}" }
        ctx.fact("setting 'Sync with nearby phones without Wi-Fi'") {
            if (WifiDirectSetting.isEnabled(c)) "on" else "off"
        }
        // substringAfterLast('.') keeps only the last segment of the permission name, so a dotted
        // name shows just its final part.
        ctx.fact("permission (${WifiDirectSetting.requiredPermission().substringAfterLast('.')})") {
            if (WifiDirectSetting.permitted(c)) "granted" else "not granted"
        }
        ctx.fact("Wi-Fi switch") { if (WifiDirectSetting.wifiOn(c)) "on" else "off" }
        if (Build.VERSION.SDK_INT < 33) {
            ctx.fact("location") { if (WifiDirectSetting.locationOk(c)) "on" else "off" }
        }
        // Net.lan is taken to be null when no Wi-Fi network is joined, which is the state this
        // test asks for.
        val lan = Net.lan(c)
        ctx.fact("Wi-Fi network") {
            if (lan == null) "none (as wanted for this test)"
            else "connected - the phones may sync over it instead; for this test disconnect from it (keep the Wi-Fi switch on)"
        }

        // A missing reply and unparsable JSON both become an empty object, which has no "armedAt",
        // so the first-run path is taken.
        val armed = runCatching {
            JSONObject(Kit.node.query("appsync:result") ?: "{}")
        }.getOrNull() ?: JSONObject()

        // "armedAt" is present only after the arming step of an earlier run, so its presence alone
        // selects the screen-off report.
        if (armed.has("armedAt")) {
            // Second run: the screen-off half decides.
            screenOffHalf(ctx, armed)
            return
        }

        // The gates run in this order and each records a single app.feature result and returns, so
        // a failed gate leaves app.group and the later results unrecorded.
        if (!WifiDirectSetting.supported(c)) {
            ctx.record("app.feature", unsupported(
                "this phone can't make Wi-Fi Direct groups without a prompt (Android 10+ with Wi-Fi Direct)"))
            return
        }
        if (!WifiDirectSetting.isEnabled(c)) {
            ctx.record("app.feature", fail(
                "the setting is off: open Brarator > Settings and tick 'Sync with nearby phones without Wi-Fi (Wi-Fi Direct)', then run O again"))
            return
        }
        if (!WifiDirectSetting.permitted(c)) {
            ctx.record("app.feature", denied(
                "the setting is on but the permission is not granted: turn the setting off and on again in Brarator > Settings"))
            return
        }
        val shared = Kit.shared
        // The safe call covers both a null Kit.shared and a missing channelId, and after it shared
        // is smart-cast to non-null for the arming query below.
        if (shared?.channelId == null) {
            ctx.record("app.feature", skipped(
                "no shared test network yet: run 'Run all' once (section N makes it), then run O"))
            return
        }
        Kit.peer.saw(shared.peerTestId, "test network (section O)")
        ctx.record("app.feature", pass("on, permission granted"))

        val t0 = System.currentTimeMillis()
        var status = JSONObject()
        var shownId: String? = null
        // Polls every 2 seconds for at most GROUP_WAIT_MS (the 6 minutes named in the fail
        // message); status keeps the last answer, and a false return from ctx.sleep ends the wait
        // early.
        while (System.currentTimeMillis() - t0 < GROUP_WAIT_MS) {
            status = runCatching { JSONObject(Kit.node.query("wifidirect") ?: "{}") }.getOrNull() ?: JSONObject()
            // The owned group is logged as soon as it exists and again whenever its id changes.
            shownId = showOwnedGroup(ctx, status, shownId, report = false)
            // Only a group that carries the other phone ends the wait.
            if (status.optBoolean("groupUp") && status.optBoolean("carrying")) break
            if (!ctx.sleep(2_000)) break
        }
        // These facts use the final status, whether the loop ended on success, on timeout or
        // because sleeping was cut short.
        ctx.fact("app state") { status.optString("state").ifEmpty { "(no answer from the node)" } }
        ctx.fact("app events") { events(status) }
        ctx.fact("group name form this phone uses") {
            status.optString("nameSeparator").ifEmpty { "(none yet: this phone has not made a group)" }
        }
        // Passing null as last makes the owned group's log lines repeat next to the facts even
        // when the id was already logged while polling.
        showOwnedGroup(ctx, status, null, report = true)
        if (status.optBoolean("groupUp")) {
            ctx.fact("group name") {
                "${status.optString("groupName").take(40)}" +
                    if (status.optBoolean("owner")) " (owner, ${status.optInt("clients")} phone(s) joined)" else " (joined)"
            }
        }
        // Measured after the facts above, so the reported wait includes their short reporting time
        // as well as the polling.
        val waited = System.currentTimeMillis() - t0
        // Repeats the loop's exit condition, so a timeout or an interrupted sleep records a
        // failure with the node's last answer.
        if (status.optBoolean("groupUp") && status.optBoolean("carrying")) {
            ctx.record("app.group", pass(
                "group up as ${if (status.optBoolean("owner")) "owner" else "client"} and carrying the other phone's node; " +
                    "${ReportFormat.seconds(waited)} after this section started${formMs(status)}"))
        } else {
            ctx.record("app.group", fail(
                "no group carrying the other phone within 6 min; last answer: ${status.optString("lastAnswer").ifEmpty { "-" }}"))
        }

        // The message exchange runs whatever the group result was.
        MsgSync.run(ctx, "app.messages", 'o', 10, 120_000L, 20_000L)

        // Arm the node for the screen-off half.
        val armedAt = Kit.node.query("appsync:arm:${shared.channelId},${shared.peerUserId},${shared.peerTestId},${ctx.testId}")
        if (armedAt != null && "\"ok\":true" in armedAt) {
            ctx.text("NEXT: turn BOTH screens off now and leave the phones alone (unplugged) for 15 minutes. " +
                "Then open Brarator Tests on both and run O again: it reports whether the app connected the phones inside a 5-minute wake-up with the screens off.")
            // Recorded as skipped, not passed, because the outcome is only known on the next run.
            ctx.record("app.asleep", skipped("armed: turn both screens off for 15 minutes, then run O again"))
        } else {
            ctx.record("app.asleep", fail("could not arm the screen-off half: ${armedAt ?: "no answer"}"))
        }
    }

    /** Second run: reports the screen-off windows the node recorded since it was armed, then disarms it. */
    private fun screenOffHalf(ctx: Ctx, o: JSONObject) {
        // A record without "windows" counts as zero windows, which later records an
        // app.asleep_group failure.
        val windows = o.optJSONArray("windows")
        val count = windows?.length() ?: 0
        ctx.fact("screen-off windows recorded") { count }
        // Current status is read only to show the name form and the owned group, not to judge the
        // screen-off windows.
        val now = runCatching { JSONObject(Kit.node.query("wifidirect") ?: "{}") }.getOrNull()
            ?: JSONObject()
        ctx.fact("group name form this phone uses") {
            now.optString("nameSeparator").ifEmpty { "(none yet: this phone has not made a group)" }
        }
        showOwnedGroup(ctx, now, null, report = true)

        // postedAt and posted come from the last window that has "posted", formedAt and formMs
        // from the first form that succeeded asleep, and deliveredAt from the first window where
        // all 3 of the other phone's messages were present.
        var postedAt: Long? = null
        var formedAt: Long? = null
        var formMs = -1L
        var deliveredAt: Long? = null
        var posted = 0

        for (i in 0 until count) {
            val w = windows!!.optJSONObject(i) ?: continue
            val wake = w.optLong("wake")
            // A later posting window overwrites an earlier one, so the last posting is reported.
            if (w.has("posted")) {
                postedAt = wake
                posted = w.optInt("posted")
            }
            // The first successful form with the screen off counts.
            val forms = w.optJSONArray("forms")
            if (forms != null) {
                for (j in 0 until forms.length()) {
                    val f = forms.optJSONObject(j) ?: continue
                    // The formedAt == null guard keeps the first qualifying form; formMs stays -1
                    // when "ms" is absent, which drops the timing suffix below.
                    if (f.optBoolean("ok") && f.optBoolean("asleep") && formedAt == null) {
                        formedAt = f.optLong("at")
                        formMs = f.optLong("ms", -1L)
                    }
                }
            }
            // peerLate is the count of the other phone's 3 messages seen here; a window with 2
            // does not count, one with 3 sets deliveredAt once.
            if (w.optInt("peerLate") >= 3 && deliveredAt == null) {
                deliveredAt = wake
            }
            // Null window entries were skipped by continue above, so they get no line; "groups
            // formed" counts every form entry, successful or not.
            ctx.text("window ${time.format(Date(wake))}: screen ${if (w.optBoolean("screenOff")) "off" else "on"}, " +
                "Wi-Fi network ${if (w.optBoolean("wifi")) "yes" else "no"}" +
                (if (w.has("posted")) ", posted ${w.optInt("posted")}/3" else "") +
                ", other phone's 3 messages here: ${w.optInt("peerLate")}, " +
                "app: ${w.optString("wdState").ifEmpty { "-" }}, groups formed: ${forms?.length() ?: 0}")
        }

        // An empty list is judged first, so zero windows never reaches the "no group formed"
        // wording.
        if (count == 0) {
            ctx.record("app.asleep_group", fail(
                "no shared window with the screen off was recorded (were the screens off for 15 minutes?)"))
        } else if (formedAt != null) {
            ctx.record("app.asleep_group", pass(
                "a group formed with the screen off at ${time.format(Date(formedAt))}" +
                    (if (formMs >= 0L) " ($formMs ms to form)" else "")))
        } else {
            ctx.record("app.asleep_group", fail("no group formed in $count screen-off window(s)"))
        }

        // The minutes use integer division: posted at 10:00:00 and delivered at 10:07:30 gives
        // 450000 / 60000 = 7 min.
        if (postedAt == null) {
            ctx.record("app.asleep_messages", fail("this phone never posted its 3 screen-off messages"))
        } else if (deliveredAt != null) {
            ctx.record("app.asleep_messages", pass(
                "posted $posted/3 at ${time.format(Date(postedAt))}; the other phone's 3 were here at the end of the window at " +
                    "${time.format(Date(deliveredAt))} (${(deliveredAt - postedAt) / 60000} min later)"))
        } else {
            ctx.record("app.asleep_messages", fail(
                "posted $posted/3 at ${time.format(Date(postedAt))}; the other phone's 3 messages had not arrived by the last recorded window"))
        }

        // The reply is not checked; disarming comes after both results are recorded.
        Kit.node.query("appsync:disarm")
    }

    /**
     * Reports the group this phone owns, once verified: as facts when [report] is set, and
     * as log lines when reporting or when the id differs from [last]. Returns the id shown.
     */
    private fun showOwnedGroup(ctx: Ctx, status: JSONObject, last: String?, report: Boolean): String? {
        val name = status.optString("groupName")
        // Empty id and name strings become null for OwnedGroup.verify; a null result returns last
        // unchanged, so the polling loop keeps its previously shown id.
        val id = OwnedGroup.verify(status.optBoolean("owner"), status.optBoolean("groupUp"),
            status.optString("groupId").ifEmpty { null }, name.ifEmpty { null }) ?: return last
        val lines = OwnedGroup.lines(id, name)
        if (report) {
            ctx.fact("Brarator group id (public)") { id }
            ctx.fact("group name (exact)") { name }
            ctx.text("a computer can join with: brarator-fieldtest --sections D --p2p-join, then type this id")
        }
        // While polling (report false) the lines are logged only when the id changes, so one id
        // seen on every 2-second poll is logged once.
        if (report || id != last) for (l in lines) ctx.log(l)
        return id
    }

    /** The form time of the last successful form in the node's history, as a report suffix. */
    private fun formMs(s: JSONObject): String {
        val h = s.optJSONArray("history") ?: return ""
        // Walks the history from the end, so the most recent successful form supplies the time;
        // with no history or no successful form the pass message gets no suffix.
        for (i in h.length() - 1 downTo 0) {
            val e = h.optJSONObject(i) ?: continue
            if (e.optString("event") == "form" && e.optBoolean("ok"))
                return "; the group itself took ${e.optLong("ms")} ms to form"
        }
        return ""
    }

    private fun events(s: JSONObject): String {
        val h = s.optJSONArray("history") ?: return "(none)"
        val out = ArrayList<String>()
        // Only the last 12 entries are listed: a history of 20 shows indices 8 to 19, and a
        // shorter one shows all.
        for (i in maxOf(0, h.length() - 12) until h.length()) {
            val e = h.optJSONObject(i) ?: continue
            // Each entry is its time, its event name and event-specific detail; names are cut to
            // 40 characters and the tried list to 120.
            out.add("${time.format(Date(e.optLong("at")))} ${e.optString("event")}${
                when (e.optString("event")) {
                    "form" -> " ${e.optString("role")} ${if (e.optBoolean("ok")) "ok in ${e.optLong("ms")} ms" else "failed (${e.optString("answer")})"}" +
                        (if (e.has("name")) " ${e.optString("name").take(40)}" else "") +
                        (if (e.has("tried")) " [tried ${e.optString("tried").take(120)}]" else "")
                    "end" -> " (${e.optString("why")})"
                    "look" -> " found ${e.optInt("found")}"
                    "merge" -> " moved into a bigger group nearby"
                    else -> ""
                }
            }")
        }
        // ifEmpty also covers an empty array and one whose entries are all non-objects.
        return out.joinToString("; ").ifEmpty { "(none)" }
    }
}

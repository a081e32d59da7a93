/*
 * Keeps one Wi-Fi Direct group alive across a soak, using a single shared manager, channel and
 * handler thread guarded by lock. start launches a background thread that calls form and polls
 * status until the group is usable or 90 seconds pass. check does the same once per watchdog tick,
 * with a 15-second wait, and stop releases the channel and thread. The group name and password
 * travel through a small JSON file, so writeCred must run before formation can succeed. status is
 * the only place that reads the group, and on the joining side it also records the owner address
 * in peerIp.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.HandlerThread

import androidx.core.content.ContextCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Keeps a Wi-Fi Direct group up during a soak: forms it at the start, checks and
 * reforms it on each watchdog tick, and tears it down at the end. The group name and
 * password are read from a small credential file.
 */
internal object P2pKeeper {
    /**
     * manager, channel and thread are created on demand by ensure and are read or reset only while
     * holding lock; stop clears channel and thread but keeps manager.
     */
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var thread: HandlerThread? = null
    private val lock = Any()

    /** The group owner's IPv4 address, as seen from the joining phone. */
    @Volatile var peerIp: String? = null

    /** What the last group-start attempt achieved. */
    @Volatile private var lastStart = "not started"

    /**
     * The file lives in SoakRecorder's soak directory; deleteCred, called from stop, removes it.
     */
    private fun credFile(c: Context) = File(SoakRecorder.dir(c), "p2p-soak.json")

    /**
     * Stores the name under n and the passphrase under p, the two keys readCred expects.
     */
    fun writeCred(c: Context, cred: P2pCred) {
        Files.writeAtomic(
            credFile(c),
            JSONObject().put("n", cred.name).put("p", cred.passphrase).toString(),
        )
    }

    /**
     * Returns null when the file is missing, is larger than 1,000 bytes, is not valid JSON or
     * lacks either key; runCatching turns every such failure into null.
     */
    fun readCred(c: Context): P2pCred? = runCatching {
        val f = credFile(c)
        if (!f.exists() || f.length() > 1_000) return@runCatching null
        val j = JSONObject(f.readText())
        P2pCred(j.getString("n"), j.getString("p"))
    }.getOrNull()

    fun deleteCred(c: Context) {
        // A failed delete is ignored.
        runCatching { credFile(c).delete() }
    }

    /** The shared manager + channel (lazy, on a dedicated handler thread). Null if
     *  this Android has no Wi-Fi P2P service or the channel cannot be opened. */
    private fun ensure(c: Context): Pair<WifiP2pManager, WifiP2pManager.Channel>? = synchronized(lock) {
        // The manager is fetched once and cached; if the system has none, null is returned before
        // any thread is started.
        val m = manager ?: c.getSystemService(WifiP2pManager::class.java)
            ?.also { manager = it } ?: return null
        // An open channel is reused; the disconnect callback passed to initialize sets channel
        // back to null, so the next call opens a fresh one on the same handler thread.
        channel?.let { return m to it }
        // The handler thread is started once and outlives lost channels until stop quits it.
        val t = thread ?: HandlerThread("fieldtest-p2p-keeper").also { it.start(); thread = it }
        // If initialize throws, null is returned and channel stays null, so a later call tries
        // again.
        val ch = runCatching {
            m.initialize(c, t.looper) { synchronized(lock) { channel = null } }
        }.getOrNull() ?: return null
        channel = ch
        m to ch
    }

    private fun permitted(c: Context) =
        ContextCompat.checkSelfPermission(c, P2pProbe.permission()) ==
            PackageManager.PERMISSION_GRANTED

    /** Current group state, or an "error" entry if it cannot be read. */
    fun status(c: Context): JSONObject {
        val out = JSONObject()
        if (!permitted(c)) return out.put("error", "the Wi-Fi Direct permission is not granted")
        val (m, ch) = ensure(c) ?: return out.put("error", "no Wi-Fi Direct channel")
        val info = P2pProbe.connectionInfo(m, ch)
        // Group details are fetched only when connection info reports a formed group; otherwise
        // clients is 0 and freq and ipv4 are left out.
        val group = if (info?.groupFormed == true) P2pProbe.groupInfo(m, ch) else null
        val clients = group?.clientList?.size ?: 0
        val formed = info?.groupFormed == true
        val owner = info?.isGroupOwner == true
        // usable needs a formed group, a known owner address and a positive verdict from
        // BandRetry.usable on formed, owner and client count.
        out.put("formed", formed)
            .put("owner", owner)
            .put("clients", clients)
            .put("usable", formed && info?.groupOwnerAddress != null &&
                BandRetry.usable(formed, owner, clients))
        // goAddr is added only when the owner address prints as an IPv4 literal, so an IPv6 or
        // missing address leaves it out.
        info?.groupOwnerAddress?.hostAddress?.takeIf { Net.isIpv4Literal(it) }?.let {
            out.put("goAddr", it)
        }
        // The group frequency is read only on API 29 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) group?.let { out.put("freq", it.frequency) }
        group?.`interface`?.let { iface -> P2pProbe.ipv4Of(iface)?.hostAddress?.let { out.put("ipv4", it) } }
        // Only the joining side sets peerIp, and only from a formed group with an IPv4 owner
        // address; status never clears it, so a lost group keeps the old value until stop.
        if (formed && !owner) {
            info?.groupOwnerAddress?.hostAddress?.takeIf { Net.isIpv4Literal(it) }?.let { peerIp = it }
        }
        return out
    }

    /** One group-formation attempt: create a fixed-name group (as the host) or
     *  explicitly join it (as the other phone). Returns a reason string. The
     *  fixed-name config needs API 29+. */
    private fun form(c: Context, asHost: Boolean): String {
        // Checks run in order (API level, permission, credentials, config, channel), and the first
        // failure returns a reason starting with "not possible", which start treats as final.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "not possible: Android 10 or newer is needed for a fixed-name group"
        }
        if (!permitted(c)) return "not possible: the Wi-Fi Direct permission is not granted"
        val cred = readCred(c)
            ?: return "not possible: no group name and password (the Bluetooth exchange at the soak start failed)"
        val cfg = P2pProbe.fixedConfig(cred) ?: return "not possible: could not build the group config"
        val (m, ch) = ensure(c) ?: return "not possible: no Wi-Fi Direct channel"
        // The host creates the group and the joiner connects with the same config, so both phones
        // need the same credentials.
        return if (asHost) {
            // The value from await is compared with BUSY; on BUSY any existing group is removed
            // and createGroup is tried exactly once more, and that second result is reported.
            val r = P2pProbe.await { l -> m.createGroup(ch, cfg, l) }
            when (r) {
                WifiP2pManager.BUSY -> {
                    // Remove whatever group is there and create the group once more.
                    P2pProbe.removeGroup(m, ch, null)
                    "createGroup: BUSY, then " +
                        "${P2pProbe.reason(P2pProbe.await { l -> m.createGroup(ch, cfg, l) })}"
                }
                else -> "createGroup: ${P2pProbe.reason(r)}"
            }
        } else {
            "connect: ${P2pProbe.reason(P2pProbe.await { l -> m.connect(ch, cfg, l) })}"
        }
    }

    /** Poll the group state for up to [ms], returning the freshest status object. */
    private fun waitUsable(c: Context, ms: Long): JSONObject {
        // Status is always read at least once, then about once per second until it is usable or
        // the deadline passes; for example, ms = 10,000 gives roughly ten more reads. An interrupt
        // ends polling early, and the last status is returned whether it is usable or not.
        val deadline = System.currentTimeMillis() + ms
        var st = status(c)
        while (!st.optBoolean("usable") && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1_000)
            } catch (e: InterruptedException) {
                break
            }
            st = status(c)
        }
        return st
    }

    /** Soak start: form the group — the host creates it, the other phone joins. Runs
     *  off the calling thread; returns immediately, the outcome lands in the soak log
     *  and in [startResult]. */
    fun start(c: Context): JSONObject {
        // Without a soak state nothing starts and ok is false.
        val st = SoakRecorder.state(c)
            ?: return JSONObject().put("ok", false).put("why", "no soak")
        // The phone whose initiator flag is false hosts; true or null makes it the joiner.
        val host = st.initiator == false
        // lastStart is volatile because the worker thread writes it while startResult may read it
        // from another thread.
        lastStart = "starting"
        Thread({
            val t0 = System.currentTimeMillis()
            var last = ""
            var stEnd = JSONObject()
            // Each round includes a wait of up to 10 seconds, so the 90-second budget allows about
            // nine rounds; the time is checked only at the top, so the last round can run past 90
            // seconds.
            while (System.currentTimeMillis() - t0 < 90_000) {
                // The host calls form only while its group is not formed, and the joiner calls it
                // whenever the group is not usable; the first round, with an empty status, always
                // forms. Example: a host whose group is formed but has no joiner yet skips form
                // and just waits again.
                if ((host || !stEnd.optBoolean("usable")) && (!host || !stEnd.optBoolean("formed"))) {
                    last = form(c, host)
                }
                stEnd = waitUsable(c, 10_000)
                // A "not possible" answer ends the loop at once instead of retrying.
                if (stEnd.optBoolean("usable") || last.startsWith("not possible")) break
            }
            val result = if (stEnd.optBoolean("usable"))
                "group up after ${ReportFormat.seconds(System.currentTimeMillis() - t0)}" +
                    (stEnd.takeIf { it.has("freq") }?.let {
                        " on ${it.optInt("freq")} MHz (${BandRetry.band(it.optInt("freq"))})"
                    } ?: "")
            else
                "no usable group after ${ReportFormat.seconds(System.currentTimeMillis() - t0)}"
            // The summary is kept for startResult and appended to the soak log as a p2p-start
            // event.
            lastStart = "$result; last answer: ${last.ifEmpty { "-" }}"
            SoakRecorder.soakLog(c).append(JSONObject().put("event", "p2p-start")
                .put("t", System.currentTimeMillis()).put("text", lastStart).toString())
        }, "fieldtest-p2p-start").apply { isDaemon = true; start() }
        // Returns before the worker finishes; ok only means the attempt was launched.
        return JSONObject().put("ok", true).put("host", host)
    }

    fun startResult(): String = lastStart

    /** One watchdog tick: record the group state, reform and re-check once if it is gone. */
    fun check(c: Context, st: SoakState, rec: JSONObject) {
        val host = st.initiator == false
        var stt = status(c)
        // Errors and reform messages are cut to 200 characters before they go into the watchdog
        // record.
        stt.optString("error").takeIf { it.isNotEmpty() }?.let { rec.put("p2pError", it.take(200)) }
        val usable = stt.optBoolean("usable")
        rec.put("p2p", if (usable) "up" else "down")
        if (stt.has("freq")) rec.put("p2pFreq", stt.optInt("freq"))
        rec.put("p2pClients", stt.optInt("clients"))
        if (!usable) {
            // A host whose group is still formed does not recreate it, since only the joiner is
            // missing; in every other case one form attempt is made.
            val msg = if (host && stt.optBoolean("formed"))
                "group still up here, waiting for the other phone"
            else form(c, host)
            rec.put("reform", msg.take(200))
            // Blocks the caller for up to 15 seconds and records whether the group came back.
            stt = waitUsable(c, 15_000)
            rec.put("reformed", stt.optBoolean("usable"))
        }
    }

    /** Tear the group down and forget the credentials (soak end). */
    fun stop(c: Context): JSONObject {
        val out = JSONObject()
        // Holding lock keeps ensure from handing out the channel while it is being closed.
        synchronized(lock) {
            val m = manager
            val ch = channel
            if (m != null && ch != null) {
                out.put("removeGroup", P2pProbe.removeGroup(m, ch, null))
                // Channel.close exists only from API 27.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) runCatching { ch.close() }
            }
            // Clearing channel and thread makes the next ensure start a new thread and channel,
            // while manager stays cached.
            channel = null
            thread?.quitSafely()
            thread = null
        }
        // With the credentials gone, a later form returns "not possible" until writeCred runs
        // again.
        deleteCred(c)
        peerIp = null
        return out.put("ok", true)
    }

    /**
     * Formats hours and minutes in the default time zone; a new formatter per call avoids sharing
     * SimpleDateFormat, which is not thread-safe.
     */
    fun time(ms: Long) =
        SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(ms))
}

/*
 * Keeps a JSON record of one armed app-to-app sync test in the app's files directory and appends
 * one entry per wake-up window. arm validates its arguments and writes a fresh record. onWindow
 * starts a daemon thread per window. That thread posts this phone's late probes on the first
 * screen-off window, waits for the relay, counts the peer's late probes and notes Wi-Fi Direct
 * group formations. Every file read and write holds lock, and the final append reloads the file.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.os.PowerManager
import com.brarator.android.NodeRuntime
import com.brarator.android.NodeService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches an app-to-app sync test over wake-up windows. [arm] stores the ids of
 * the channel, the peer and both tests; each [onWindow] records one window: whether
 * the screen was off and Wi-Fi up, the probes posted on the first screen-off
 * window, how many of the peer's late probes have arrived, and the Wi-Fi Direct
 * group formations since the wake. The record is kept in a file and read back
 * through [result].
 */
object AppSyncKeeper {

    const val MaxWindows = 6

    /** The late probes' sequence numbers: [LateCount] of them from [FirstLate]. */
    const val FirstLate = 101L
    const val LateCount = 3

    private val lock = Any()

    private fun file(context: Context) = File(File(context.filesDir, "fieldtest"), "appsync.json")

    private fun load(context: Context): JSONObject? = runCatching {
        val f = file(context)
        // A missing file, one over 64,000 bytes, or an unparsable one all read as not armed.
        if (f.isFile && f.length() <= 64_000L) JSONObject(f.readText()) else null
    }.getOrNull()

    private fun save(context: Context, obj: JSONObject) {
        Files.writeAtomic(file(context), obj.toString())
    }

    /** Starts watching; [args] is `channel,peerUser,peerTest,myTest`. */
    fun arm(c: Context, args: String): JSONObject {
        val p = args.split(',')
        // Arming again replaces the earlier record and empties its windows.
        if (p.size != 4 || !NetIds.isApiId(p[0]) || !NetIds.isApiId(p[1]) ||
            !Roles.isValid(p[2]) || !Roles.isValid(p[3])
        ) return JSONObject().put("ok", false).put("why", "bad arguments")
        val obj = JSONObject()
            .put("channel", p[0])
            .put("peerUser", p[1])
            .put("peerTest", p[2])
            .put("myTest", p[3])
            .put("armedAt", System.currentTimeMillis())
            .put("windows", JSONArray())
        synchronized(lock) { save(c, obj) }
        return JSONObject().put("ok", true)
    }

    /** What has been learned so far. */
    fun result(c: Context): String = synchronized(lock) { load(c)?.toString() } ?: "{}"

    /** Clears everything. */
    fun disarm(c: Context): JSONObject {
        synchronized(lock) { runCatching { file(c).delete() } }
        return JSONObject().put("ok", true)
    }

    /** Records one wake-up window on a background thread, up to [MaxWindows] per arm:
     *  [wakeWallMs] is the wake-up by the phone's wall clock, and [runtime] gives the
     *  running node, if any, through which the messages go. */
    fun onWindow(c: Context, wakeWallMs: Long, runtime: () -> NodeRuntime?) {
        val armed = synchronized(lock) { load(c) } ?: return //not armed
        val windows = armed.optJSONArray("windows")
        // The cap is checked before the thread starts, using the record as loaded here.
        if ((windows?.length() ?: 0) >= MaxWindows) return
        Thread({
            // Failures inside the thread are swallowed, so a window that throws leaves no entry.
            runCatching { window(c, wakeWallMs, runtime) }
        }, "fieldtest-appsync").apply { isDaemon = true }.start()
    }

    private fun window(context: Context, wake: Long, runtime: () -> NodeRuntime?) {
        val pm = context.getSystemService(PowerManager::class.java)
        // Without a PowerManager the screen counts as on, so that window posts no probes.
        val interactive = pm?.isInteractive ?: true
        val state = synchronized(lock) { load(context) } ?: return
        val channel = state.optString("channel").takeIf { NetIds.isApiId(it) } ?: return
        val peerUser = state.optString("peerUser").takeIf { NetIds.isApiId(it) } ?: return
        val peerTest = state.optString("peerTest").takeIf(Roles::isValid) ?: return
        val myTest = state.optString("myTest").takeIf(Roles::isValid) ?: return
        //With the screen on, a window is only recorded once the probes are posted.
        if (interactive && !state.has("postedAt")) return
        val chat = NodeChat { runtime()?.api }
        val record = JSONObject()
            .put("wake", wake)
            .put("screenOff", !interactive)
            .put("wifi", Net.lan(context) != null)
        //The probes are posted once per arm, and only with the screen off.
        if (!state.has("postedAt") && !interactive) {
            var posted = 0
            for (i in 0 until LateCount) {
                val reply = runCatching {
                    // The three probes carry sequence numbers 101, 102 and 103, each stamped with
                    // the current time.
                    val m = FtMessage('o', myTest, FirstLate + i, System.currentTimeMillis())
                    chat.post(channel, m.text())
                }.getOrNull()
                // A post that fails or throws simply does not count as posted.
                if (reply?.ok == true) posted++
            }
            record.put("posted", posted)
        }
        //Gives the relay until 33 s after the wake, unless interrupted.
        val drainUntil = wake + 33_000L
        // When the thread starts more than 33 s after the wake, there is no wait at all.
        while (System.currentTimeMillis() < drainUntil) {
            try { Thread.sleep(1_000) } catch (e: InterruptedException) { break }
        }
        //How many of the peer's late probes have arrived; -1 when they could not be read.
        val got = chat.peerMessages(channel, peerUser, 'o', peerTest)
        // The range covers 101 through 103 only, so other sequence numbers from the peer are not
        // counted.
        record.put("peerLate", got?.count { (_, m) -> m.seq in FirstLate until FirstLate + LateCount }
            ?: -1)
        record.put("checkedAt", System.currentTimeMillis())
        //Where Wi-Fi Direct stood: whether a group existed and what the service last said.
        val wifiDirect = NodeService.wifiDirectStatus()
        if (wifiDirect != null) {
            record.put("wdState", wifiDirect.optString("state").take(120))
                .put("wdGroupUp", wifiDirect.optBoolean("groupUp"))
            //The group formations from a second before this wake on.
            val forms = JSONArray()
            val hist = wifiDirect.optJSONArray("history")
            if (hist != null) for (i in 0 until hist.length()) {
                val ev = hist.optJSONObject(i) ?: continue
                // Example: for a wake at 50,000 ms, a form event at 49,200 is kept and one at
                // 48,900 is not.
                if (ev.optString("event") == "form" && ev.optLong("at") >= wake - 1_000) forms.put(ev)
            }
            record.put("forms", forms)
        }
        synchronized(lock) {
            // A disarm during the wait deletes the file, so this return drops the window.
            // Reloading also keeps entries that other threads added meanwhile.
            val s = load(context) ?: return
            // postedAt is set even when none of the posts succeeded, so the probes are not retried
            // within this arm.
            if (record.has("posted")) s.put("postedAt", wake) //the probes are in
            val windows = s.optJSONArray("windows") ?: JSONArray()
            windows.put(record)
            s.put("windows", windows)
            save(context, s)
        }
    }
}

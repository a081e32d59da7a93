/*
 * Records a two-phone soak test into line-based ring files under the app's files directory, with
 * the soak's settings and progress kept in soak.json. Each alarm wake goes through onWindow to
 * record on a daemon thread. record always logs the wake. If an unfinished soak covers the wake's
 * boundary, it also gathers Wi-Fi, node and Wi-Fi Direct facts and runs a UDP ping exchange with a
 * message post-and-poll running alongside it. It merges both results into one line of the soak
 * log. soak.json is read again after the slow exchange and is marked finished once wall time
 * reaches its end. readWakes and readWindows parse the logs back, dropping lines that fail to
 * parse.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.brarator.android.NodeRuntime
import com.brarator.platform.ApiHandler
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records the soak test ([onNodeStart], [onWindow], [record]). State lives in files, never only in
 * memory.
 */
object SoakRecorder {

  /** UDP port of the reachability probe; both phones use the same one. */
  const val SOAK_PORT: Int = 54402

  /** How long one ping exchange keeps sending and listening. */
  private const val PING_MS: Long = 25_000

  /** How long after the wake to keep polling for the peer's test message. */
  private const val MSG_WAIT_MS: Long = 35_000

  fun dir(c: Context) = File(c.filesDir, "fieldtest")
  /**
   * Each call builds a new Ring over the same file, so nothing is held in memory between calls;
   * the limits 50, 50 and 600 are passed on to Ring.
   */
  fun wakes(c: Context) = Ring(File(dir(c), "wakes.log"), 50)
  fun starts(c: Context) = Ring(File(dir(c), "starts.log"), 50)
  fun soakLog(c: Context) = Ring(File(dir(c), "soak.log"), 600)

  private fun stateFile(c: Context) = File(dir(c), "soak.json")

  fun state(c: Context): SoakState? {
    val f = stateFile(c)
    // A missing file, or one of 10 000 bytes or more, reads as no soak, and record then stops
    // right after logging the wake.
    return if (f.exists() && f.length() < 10_000) SoakState.parse(f.readText()) else null
  }

  fun writeState(c: Context, s: SoakState) = Files.writeAtomic(stateFile(c), s.json())

  /** Record that the node came up, with wall time, uptime, boot counter and pid. */
  fun onNodeStart(c: Context) {
    // The file write runs on a daemon thread so the caller never waits on disk; runCatching drops
    // any failure silently, unlike onWindow, which logs it.
    Thread(
      {
        runCatching {
          // Devices without this setting give the default, so a boot value of -1 means unknown.
          val boot =
            Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1)
          starts(c)
            .append(
              JSONObject()
                .put("t", System.currentTimeMillis())
                .put("uptime", SystemClock.elapsedRealtime())
                .put("boot", boot)
                .put("pid", android.os.Process.myPid())
                .toString()
            )
        }
      },
      "fieldtest-start",
    )
      .apply {
        isDaemon = true
        start()
      }
  }

  /** Records one wake window on a daemon thread of its own; failures are only logged. */
  fun onWindow(
    c: Context,
    wakeWallMs: Long,
    scheduledWallMs: Long,
    skewMs: Long,
    exact: Boolean,
    runtime: () -> NodeRuntime?,
  ) {
    Thread(
      {
        // Any exception from record ends only this thread and is written to the log under the
        // SoakTest tag.
        runCatching { record(c, wakeWallMs, scheduledWallMs, skewMs, exact, runtime) }
          .onFailure { Log.w("SoakTest", "soak window failed: $it") }
      },
      "fieldtest-window",
    )
      .apply {
        isDaemon = true
        start()
      }
  }

  private fun record(
    c: Context,
    wakeWall: Long,
    scheduledWall: Long,
    skew: Long,
    exact: Boolean,
    runtime: () -> NodeRuntime?,
  ) {
    val power = c.getSystemService(PowerManager::class.java)
    val bm = c.getSystemService(BatteryManager::class.java)
    // Every field the soak record needs from the wake is gathered first, because rec is later
    // built as a copy of this object. vsAlarm is JSON null when scheduledWall is 0 or less,
    // meaning no alarm time was known.
    val base =
      JSONObject()
        .put("t", wakeWall)
        .put("boundary", WindowMath.boundaryFor(wakeWall, skew, scheduledWall))
        .put("late", WindowMath.latenessMs(wakeWall, skew, scheduledWall))
        .put("vsAlarm", if (scheduledWall > 0) wakeWall - scheduledWall else JSONObject.NULL)
        .put("skew", skew)
        .put("exact", exact)
        .put("idle", power.isDeviceIdleMode)
        .put("interactive", power.isInteractive)
        .put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
        .put("charging", bm.isCharging)

    // Log every wake, whether or not a soak is running.
    wakes(c).append(base.toString())

    // cur is a var because it is read again after the exchange, and the end check at the bottom
    // uses that fresh copy.
    var cur = state(c) ?: return
    if (cur.finished) return
    val boundary = base.getLong("boundary")
    // The span excludes its start and includes its end: with startMs 600 000 and endMs 1 200 000,
    // boundary 600 000 is skipped and 1 200 000 is recorded. Out-of-span wakes still reach the end
    // check below.
    if (boundary <= cur.startMs || boundary > cur.endMs) {
      // A wake outside the soak's time span is not made a record of.
    } else {
      val hasWifi = Net.lan(c) != null
      // A null runtime is recorded as node false with peers -1.
      val rt = runtime()
      val rec =
        JSONObject(base.toString())
          .put("wifi", hasWifi)
          .put("node", rt != null)
          .put("peers", rt?.host?.hub?.peerCount ?: -1)

      // Let the Wi-Fi Direct keeper check the group; a failure marks the group as down.
      if (cur.p2p) {
        runCatching { P2pKeeper.check(c, cur, rec) }
          .onFailure {
            // The error text is cut to 200 characters to keep one log line small.
            rec.put("p2p", "down").put("p2pError", describe(it).take(200))
          }
      }

      // Over Wi-Fi Direct the peer's address comes from the keeper, otherwise from the soak state.
      val target = if (cur.p2p) P2pKeeper.peerIp else cur.peerIp
      val peerId = cur.peerId
      val initiator = cur.initiator

      // The message check runs on its own thread alongside the UDP ping.
      val msgs: JSONObject = JSONObject()
      var msgThread: Thread? = null
      val apiHandler = rt?.api
      // The message check starts only when the API, channel, peer user and peer id are all known.
      // Otherwise the record has no posted or msg fields, and readWindows turns them into null.
      if (apiHandler != null && cur.channelId != null && cur.peerUserId != null && peerId != null) {
        msgThread =
          Thread(
              { runCatching { messages(cur, apiHandler, peerId, boundary / 300_000, wakeWall, msgs) } },
              "fieldtest-window-msg",
            )
            .apply {
              isDaemon = true
              start()
            }
      }

      if (cur.p2p) {
        // The probe runs only if the keeper left p2p as "up" or set reformed to true during check.
        val sock = rec.optString("p2p") == "up" || rec.optBoolean("reformed")
        if (!sock) {
          rec.put("ping", "skipped: no Wi-Fi Direct group")
        } else if (peerId != null && initiator != null && (initiator == false || target != null)) {
          // The answering side stores the sender's address in P2pKeeper.peerIp, so later windows
          // can aim the link check and pings at it.
          ping(cur, peerId, target, initiator, rec) { from -> P2pKeeper.peerIp = from }
        } else {
          rec.put("ping", "skipped: the other phone's Wi-Fi Direct address is unknown")
        }
      } else if (!hasWifi) {
        rec.put("ping", "skipped: no Wi-Fi")
      } else if (target != null && peerId != null && initiator != null) {
        ping(cur, peerId, target, initiator, rec)
      } else {
        rec.put("ping", "skipped: the other phone's LAN address is unknown (section C found no peer)")
      }

      // State of the node's own link toward the address the probe used.
      val linkAddr = if (cur.p2p) P2pKeeper.peerIp else target
      // nodeData means a packet was sealed no more than one second before the wake or later: with
      // a wake at 10 000, a lastSealedMs of 9 000 counts and 8 999 does not.
      if (linkAddr != null && Net.isIpv4Literal(linkAddr) && rt != null) {
        val link = rt.host.hub.linkStateAt(Net.v4(linkAddr))
        rec.put("peerUsable", link?.usable ?: false)
        rec.put("nodeData", link != null && link.lastSealedMs >= wakeWall - 1_000)
      }

      if (msgThread != null) {
        // The poll stops 35 s after the wake, so the 45 s join normally returns first. If it does
        // not, msgs is copied as it stands, under the same lock the message thread writes with.
        msgThread.join(45_000)
        synchronized(msgs) { msgs.keys().forEach { rec.put(it, msgs.get(it)) } }
      }

      // Re-read so a soak finished during the exchange skips the write below.
      cur = state(c) ?: return
      if (!cur.finished) soakLog(c).append(rec.toString())
    }

    val now = System.currentTimeMillis()
    // This runs for every wake, even one outside the span, so the soak still ends on time when its
    // last window is skipped. The end event line is later ignored by readWindows.
    if (!cur.finished && now >= cur.endMs) {
      writeState(c, cur.finish(false))
      if (cur.p2p) runCatching { P2pKeeper.stop(c) }
      soakLog(c).append(JSONObject().put("event", "end").put("t", now).toString())
    }
  }

  /**
   * Post one end-to-end message and poll for the peer's message of this window. Recorded separately
   * from the UDP ping.
   */
  private fun messages(
    cur: SoakState,
    api: ApiHandler,
    peerId: String,
    windowSeq: Long,
    wakeWall: Long,
    out: JSONObject,
  ) {
    val chat = NodeChat { api }
    val conv = cur.channelId ?: return
    val peerUser = cur.peerUserId ?: return

    // One send per window. The sequence number is the wake window, not a local counter, so a gap in
    // received numbers is real loss.
    val posted =
      runCatching {
          // A thrown call counts the same as a post that was not ok: posted is false.
          chat.post(conv, FtMessage('s', cur.testId, windowSeq, System.currentTimeMillis()).text()).ok
        }
        .getOrDefault(false)
    synchronized(out) { out.put("posted", posted) }

    // How long until the peer's message of this window lands here, polled within a bound of its own.
    var firstSeenAt = 0L
    var latency = 0L
    var seqs = emptySet<Long>()
    while (true) {
      // The whole peer log is fetched each second, and seqs is replaced by the latest set each
      // time, not merged.
      val log = runCatching { chat.peerMessages(conv, peerUser, 's', peerId) }.getOrNull()
      val now = System.currentTimeMillis()
      if (log != null) {
        seqs = log.map { it.second.seq }.toSet()
        log.firstOrNull { it.second.seq == windowSeq }?.let { (_, m) ->
          if (firstSeenAt == 0L) {
            firstSeenAt = now
            // latency holds the peer's stamped send time, so msgLatency is local receive time
            // minus the peer's send time: seen at 100 500 and sent at 100 200 gives 300.
            latency = m.sentWallMs
          }
        }
      }
      // The 35 s bound is measured from the wake, not from when this thread started.
      if (firstSeenAt != 0L || now - wakeWall >= MSG_WAIT_MS) break
      try {
        Thread.sleep(1000)
      } catch (e: InterruptedException) {
        // An interrupt ends the poll early, but what was seen is still written to out.
        break
      }
    }
    // The peer's sequence numbers: a missing number is a message that never arrived or was never sent.
    synchronized(out) {
      // Only the 60 highest numbers are kept, to bound the line's size.
      out.put("msgSeqs", JSONArray(seqs.sorted().takeLast(60)))
      if (firstSeenAt != 0L) out.put("msgLatency", firstSeenAt - latency)
    }
  }

  /**
   * UDP reachability probe. The initiator pings every two seconds until a pong comes back; the other
   * side answers the pings it receives.
   */
  private fun ping(
    cur: SoakState,
    peerId: String,
    peerIp: String?,
    initiator: Boolean,
    rec: JSONObject,
    // Told the address the first ping came from.
    onPeer: (String) -> Unit = {},
  ) {
    val seq = (rec.getLong("boundary") / 300_000).toInt()
    // The socket binds the fixed shared port with address reuse on. The 500 ms timeout lets the
    // loop check the deadline and the send interval at least twice a second.
    DatagramSocket(null).use { sock ->
      sock.reuseAddress = true
      sock.bind(InetSocketAddress(SOAK_PORT))
      sock.soTimeout = 500
      val target =
        if (peerIp != null && Net.isIpv4Literal(peerIp)) InetSocketAddress(Net.v4(peerIp), SOAK_PORT) else null
      val buf = ByteArray(256)
      val deadline = System.currentTimeMillis() + PING_MS
      // Starting at 0 makes the first ping go out on the first pass.
      var nextSend = 0L
      // When the first ping from the peer arrived (answering side).
      var gotPingAt = 0L
      // If the 25 s deadline passes with no result, the initiator records "lost" and the answering
      // side records "no-ping".
      while (System.currentTimeMillis() < deadline) {
        if (initiator && target != null && System.currentTimeMillis() - nextSend >= 2_000) {
          nextSend = System.currentTimeMillis()
          // Type 11 packets are pings carrying this window's number and the send time; the other
          // side answers with type 12.
          val out = TestPacket.encode(11, cur.testId, seq, nextSend)
          runCatching { sock.send(DatagramPacket(out, out.size, target)) }
        }
        val dp = DatagramPacket(buf, buf.size)
        try {
          sock.receive(dp)
        } catch (e: SocketTimeoutException) {
          continue
        }
        val pkt = TestPacket.decode(dp.data, dp.length) ?: continue
        // Packets carrying any other id are ignored, including this phone's own.
        if (pkt.id != peerId) continue
        val now = System.currentTimeMillis()
        when {
          // The pong must carry this window's number. rtt uses the stamp this phone put in the
          // ping, so only one clock is involved.
          initiator && pkt.type == 12 && pkt.seq == seq -> {
            rec.put("ping", "pong").put("rtt", now - pkt.stamp)
            return
          }
          // Pings of any window number are answered. oneway subtracts the peer's clock from this
          // one.
          !initiator && pkt.type == 11 -> {
            if (gotPingAt == 0L) {
              gotPingAt = now
              (dp.address as? Inet4Address)?.hostAddress?.let(onPeer)
              rec.put("ping", "got-ping").put("oneway", now - pkt.stamp)
            }
            // The reply echoes the ping's own number and stamp. The answering side returns once a
            // ping arrives more than 5 s after its first one.
            val out = TestPacket.encode(12, cur.testId, pkt.seq, pkt.stamp)
            runCatching { sock.send(DatagramPacket(out, out.size, dp.socketAddress)) }
            // Keep answering for five seconds after the first ping, then stop.
            if (now - gotPingAt > 5_000) return
          }
        }
      }
      // Deadline reached without a result.
      if (!rec.has("ping")) rec.put("ping", if (initiator) "lost" else "no-ping")
    }
  }

  /** Parse the wake log; unreadable lines are skipped. */
  fun readWakes(c: Context): List<Wake> =
    wakes(c)
      .read()
      .mapNotNull { s ->
        runCatching {
          // Battery becomes text such as "87% chg". A line without a battery field gives "0%". A
          // line missing t or late is skipped.
          val j = JSONObject(s)
          Wake(
            j.getLong("t"),
            j.getLong("late"),
            if (j.isNull("vsAlarm")) null else j.getLong("vsAlarm"),
            j.optBoolean("exact"),
            j.optBoolean("idle"),
            j.optBoolean("interactive"),
            j.optInt("battery").toString() + "%" + if (j.optBoolean("charging")) " chg" else "",
          )
        }
          .getOrNull()
      }

  /**
   * Parses soak records, giving null to each optional field that is absent, so records lacking
   * ping, message or Wi-Fi Direct data still load. Missing battery and peers read as -1.
   */
  fun readWindows(c: Context): List<SoakWindow> =
    soakLog(c)
      .read()
      .mapNotNull { s ->
        runCatching {
          val j = JSONObject(s)
          // The end event line maps to null and is dropped by mapNotNull.
          if (j.has("event")) null // control lines, not records
          else SoakWindow(
            wallMs = j.getLong("t"),
            boundaryMs = j.getLong("boundary"),
            latenessMs = j.getLong("late"),
            vsScheduledMs = if (j.isNull("vsAlarm")) null else j.getLong("vsAlarm"),
            exact = j.optBoolean("exact"),
            idle = j.optBoolean("idle"),
            interactive = j.optBoolean("interactive"),
            batteryPct = j.optInt("battery", -1),
            charging = j.optBoolean("charging"),
            wifi = j.optBoolean("wifi"),
            nodeRunning = j.optBoolean("node"),
            peerCount = j.optInt("peers", -1),
            peerUsable = if (j.has("peerUsable")) j.getBoolean("peerUsable") else null,
            nodeData = if (j.has("nodeData")) j.getBoolean("nodeData") else null,
            ping = j.optString("ping", "?"),
            rttMs = if (j.has("rtt")) j.getLong("rtt") else null,
            onewayMs = if (j.has("oneway")) j.getLong("oneway") else null,
            windowSeq = j.getLong("boundary") / 300_000,
            msgPosted = if (j.has("posted")) j.getBoolean("posted") else null,
            peerMsgSeqs =
              j.optJSONArray("msgSeqs")?.let { a ->
                (0 until minOf(a.length(), 100)).map { a.getLong(it) }.toSet()
              },
            msgLatencyMs = if (j.has("msgLatency")) j.getLong("msgLatency") else null,
            p2pUp = if (j.has("p2p")) j.optString("p2p") == "up" else null,
            p2pFreq = if (j.has("p2pFreq")) j.optInt("p2pFreq") else null,
            reform = if (j.has("reform")) j.optString("reform").take(200) else null,
            reformed = if (j.has("reformed")) j.optBoolean("reformed") else null,
          )
        }
          .getOrNull()
      }

  /**
   * One parsed wake-log line, with battery already formatted as text for display.
   */
  class Wake(
    val wallMs: Long,
    val latenessMs: Long,
    val vsScheduledMs: Long?,
    val exact: Boolean,
    val idle: Boolean,
    val interactive: Boolean,
    val battery: String,
  )
}

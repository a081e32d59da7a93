/*
 * Wi-Fi Direct helpers of the P2P probe, shared with P2pKeeper: the runtime permission Wi-Fi
 * Direct needs, blocking reads of the connection and group info, the framework calls made
 * synchronous (null on success, the failure code, or TIMEOUT), the fixed-name group config built
 * from a P2pCred, and readable failure reasons. run is section D: it watches this phone's Wi-Fi
 * Direct state (the app's own Wi-Fi Direct forms the group with the other phone), records the
 * group and its address, runs section N over the group in offline mode, and adds the broadcasts
 * it heard as a timeline.
 */
package com.brarator.android.fieldtest

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** The Wi-Fi Direct probe's framework helpers. */
object P2pProbe {
    /** What [await] returns when no callback arrived in time. */
    const val TIMEOUT = -1
    private const val INFO_WAIT_S = 5L
    private const val CALL_WAIT_S = 10L
    private const val GROUP_WAIT_MS = 120_000L

    private val NAMES = listOf("p2p.supported", "p2p.group", "p2p.address")

    /** The Wi-Fi Direct broadcasts heard during the run, each with its time since the start. */
    class Timeline {
        private val t0 = System.currentTimeMillis()
        private val lines = ArrayList<String>()

        fun add(line: String) {
            synchronized(lines) { if (lines.size < 200) lines.add("+${ReportFormat.seconds(System.currentTimeMillis() - t0)} $line") }
        }

        fun lines(): List<String> = synchronized(lines) { ArrayList(lines) }
    }

    /** Records one result and remembers its name, so the rest can be marked skipped at the end. */
    fun rec(recorded: HashSet<String>, ctx: Ctx, name: String, o: Outcome) {
        recorded += name
        ctx.record(name, o)
    }

    /** Section D: the Wi-Fi Direct group with the other phone. */
    fun run(ctx: Ctx) {
        val recorded = HashSet<String>()
        val rec = P2pProbeRun(recorded, ctx)
        val c = ctx.context
        try {
            val missing = ctx.request(permission())
            if (missing.isNotEmpty()) {
                rec("p2p.supported", denied("not granted: ${missing.joinToString()}"))
                return
            }
            val m = c.getSystemService(WifiP2pManager::class.java)
            val ch = m?.initialize(c, Looper.getMainLooper(), null)
            if (m == null || ch == null) {
                rec("p2p.supported", unsupported("no Wi-Fi Direct on this phone"))
                return
            }
            rec("p2p.supported", pass("WifiP2pManager available"))
            val timeline = Timeline()
            val receiver = P2pProbeReceiver(timeline)
            val filter = IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            }
            if (Build.VERSION.SDK_INT >= 33) c.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else c.registerReceiver(receiver, filter)
            try {
                group(ctx, m, ch, rec)
            } finally {
                runCatching { c.unregisterReceiver(receiver) }
                if (Build.VERSION.SDK_INT >= 27) runCatching { ch.close() }
                ctx.text("Wi-Fi Direct broadcasts:\n" + timeline.lines().joinToString("\n").ifEmpty { "(none)" })
            }
        } finally {
            for (n in NAMES) if (n !in recorded) ctx.record(n, skipped("not reached (an earlier step failed)"))
        }
    }

    /** Waits for the group the app's Wi-Fi Direct forms, then records it and its address. */
    private fun group(ctx: Ctx, m: WifiP2pManager, ch: WifiP2pManager.Channel, rec: (String, Outcome) -> Unit) {
        ctx.log("Wi-Fi Direct: waiting up to ${GROUP_WAIT_MS / 1000} s for the app's group with the other phone")
        val t0 = System.currentTimeMillis()
        var info = connectionInfo(m, ch)
        while (info?.groupFormed != true && System.currentTimeMillis() - t0 < GROUP_WAIT_MS && ctx.sleep(2_000)) {
            info = connectionInfo(m, ch)
        }
        if (info?.groupFormed != true) {
            rec("p2p.group", fail("no group within ${GROUP_WAIT_MS / 1000} s (${describeInfo(info)}); the node says: " +
                "${Kit.node.query("wifidirect") ?: "no answer"}"))
            return
        }
        val g = groupInfo(m, ch)
        rec("p2p.group", pass("formed after ${ReportFormat.seconds(System.currentTimeMillis() - t0)}; " +
            "${describeInfo(info)}; ${describeGroup(g)}"))
        val iface = g?.`interface`
        val v4 = iface?.let { ipv4Of(it) }
        if (iface == null || v4 == null) {
            rec("p2p.address", fail("the group's interface has no IPv4 address (${iface ?: "no interface"})"))
            return
        }
        rec("p2p.address", pass("${v4.hostAddress} on $iface"))
        // Offline, section N runs here, over the group.
        if (Kit.mode == RunMode.OFFLINE) {
            NetProbe.run(ctx, Net.Lan(iface, v4, 24, "Wi-Fi Direct"),
                if (info.isGroupOwner) null else info.groupOwnerAddress)
        }
    }

    /** A device status code as text. */
    fun status(code: Int): String = when (code) {
        WifiP2pDevice.CONNECTED -> "connected"
        WifiP2pDevice.INVITED -> "invited"
        WifiP2pDevice.FAILED -> "failed"
        WifiP2pDevice.AVAILABLE -> "available"
        WifiP2pDevice.UNAVAILABLE -> "unavailable"
        else -> "status $code"
    }

    /** The connection info as one line. */
    fun describeInfo(info: WifiP2pInfo?): String =
        if (info == null) "no connection info"
        else "group formed=${info.groupFormed}, owner=${if (info.isGroupOwner) "this phone" else "the other phone"}, " +
            "owner address ${info.groupOwnerAddress?.hostAddress ?: "?"}"

    /** The group as one line (its name, interface, owner and client count; never the passphrase). */
    fun describeGroup(g: WifiP2pGroup?): String =
        if (g == null) "no group"
        else "group '${g.networkName}' on ${g.`interface`}, owner ${g.owner?.deviceName ?: "?"}, " +
            "${g.clientList?.size ?: 0} client(s)"

    /** Nearby Wi-Fi devices on Android 13+, fine location before. */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION

    /** The connection info, waiting up to 5 s; null on timeout or failure. */
    fun connectionInfo(m: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pInfo? {
        val result = AtomicReference<WifiP2pInfo?>(null)
        val latch = CountDownLatch(1)
        try {
            m.requestConnectionInfo(ch) {
                result.set(it)
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        latch.await(INFO_WAIT_S, TimeUnit.SECONDS)
        return result.get()
    }

    /** The group info, waiting up to 5 s; null on timeout, failure or no group. */
    fun groupInfo(m: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pGroup? {
        val result = AtomicReference<WifiP2pGroup?>(null)
        val latch = CountDownLatch(1)
        try {
            m.requestGroupInfo(ch) {
                result.set(it)
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        latch.await(INFO_WAIT_S, TimeUnit.SECONDS)
        return result.get()
    }

    /** The first IPv4 address of the interface named [iface], or null. */
    fun ipv4Of(iface: String): Inet4Address? = runCatching {
        NetworkInterface.getByName(iface)?.inetAddresses?.toList()?.filterIsInstance<Inet4Address>()?.firstOrNull()
    }.getOrNull()

    /** A config for the fixed-name group of [cred] (API 29+); null when it cannot be built. */
    fun fixedConfig(cred: P2pCred): WifiP2pConfig? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            WifiP2pConfig.Builder()
                .setNetworkName(cred.name)
                .setPassphrase(cred.passphrase)
                .enablePersistentMode(false)
                .build()
        }.getOrNull()
    }

    /**
     * Runs a framework call and waits up to 10 s for its answer: null on success, the failure
     * code, or [TIMEOUT]. A call that throws (a missing permission, say) gives ERROR (0).
     */
    fun await(block: (WifiP2pManager.ActionListener) -> Unit): Int? {
        val result = AtomicReference<Int?>(TIMEOUT)
        val latch = CountDownLatch(1)
        try {
            block(P2pProbeAwait(result, latch))
        } catch (e: RuntimeException) {
            return WifiP2pManager.ERROR
        }
        latch.await(CALL_WAIT_S, TimeUnit.SECONDS)
        return result.get()
    }

    /** Removes the current group and returns the reason text; [log] hears the outcome if given. */
    fun removeGroup(m: WifiP2pManager, ch: WifiP2pManager.Channel, log: ((String) -> Unit)?): String {
        val r = reason(await { l -> m.removeGroup(ch, l) })
        log?.invoke("removeGroup: $r")
        return r
    }

    /** Readable text of an [await] result. */
    fun reason(code: Int?): String = when (code) {
        null -> "OK"
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.P2P_UNSUPPORTED -> "UNSUPPORTED"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        TIMEOUT -> "no answer"
        else -> "code $code"
    }
}

/**
 * Records null on success or the failure reason on failure, then releases the latch so a waiting
 * thread can read the outcome.
 */
private class P2pProbeAwait(
    private val result: AtomicReference<Int?>,
    private val latch: CountDownLatch,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        result.set(null)
        latch.countDown()
    }

    override fun onFailure(reason: Int) {
        result.set(reason)
        latch.countDown()
    }
}

/**
 * Turns Wi-Fi Direct broadcasts into one-line text entries on a P2pProbe.Timeline, covering state
 * changes, this device's status, and connection changes with their info and group. Other actions
 * and null intents add nothing. Any exception while reading extras is swallowed, so a malformed
 * broadcast cannot crash the receiver.
 */
private class P2pProbeReceiver(private val timeline: P2pProbe.Timeline) : BroadcastReceiver() {
    override fun onReceive(c: Context?, i: Intent?) {
        if (i == null) return
        try {
            when (i.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // A missing state extra gives -1, which is reported as disabled.
                    val on = i.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ==
                        WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    timeline.add("STATE_CHANGED ${if (on) "enabled" else "disabled"}")
                }

                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    // A missing device extra shows its status as "?".
                    val dev = i.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    timeline.add(
                        "THIS_DEVICE_CHANGED status=${dev?.let { P2pProbe.status(it.status) } ?: "?"}",
                    )
                }

                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val info = i.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    val net = i.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    val group = i.getParcelableExtra<WifiP2pGroup>(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)
                    // connected and detailed print as null when the network info extra is absent.
                    val connected = net?.isConnected
                    val detailed = net?.detailedState
                    timeline.add(
                        "CONNECTION_CHANGED connected=$connected ($detailed) " +
                            "${P2pProbe.describeInfo(info)}; ${P2pProbe.describeGroup(group)}",
                    )
                }
            }
        } catch (_: Exception) {
        }
    }
}

/**
 * Forwards each name and outcome, plus the captured set and Ctx, to P2pProbe.rec.
 */
private class P2pProbeRun(private val recorded: HashSet<String>, private val ctx: Ctx) :
    (String, Outcome) -> Unit {
    override operator fun invoke(n: String, o: Outcome) = P2pProbe.rec(recorded, ctx, n, o)
}

/*
 * The probe runner: the state one run of the field-test kit shares between its probes (this
 * phone's test id, the other phone, the node link, the test network, the lock-step, the mode and
 * the report) and the loop that takes the chosen sections in StepOrder. With the lock-step on,
 * every section starts at a barrier with the other phone (StepMachine); the run mode comes from
 * the first barrier (ModeMath), and RunPlan says what runs in offline mode. save writes the shared
 * test network and the report to the app's files, so a later run can reuse the network.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The kit's shared state and its section runner.
 */
object Kit {
    private const val TAG = "fieldtest"

    /** The application context; set by [init]. */
    lateinit var context: Context
        private set

    /** This phone's test id for the run (new on every app start). */
    @Volatile
    var testId: String = Roles.newTestId()
        private set

    internal val peer = PeerInfo()

    val report = Report()

    /** The app's own node, reached through [NodeProbeService] and the API. */
    val node: NodeLink by lazy { NodeLink(context) }

    /** The test network shared with the other phone (section N), kept across runs by [save]. */
    @Volatile
    var shared: SharedNet? = null

    /** The Bluetooth lock-step, only during "Run all". */
    @Volatile
    var step: BleStep? = null
        private set

    @Volatile
    var mode: RunMode = RunMode.SHARED

    /** The "Allow port sweep test" box. */
    @Volatile
    var sweepOptIn = false

    /** The "Soak over Wi-Fi Direct" box. */
    @Volatile
    var p2pSoakOptIn = false

    /** Set by the screen's Stop; probes see it through [Ctx.sleep]. */
    @Volatile
    var stopped = false

    /** The screen, while it can ask for permissions. */
    @Volatile
    var asker: PermissionAsker? = null

    /** Section titles by id, in the order a run takes them. */
    val sectionTitles: Map<String, String> = linkedMapOf(
        "A" to "Platform",
        "B" to "Networking",
        "N" to "Network itself",
        "C" to "LAN broadcast, unicast and multicast",
        "I" to "NAT",
        "6" to "IPv6 link-local",
        "D" to "Wi-Fi Direct",
        "V" to "IPv6 over the internet",
        "E" to "Bluetooth",
        "F" to "Crypto",
        "G" to "Power and alarms",
        "S" to "Soak",
        "Z" to "Logs",
        "O" to "App sync with the screens off",
    )

    private var ring: Ring? = null
    private var barriers = 0
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)

    /** Binds the kit to the app; reads back the test network of an earlier run. */
    @Synchronized
    fun init(c: Context) {
        if (ring != null) return
        context = c.applicationContext
        val dir = File(context.filesDir, "fieldtest")
        ring = Ring(File(dir, "kit.log"), 2000)
        shared = runCatching { SharedNet.parse(JSONObject(File(dir, "shared.json").readText())) }.getOrNull()
        report.header["test id"] = testId
    }

    fun log(line: String) {
        Log.i(TAG, line)
        val stamped = synchronized(time) { time.format(Date()) } + " " + line
        runCatching { ring?.append(stamped) }
    }

    /** The kit's own log, oldest first. */
    fun kitLog(): List<String> = ring?.read() ?: emptyList()

    /** Writes the shared test network and the report to the app's files. */
    fun save() {
        if (ring == null) return
        val dir = File(context.filesDir, "fieldtest")
        runCatching {
            val s = shared
            if (s != null) Files.writeAtomic(File(dir, "shared.json"), s.json().toString())
            Files.writeAtomic(File(dir, "report.txt"), report.format())
        }.onFailure { log("could not save the report: ${describe(it)}") }
    }

    /**
     * Waits at [section] until the other phone is there too, has moved on, or the patience runs
     * out (StepMachine), advertising READY meanwhile and RUNNING after. Returns the decision's text.
     */
    fun barrier(step: BleStep, section: Char): String {
        val index = barriers++
        step.set(section, StepMsg.Phase.READY)
        val t0 = SystemClock.elapsedRealtime()
        while (true) {
            val peer = step.peer()
            val timeout = StepMachine.timeoutMs(section, peer != null, index)
            val waited = SystemClock.elapsedRealtime() - t0
            val d = if (stopped) StepMachine.Decision.Alone("the run was stopped")
            else StepMachine.decide(StepOrder.ORDER, section, peer?.first, peer?.second, waited, timeout)
            when (d) {
                is StepMachine.Decision.Together -> {
                    step.set(section, StepMsg.Phase.RUNNING, section)
                    return "together: ${d.note}"
                }
                is StepMachine.Decision.Alone -> {
                    step.set(section, StepMsg.Phase.RUNNING)
                    return "alone: ${d.reason}"
                }
                StepMachine.Decision.Wait -> try {
                    Thread.sleep(500)
                } catch (_: InterruptedException) {
                    stopped = true
                }
            }
        }
    }

    /**
     * Runs the sections in [ids] in StepOrder, each into its own report section, with the
     * lock-step when [lockStep] is set. [progress] hears each section as it starts.
     */
    fun run(ids: String, lockStep: Boolean, progress: (String) -> Unit) {
        stopped = false
        barriers = 0
        report.header["started"] = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date())
        val lan = Net.lan(context)
        if (lockStep) {
            val (s, why) = BleStep.start(context)
            step = s
            if (s != null) s.lanTag = lan?.let { ModeMath.lanTag(it.address.address, it.prefix) } ?: 0
            log("lock-step: $why")
        }
        try {
            for (id in StepOrder.ORDER + "O") {
                if (id !in ids || stopped) continue
                val title = sectionTitles[id.toString()] ?: continue
                val s = step
                val meet = s?.let { barrier(it, id) }
                if (s != null && barriers == 1) {
                    val d = ModeMath.decide(s.lanTag.takeIf { it != 0 }, s.freshPeer() ?: s.peer()?.first, lan != null)
                    mode = d.mode
                    report.header["mode"] = "${d.mode.label}: ${d.reason}"
                }
                progress("$id. $title")
                val sec = report.begin(id.toString(), title)
                log("--- $id. $title${meet?.let { " ($it)" } ?: ""} ---")
                val t0 = System.currentTimeMillis()
                val ctx = Ctx(sec)
                try {
                    section(ctx, id, ids)
                } catch (t: Throwable) {
                    ctx.record("section", fail("stopped early", t))
                }
                sec.durationMs = System.currentTimeMillis() - t0
                s?.set(id, StepMsg.Phase.DONE)
                save()
            }
        } finally {
            step?.stop()
            step = null
            save()
        }
    }

    private fun section(ctx: Ctx, id: Char, ids: String) {
        when (RunPlan.action(id, mode, ids)) {
            RunPlan.Action.SKIP -> {
                when (id) {
                    'N' -> NetProbe.skipAll(ctx, RunPlan.skipReason(id))
                    '6' -> V6LanProbe.skipAll(ctx, RunPlan.skipReason(id))
                    else -> ctx.record("section", skipped(RunPlan.skipReason(id)))
                }
                return
            }
            RunPlan.Action.IN_D -> {
                ctx.text(RunPlan.skipReason(id))
                return
            }
            RunPlan.Action.RUN -> Unit
        }
        when (id) {
            'A' -> PlatformProbe.run(ctx)
            'B' -> NetworkProbe.run(ctx)
            'N' -> NetProbe.run(ctx)
            'C' -> LanProbe.run(ctx)
            'I' -> NatProbe.run(ctx)
            '6' -> V6LanProbe.run(ctx)
            'D' -> P2pProbe.run(ctx)
            'V' -> V6Probe.run(ctx)
            'E' -> BleProbe.run(ctx)
            'F' -> CryptoProbe.run(ctx)
            'G' -> PowerProbe.run(ctx)
            'S' -> SoakControl.start(context, SoakControl.DEFAULT_MINUTES).also {
                ctx.text("soak running: ${SoakControl.headerLine(it)}; press Finish soak at its end for the results")
            }
            'Z' -> LogsProbe.run(ctx)
            'O' -> AppSyncProbe.run(ctx)
        }
    }
}

/*
 * Measures the phone's current power state and how late the OS delivers wake-up alarms, and
 * reports each result through the Ctx as facts, probes and text. scheduleAlarms arms three
 * one-shot alarms on a shared background looper and then publishes them in the alarms list. run
 * reuses that list or reschedules it, and polls once a second until every alarm has fired or a
 * deadline passes. Alarm listeners write deliveredAt on the alarm thread while run reads it on its
 * own thread, which is why those fields are volatile. dozeStats joins SoakRecorder's recorded
 * wake-ups with PowerTimeline's events to attribute each wake-up to a Doze state.
 */
package com.brarator.android.fieldtest

import android.app.AlarmManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Field probe: what is the phone's power state right now (Doze, app standby bucket, battery),
 * does the OS deliver alarms close to their scheduled time, and — if the user first lets the
 * node run 30 minutes with the screen off on battery — what were the observed wake
 * opportunities (shared-window timestamps recorded by [SoakRecorder])?
 *
 * An active run only measures alarm lateness while the device is awake (it sleeps in between);
 * the Doze evidence accumulates in the background via [SoakRecorder].
 */
object PowerProbe {
    /**
     * target is the elapsedRealtime millisecond at which the alarm should fire; deliveredAt stays
     * 0 until the listener runs, so 0 means not yet delivered.
     */
    private class Alarm(val target: Long, @Volatile var deliveredAt: Long = 0)

    /**
     * Only ever replaced as a whole list, so a reader on another thread sees either the previous
     * set of three alarms or the new one.
     */
    @Volatile
    private var alarms: List<Alarm> = emptyList()

    /**
     * Holds whether the latest scheduling used setExact; run reads it only to label the lateness
     * report.
     */
    @Volatile
    private var exact = false
    /**
     * Started once on first use and kept running, so alarm callbacks have a looper that does not
     * depend on the caller's thread.
     */
    private val thread by lazy { HandlerThread("fieldtest-alarms").apply { start() } }

    /** Schedule three alarms 1, 2 and 3 minutes from now. */
    fun scheduleAlarms(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val handler = Handler(thread.looper)
        // Before Android 12 exact alarms need no permission; from Android 12 on,
        // canScheduleExactAlarms decides.
        exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // elapsedRealtime keeps counting during sleep, matching ELAPSED_REALTIME_WAKEUP; a base of
        // 1_000_000 gives targets of 1_060_000, 1_120_000 and 1_180_000.
        val base = SystemClock.elapsedRealtime()
        val scheduled = (1..3).map { Alarm(base + it * 60_000L) }
        scheduled.forEachIndexed { i, alarm ->
            val listener =
                AlarmManager.OnAlarmListener { alarm.deliveredAt = SystemClock.elapsedRealtime() }
            // A distinct tag per index keeps the three alarms apart in system alarm listings.
            val tag = "brarator-fieldtest-$i"
            if (exact) {
                try {
                    am.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        alarm.target,
                        tag,
                        listener,
                        handler
                    )
                } catch (_: SecurityException) {
                    // If setExact is refused, the flag drops to inexact, so the remaining alarms
                    // in this loop and the report both use set.
                    exact = false
                    am.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        alarm.target,
                        tag,
                        listener,
                        handler
                    )
                }
            } else {
                try {
                    am.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        alarm.target,
                        tag,
                        listener,
                        handler
                    )
                } catch (_: SecurityException) {
                    exact = false
                    am.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        alarm.target,
                        tag,
                        listener,
                        handler
                    )
                }
            }
        }
        // The list is published only after all three alarms are armed, so run never sees a partly
        // scheduled set.
        alarms = scheduled
        Kit.log("scheduled 3 ${if (exact) "exact" else "inexact"} test alarms (1, 2 and 3 minutes from now)")
    }

    /**
     * Blocks the calling thread with one-second sleeps for up to about five minutes when fresh
     * alarms are scheduled (three minutes to the last target plus two minutes of grace), or until
     * the run is stopped.
     */
    fun run(ctx: Ctx) {
        val c = ctx.context
        val pm = c.getSystemService(PowerManager::class.java)
        ctx.fact("power state now") {
            buildString {
                append("device idle (Doze)=${pm.isDeviceIdleMode}")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    append(", light idle=${pm.isDeviceLightIdleMode}")
                }
                append(
                    ", battery saver=${pm.isPowerSaveMode}, screen interactive=${pm.isInteractive}, " +
                            "battery-optimisation exempt=${pm.isIgnoringBatteryOptimizations(c.packageName)}"
                )
            }
        }
        ctx.fact("app standby bucket") {
            // appStandbyBucket exists only from Android 9.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return@fact "n/a (< Android 9)"
            // Bucket values outside the known constants are reported by their raw number.
            when (val b = c.getSystemService(UsageStatsManager::class.java).appStandbyBucket) {
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "ACTIVE"
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "WORKING_SET"
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "FREQUENT"
                UsageStatsManager.STANDBY_BUCKET_RARE -> "RARE"
                UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "RESTRICTED"
                UsageStatsManager.STANDBY_BUCKET_EXEMPTED -> "EXEMPTED"
                else -> "bucket $b"
            }
        }
        ctx.fact("battery") { battery(c) }

        val current = alarms
        // A new set is scheduled only when none exists or all three were delivered more than 10
        // minutes (600_000 ms) ago. A pending or recently delivered set is reused, so repeated
        // runs within that span report the same alarms.
        if (current.isEmpty() || current.all { it.deliveredAt != 0L && SystemClock.elapsedRealtime() - it.deliveredAt > 600_000 }) {
            scheduleAlarms(c) // (re)schedule for this run
        }
        val scheduled = alarms
        // The deadline gives two minutes past the latest target; a last target of 1_180_000 gives
        // 1_300_000.
        val deadline = scheduled.maxOf { it.target } + 120_000
        if (scheduled.any { it.deliveredAt == 0L }) {
            ctx.log("waiting for the test alarms (up to ${(deadline - SystemClock.elapsedRealtime()) / 1000} s)")
        }
        while (scheduled.any { it.deliveredAt == 0L } && SystemClock.elapsedRealtime() < deadline) {
            if (!ctx.sleep(1_000)) break
        }
        ctx.probe("alarms.lateness") {
            val delivered = scheduled.filter { it.deliveredAt != 0L }
            // Lateness is delivery minus target; an alarm due at 1_060_000 and delivered at
            // 1_062_500 is 2500 ms late.
            val lateness = delivered.map { (it.deliveredAt - it.target).toDouble() }
            val detail =
                "${if (exact) "exact (setExact)" else "INEXACT (no exact-alarm permission)"}; " +
                        "${delivered.size}/3 delivered; lateness " +
                        lateness.joinToString(", ") { "${it.toLong()} ms" } +
                        " (measured while awake)"
            // Passing depends only on all three arriving before the deadline, not on how late they
            // were.
            if (delivered.size == 3) {
                pass(detail)
            } else fail("$detail; missing alarms were not delivered within 2 minutes of their time")
        }

        dozeStats(ctx)

        ctx.text(
            "Optional long Doze test (shared sync windows):\n" +
                    "  1. Keep both phones unplugged, the node running (its notification is showing).\n" +
                    "  2. Turn both screens off and leave them for 30 minutes or more.\n" +
                    "  3. Open \"Brarator Tests\" and press \"Collect Doze stats\" (or use the soak: \"Run all\" offers it).\n" +
                    "  Every 5-minute window the node woke for is listed below with its lateness."
        )
    }

    /**
     * Returns the charge level as a percentage from BatteryManager, together with the charging
     * flag.
     */
    fun battery(c: Context): String {
        val bm = c.getSystemService(BatteryManager::class.java)
        return "${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)}%, charging=${bm.isCharging}"
    }

    /** Summarises the recorded shared-window wake-ups, each attributed to the Doze state the
     *  power timeline showed before it, and lists the last 50 of them. */
    fun dozeStats(ctx: Ctx) {
        val windows = SoakRecorder.readWakes(ctx.context)
        val timeline = PowerTimeline.read(ctx.context)
        ctx.probe("power.shared_windows") {
            if (windows.isEmpty()) return@probe skipped("no shared-window wake-up recorded yet (the first comes at the next 5-minute boundary after the node starts)")
            val lateness = windows.map { it.latenessMs.toDouble() }
            val deep = windows.count { DozeMath.before(timeline, it.wallMs) == DozeMath.Before.DEEP }
            val light = windows.count { DozeMath.before(timeline, it.wallMs) == DozeMath.Before.LIGHT }
            // a gap of n 5-minute windows between consecutive wake-ups means n - 1 were skipped
            val skipped =
                windows.zipWithNext { a, b -> b.wallMs - a.wallMs }
                    .sumOf { gap -> maxOf(0L, Math.round(gap.toDouble() / 300_000L) - 1L) }
            // Rounding absorbs jitter: a gap of 870_000 ms rounds to 3 windows and counts 2
            // skipped, while any gap under 450_000 ms rounds to 1 or 0 and counts none.
            pass(
                "${windows.size} wake-ups recorded (last 50 kept); the alarm fired in deep Doze $deep time(s), " +
                        "in light Doze $light; lateness vs the window ${Stats.latency(lateness)}; " +
                        "windows skipped between wake-ups: $skipped"
            )
        }
        if (windows.isNotEmpty()) {
            // Locale.ROOT keeps digits and separators fixed, while the default time zone makes the
            // times local.
            val f = SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT)
            // One row per wake-up for the newest 50; a missing vsScheduledMs is shown as "?".
            ctx.text(
                "wake time (local)  late(ms)  vs-alarm(ms)  exact  before   screen  battery\n" +
                        windows.takeLast(50).joinToString("\n") { w ->
                            String.format(
                                Locale.ROOT,
                                "%-18s %8d  %12s  %-5s  %-7s  %-6s  %s",
                                f.format(Date(w.wallMs)), w.latenessMs, w.vsScheduledMs?.toString() ?: "?",
                                w.exact, DozeMath.before(timeline, w.wallMs).label,
                                if (w.interactive) "on" else "off", w.battery
                            )
                        }
            )
        }
    }
}

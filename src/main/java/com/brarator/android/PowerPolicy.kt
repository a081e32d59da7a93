/*
 * Decides how the node behaves as screen and power state change, and drives the periodic sync
 * windows. start registers a receiver for screen, charger, doze and exact-alarm-permission
 * broadcasts, then evaluates at once. evaluate sets the link profile and the multicast hold and
 * tells Wi-Fi Direct. burst runs on each wake: it opens a 35 s window under a wake lock and
 * schedules the next alarm, a broadcast to WakeReceiver. The alarms are aligned to five-minute
 * boundaries on the group clock using the skew read from the node. stop removes the receiver,
 * cancels the alarm and releases the multicast hold.
 */
package com.brarator.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.brarator.net.ConnectionSettings
import com.brarator.protocol.LinkProfile
import com.brarator.protocol.TreeRole

/** Switches the node's link profile with screen and power state, holds Wi-Fi
 * multicast only while active on a LAN, and schedules a sync window every five
 * minutes. */
class PowerPolicy(
    private val context: Context,
    private val networks: AndroidNetwork,
    private val runtime: () -> NodeRuntime?,
) {
    private val power = context.getSystemService(PowerManager::class.java)
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Prevents registering the receiver twice when start is called again.
     */
    private var registered = false
    /** Wall-clock time the wake alarm was last set for, reported with each window. */
    @Volatile private var scheduledAt = 0L
    /**
     * Whether the last alarm was set as exact; it is reported with scheduledAt.
     */
    @Volatile private var scheduledExact = false
    /** Estimated offset of the local clock from the group clock
     *  (group time = local time - skewMs), refreshed from the node. */
    @Volatile private var skewMs: Long = 0L
    /**
     * NodeService sets this after construction. While it is null, power changes and windows skip
     * Wi-Fi Direct.
     */
    @Volatile var wifiDirect: WifiDirectManager? = null


    fun start() {
        if (!registered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
            }
            // Not exported, so other apps cannot send to it; the system broadcasts in the filter
            // still arrive.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            registered = true
        }
        // Runs on every call, even when the receiver was already registered.
        evaluate()
        scheduleWake()
    }

    fun stop() {
        if (registered) {
            // runCatching absorbs the exception that unregisterReceiver throws when the receiver
            // is not registered.
            runCatching { context.unregisterReceiver(receiver) }
            registered = false
        }
        // wakeIntent rebuilds an equal PendingIntent, so this cancels the alarm set by
        // scheduleWake.
        alarms.cancel(wakeIntent())
        main.removeCallbacksAndMessages(null)
        networks.releaseMulticast()
    }

    fun evaluate() {
        // Active means the screen is interactive or the device is charging.
        val foreground = active()
        // Mains power is reported to the connection settings; the link profile
        // follows whether the device is in use or charging.
        ConnectionSettings.onMains = charging()
        if (foreground) {
            LinkProfile.current = LinkProfile.Normal
            // Multicast is held only while active and on a LAN; when active but off the LAN it is
            // released.
            if (networks.onLan()) networks.holdMulticast() else networks.releaseMulticast()
        } else {
            LinkProfile.current = Background
            networks.releaseMulticast()
        }
        if (foreground) runtime()?.host?.nudge()
        wifiDirect?.powerChanged(foreground)
    }

    /** Opens a sync window: nudges the node and keeps it reachable for 35 s,
     *  then re-evaluates the regular profile. */
    fun burst() {
        // burst is reached from NodeService on each wake. The hook gets the actual and planned
        // times, so the two can be compared.
        DebugHooks.onWindow(context, System.currentTimeMillis(), scheduledAt, skewMs, scheduledExact, runtime)
        // Held at most 40 s; released once the window ends.
        val guard = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "brarator:sync-window",
        )
        // The timeout is 40 s, against the 35 s window, so the lock ends even if the delayed
        // release never runs.
        guard.acquire(40_000)
        // While the device is in use or charging, the window keeps the Normal profile, so a wake
        // never downgrades it.
        LinkProfile.current = if (active()) LinkProfile.Normal else Window
        runtime()?.host?.nudge()
        // Wi-Fi Direct gets the same window, inside the wake lock's timeout.
        wifiDirect?.window(WindowMs + 5_000L)
        // Each window schedules the next one, so the alarms form a chain.
        scheduleWake()
        // evaluate restores the Normal or Background profile. The release is guarded because the
        // timeout may already have released the lock.
        main.postDelayed({
            evaluate()
            if (guard.isHeld) guard.release()
        }, WindowMs + 5_000L)
    }

    /** Reads the node's current offset from the group clock off the calling thread,
     *  clamped to ±150 s. */
    private fun refreshSkew() {
        Thread({
            // The node call runs on its own thread. A failure or a null result keeps the old skew.
            // The clamp turns 200_000 into 150_000.
            runCatching { runtime()?.host?.node?.clock()?.mySkewMs }
                .getOrNull()?.let { skewMs = it.coerceIn(-150_000L, 150_000L) }
        }, "window-skew").apply { isDaemon = true }.start()
    }

    /** Sets the wake alarm for the next window, exact when allowed, otherwise inexact. */
    private fun scheduleWake() {
        // The refresh is asynchronous, so the alarm below uses the skew from an earlier refresh.
        refreshSkew()
        val nowWall = System.currentTimeMillis()
        val fireAt = nextWindowWallMs(nowWall, skewMs)
        // Exact unless the device runs S or later without permission to schedule exact alarms.
        val exact = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
        scheduledAt = fireAt
        scheduledExact = exact
        if (exact) {
            // The AllowWhileIdle variants let the alarm fire during doze.
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, wakeIntent())
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, wakeIntent())
        }
    }

    /**
     * The request code and target are the same on every call, so each call yields the same
     * PendingIntent that is used for setting and cancelling.
     */
    private fun wakeIntent() = PendingIntent.getBroadcast(
        context, 0, Intent(context, WakeReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A change in exact-alarm permission reschedules, picking exact or inexact again;
            // every other broadcast re-evaluates the profile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
            ) scheduleWake() else evaluate()
        }
    }

    private fun active(): Boolean = power.isInteractive || charging()

    private fun charging(): Boolean = context.getSystemService(BatteryManager::class.java)?.isCharging == true

    companion object {
        /** Profile while the device is neither in use nor charging. */
        val Background = LinkProfile(
            "android-background",
            60_000L,
            60_000L,
            false,
            0L,
            300_000L,
            300_000L,
            600_000L,
            600_000L,
            700_000L,
            1_500L,
            0L,
            false,
            -1L,
            nominalHoldMs = 300_000L,
            role = TreeRole.Sleeping,
        )
        /** Profile for a sync window while the device is otherwise in the background. */
        val Window = LinkProfile.Normal.copy(
            name = "android-window",
            offAcThresholdSecs = 0L,
            role = TreeRole.Sleeping,
        )

        /** Period between windows on the group clock. */
        const val WindowPeriodMs: Long = 300_000L
        /** Length of a window's active hold. */
        const val WindowMs: Long = 30_000L

        /** How long before each boundary the wake fires (see [scheduleWake]). */
        const val LeadMs: Long = 5_000L

        /** Wall-clock time of the next window wake: the next five-minute boundary
         *  on the group clock, [LeadMs] early, moved on by one period if that is
         *  less than a second away, converted back to local time with [skewMs]. */
        fun nextWindowWallMs(nowWallMs: Long, skewMs: Long): Long {
            // Example with zero skew: now 1_000_000 gives g = 1_200_000 and returns 1_195_000. Now
            // 1_194_500 leaves only 500 ms before 1_195_000, so g becomes 1_500_000 and the result
            // is 1_495_000. With a skew of 2_000, every result moves 2_000 later.
            val nowGroup = nowWallMs - skewMs
            val period = WindowPeriodMs
            var g = (Math.floorDiv(nowGroup, period) + 1) * period
            // floorDiv keeps the boundary correct for negative group times.
            if (g - LeadMs - nowGroup < 1_000L) g += period
            return g - LeadMs + skewMs
        }
    }
}

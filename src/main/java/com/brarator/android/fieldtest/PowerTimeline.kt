/*
 * Keeps a bounded on-disk log of power transitions so that later code can tell which Doze, screen
 * or charging state held at a given moment. register attaches one receiver for six broadcasts and
 * also writes a snapshot of the current state. Each broadcast becomes a PowerEvent line appended
 * to a Ring file by a single background thread, so appends stay in submission order and off the
 * receiving thread. read parses the lines back and drops any it cannot parse.
 */
package com.brarator.android.fieldtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A persisted, appended power-event log: deep and light Doze, screen and charging transitions,
 * recorded continuously from their broadcasts once [register] has run.
 */
object PowerTimeline {
    /**
     * The capacity given to the Ring that backs the log.
     */
    const val MAX = 2_000

    /** Broadcast action for light-idle (light Doze) transitions. */
    const val ACTION_LIGHT_IDLE = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"

    /**
     * One thread runs every append in the order it was submitted; as a daemon thread it does not
     * keep the process alive.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fieldtest-power").apply { isDaemon = true }
    }

    /**
     * Builds a new Ring over the same file on every call, so all callers share one log on disk.
     */
    fun ring(c: Context) = Ring(File(File(c.filesDir, "fieldtest"), "power.log"), MAX)

    @Volatile
    private var registered = false

    /**
     * isDeviceLightIdleMode exists only from Android 13; on older versions the event carries null.
     */
    private fun lightIdle(pm: PowerManager): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.isDeviceLightIdleMode else null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Without a PowerManager the broadcast is dropped and nothing is recorded.
            val pm = context.getSystemService(PowerManager::class.java) ?: return
            // Wall-clock time, the same scale as the wallMs values that dozeStats looks up against
            // this timeline.
            val now = System.currentTimeMillis()
            // Actions outside the six registered ones return early without writing.
            val ev = when (intent.action) {
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED ->
                    PowerEvent(now, PowerKind.DEEP, pm.isDeviceIdleMode)

                ACTION_LIGHT_IDLE ->
                    PowerEvent(now, PowerKind.LIGHT, lightIdle(pm))

                Intent.ACTION_SCREEN_ON -> PowerEvent(now, PowerKind.SCREEN, true)
                Intent.ACTION_SCREEN_OFF -> PowerEvent(now, PowerKind.SCREEN, false)
                Intent.ACTION_POWER_CONNECTED -> PowerEvent(now, PowerKind.CHARGING, true)
                Intent.ACTION_POWER_DISCONNECTED -> PowerEvent(now, PowerKind.CHARGING, false)

                else -> return
            }
            // Any failure to append is swallowed, so a bad write never escapes the receiver.
            writer.execute { runCatching { ring(context).append(ev.line()) } }
        }
    }

    /** Idempotent; also records a snapshot of the current state so the time before the first
     *  transition is on record (written in the background). */
    @Synchronized
    fun register(c: Context) {
        // Together with @Synchronized, this makes repeat calls no-ops.
        if (registered) return
        runCatching {
            val filter = IntentFilter().apply {
                addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                addAction(ACTION_LIGHT_IDLE)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            ContextCompat.registerReceiver(c, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // The flag is set only after registration succeeds, so a failed attempt leaves it
            // false and a later call tries again.
            registered = true
            val pm = c.getSystemService(PowerManager::class.java)
            val bm = c.getSystemService(BatteryManager::class.java)
            val now = System.currentTimeMillis()
            // Four events share one timestamp; a missing system service yields null state values.
            val snapshots = listOf(
                PowerEvent(now, PowerKind.DEEP, pm?.isDeviceIdleMode, true),
                PowerEvent(now, PowerKind.LIGHT, pm?.let { lightIdle(it) }, true),
                PowerEvent(now, PowerKind.SCREEN, pm?.isInteractive, true),
                PowerEvent(now, PowerKind.CHARGING, bm?.isCharging, true),
            )
            writer.execute {
                runCatching {
                    val ring = ring(c)
                    snapshots.forEach { ring.append(it.line()) }
                }
            }
        }.onFailure {
            // Registration failures are logged rather than thrown, and the timeline then stays
            // empty.
            Log.w("BraratorTest", "power timeline not registered: $it")
        }
    }

    fun read(c: Context): List<PowerEvent> {
        // Lines that PowerEvent.parse rejects are dropped by mapNotNull.
        val out = ring(c).read().mapNotNull { line -> PowerEvent.parse(line) }
        return out
    }
}

/*
 * Runs the node as a foreground service and keeps its notification up to date. onCreate enters the
 * foreground and builds the network, power-policy and Wi-Fi Direct helpers, then links the policy
 * to the Wi-Fi Direct manager. onStartCommand handles wake, UI and setting intents, and starts the
 * runtime once on a single background thread. onDestroy tears all of this down and clears the
 * runtime on the application. The companion keeps the running instance in a volatile field, so
 * static helpers can open a window or read status, and they see null when no service is up.
 */
package com.brarator.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import org.json.JSONObject

/** The long-lived foreground service that runs the node. The [NodeRuntime] is
 * held by the [BraratorApplication], so it outlives any activity; bound clients
 * reach its API through [NodeApiBinder]. */
class NodeService : Service() {

    /**
     * A single daemon thread, so queued runtime starts run one after another instead of racing;
     * onDestroy shuts it down with shutdownNow.
     */
    private val starter = Executors.newSingleThreadExecutor { r -> Thread(r, "node-start").apply { isDaemon = true } }
    /**
     * Becomes true once any startForeground call succeeds. enterForeground reads it to pick the
     * notification text, and onStartCommand reads it to skip entering the foreground again.
     */
    private var foreground = false
    private var networks: AndroidNetwork? = null
    private var policy: PowerPolicy? = null
    private var wifiDirect: WifiDirectManager? = null
    /**
     * The foreground service type bits last applied. It is -1 before any start and on releases
     * below Q; onStartCommand re-enters the foreground when the requested bits differ from it.
     */
    private var appliedTypes = -1
    /** Set in onDestroy under the service lock; a runtime start that finishes later is closed. */
    private var destroyed = false

    /**
     * The binder evaluates this lambda on each use. A client bound before the runtime exists
     * reaches the API once it starts, and gets null after onDestroy clears it.
     */
    override fun onBind(intent: Intent?): IBinder = NodeApiBinder { (application as BraratorApplication).runtime?.api }

    override fun onCreate() {
        super.onCreate()
        DebugHooks.onNodeStart(this)
        // Enter the foreground first; if the OS refuses, there is nothing
        // useful to do.
        if (!enterForeground()) return
        val app = application as BraratorApplication
        val net = AndroidNetwork(this).also { networks = it }
        // The helpers take a lambda for the runtime instead of the runtime itself, because the
        // runtime is only created later on the starter thread.
        policy = PowerPolicy(this, net) { app.runtime }
        wifiDirect = WifiDirectManager(this) { app.runtime }
        // Through this field the policy forwards power changes and sync windows to the Wi-Fi
        // Direct manager.
        policy!!.wifiDirect = wifiDirect
        // Set last, so companion helpers only ever see an instance whose policy and Wi-Fi Direct
        // manager exist. It stays null when the foreground was refused.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        // A null policy means onCreate returned early because the foreground was refused. The
        // command is then dropped and the system does not restart the service for it.
        if (policy == null || (!foreground && !enterForeground())) return START_NOT_STICKY
        val power = policy!!
        // A wake only opens a sync window; it skips the type checks and the runtime start below.
        if (intent?.action == ACTION_WAKE) {
            power.burst()
            return START_STICKY
        }
        val requestedTypes = WifiDirectSetting.foregroundTypes(this)
        // A visible start is a UI intent whose extra says the app is now on screen.
        val visibleStart = intent?.action == ACTION_UI && intent.getBooleanExtra(EXTRA_VISIBLE, false)
        // Re-enters the foreground when the requested types changed since the last entry, or when
        // the app becomes visible and the requested set includes the location type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            (requestedTypes != appliedTypes || visibleStart && requestedTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION != 0)
        ) enterForeground()
        if (intent?.action == ACTION_WIFI_DIRECT) wifiDirect!!.settingChanged()
        if (intent?.action == ACTION_UI) wifiDirect!!.appVisibleChanged(intent.getBooleanExtra(EXTRA_VISIBLE, false))
        val app = application as BraratorApplication
        // The task checks the runtime again, because several start commands can queue tasks before
        // the first one finishes.
        if (app.runtime == null) {
            // Start off the main thread so onStartCommand is not blocked.
            starter.execute {
                try {
                    if (app.runtime == null) {
                        // The runtime is created first, because the debug API, the policy and
                        // Wi-Fi Direct all reach it through app.runtime. policy.start then
                        // evaluates the profile and schedules the first wake.
                        val started = NodeRuntime.start(this, networks!!)
                        synchronized(this) {
                            if (destroyed) { started.close(); return@execute }
                            app.runtime = started
                            DebugApi.start(this) { app.runtime?.api }
                            policy!!.start()
                            wifiDirect!!.start()
                        }
                        // Replaces the waiting text that enterForeground posted, under the same
                        // notification id.
                        update(getString(R.string.node_running))
                    }
                } catch (e: Exception) {
                    // After a failure app.runtime is closed and cleared, so the next start command
                    // tries again. The notification shows the message, or the exception's class name
                    // when there is no message.
                    Log.e(TAG, "node failed to start", e)
                    synchronized(this) { if (!destroyed) { app.runtime?.close(); app.runtime = null } }
                    update(getString(R.string.node_failed, e.message ?: e.javaClass.simpleName))
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so companion helpers stop reaching this instance while it is torn down.
        instance = null
        synchronized(this) {
            destroyed = true
            DebugApi.stop()
            policy?.stop()
            wifiDirect?.stop()
            networks?.detach()
            val app = application as BraratorApplication
            // Closed after the policy and Wi-Fi Direct have stopped, then nulled so a later service
            // instance starts a fresh runtime.
            app.runtime?.close()
            app.runtime = null
        }
        // shutdownNow interrupts a start that is still running and drops any queued ones.
        starter.shutdownNow()
        super.onDestroy()
    }

    /** Enters the foreground with the requested service types, falling back to
     * the plain types if the richer set is refused. */
    private fun enterForeground(): Boolean {
        val requestedTypes = WifiDirectSetting.foregroundTypes(this)
        val text = getString(if (foreground) R.string.node_running else R.string.node_waiting)
        // distinct leaves a single attempt when the requested set already equals the plain
        // fallback types.
        val attempts =
            listOf(requestedTypes, WifiDirectPolicy.foregroundTypes(Build.VERSION.SDK_INT, false, false)).distinct()
        for (types in attempts) {
            try {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(text), types)
                foreground = true
                // Stays -1 below Q, where the type argument has no effect.
                appliedTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) types else -1
                if (types != requestedTypes) Log.w(TAG, "foreground service started without the location type")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "could not enter the foreground with types $types", e)
            }
        }
        // When every attempt fails the service stops itself, and onCreate and onStartCommand
        // return without doing more work.
        if (!foreground) stopSelf()  // can't pin the node — stop gracefully
        return foreground
    }

    private fun update(text: String) {
        // Uses the foreground notification's id, so the text is replaced in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // Tapping brings back the existing activity instead of stacking a new one.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and silent. FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead
        // of after the platform's display delay.
        return NotificationCompat.Builder(this, "node")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(tap)
            .setOngoing(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val TAG = "Brarator"
        private const val NOTIFICATION_ID = 1
        const val ACTION_WAKE = "com.brarator.android.WAKE"
        const val ACTION_UI = "com.brarator.android.UI"
        const val ACTION_WIFI_DIRECT = "com.brarator.android.WIFI_DIRECT"
        private const val EXTRA_VISIBLE = "visible"

        /**
         * Written on the main thread in onCreate and onDestroy, and read from any thread by the
         * helpers below.
         */
        @Volatile
        private var instance: NodeService? = null

        /** Foreground flag and service type of the running node, or null if none runs. */
        fun foregroundState(): Pair<Boolean, Int>? = instance?.let { svc ->
            svc.foreground to
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) svc.foregroundServiceType else -1
        }
        /** Wi-Fi Direct status of the running node, or null. */
        fun wifiDirectStatus(): JSONObject? = instance?.wifiDirect?.status()

        /**
         * Sends a plain start with the setting action. An IllegalStateException, such as a refused
         * background start, is only logged.
         */
        fun wifiDirectChanged(context: Context) {
            try {
                context.startService(Intent(context, NodeService::class.java).setAction(ACTION_WIFI_DIRECT))
            } catch (e: IllegalStateException) {
                Log.w(TAG, "could not tell the node about the Wi-Fi Direct setting: ${e.message}")
            }
        }

        /**
         * Tells the service whether the app is visible. Refusals of either kind are only logged,
         * and that visibility change is not delivered.
         */
        fun uiVisible(context: Context, visible: Boolean) {
            try {
                context.startService(
                    Intent(context, NodeService::class.java).setAction(ACTION_UI).putExtra(EXTRA_VISIBLE, visible),
                )
            } catch (e: IllegalStateException) {
                Log.w(TAG, "could not tell the node about the screen: ${e.message}")
            } catch (e: SecurityException) {
                Log.w(TAG, "could not tell the node about the screen: ${e.message}")
            }
        }

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground promptly, which
            // onCreate does before anything else.
            ContextCompat.startForegroundService(context, Intent(context, NodeService::class.java))
        }

        /** Starts the node from the visible app with a plain service start,
         *  falling back to [start] if that is refused. */
        fun startFromForeground(context: Context) {
            try {
                // While the app is visible a plain start is allowed. If it is refused with
                // IllegalStateException, the foreground-service start is used instead.
                context.startService(Intent(context, NodeService::class.java))
            } catch (e: IllegalStateException) {
                start(context)
            }
        }

        /** Opens a sync window on the running node, or starts the node if none runs. */
        fun wake(context: Context) {
            // Read once into a local, because another thread can clear instance. Instance is only
            // set after policy, so policy is non-null here.
            val running = instance
            if (running != null) {
                running.policy!!.burst()
            } else {
                try { start(context) } catch (e: IllegalStateException) {
                    Log.w(TAG, "could not restart the node from the background: ${e.message}") }
            }
        }
    }
}

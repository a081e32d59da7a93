package com.brarator.chat.sync

import android.content.Intent
import android.os.Build
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.brarator.chat.AppGraph
import com.brarator.chat.BraratorApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Waits for the lazily-built [AppGraph] to become available. */
private suspend fun BraratorApp.awaitGraph(): AppGraph =
    graphFlow.first { it != null }!!

/**
 * Long-lived sync foreground service. Keeps the heartbeat and the relay
 * pull loops running even when the app is in the background, and raises a
 * local notification for incoming messages in channels that aren't muted.
 * On Android 14+ it is promoted with the `connectedDevice` foreground-service type.
 *
 * The service *drives* sync: the heartbeat emits presence, and the sync
 * loops call the backend's `syncTick`, which returns the delay until the
 * next tick.
 */
class SyncService : LifecycleService() {
    override fun onCreate() {
        super.onCreate()
        // This runs before awaiting the graph, so promotion doesn't wait on backend startup.
        startForegroundCompat()
        val app = application as BraratorApp
        // IDs of notifications currently posted to the system shade.
        val activeNotifIds = mutableSetOf<Int>()
        lifecycleScope.launch {
            val graph = app.awaitGraph()

            // Bring up proximity transports: LAN, plus Bluetooth and NAN where permitted.
            graph.backend.enableLan()
            graph.backend.enableBluetoothIfPermitted()
            graph.backend.enableNanIfPermitted()

            // Heartbeat: keep presence fresh and drive the node's periodic work.
            launch {
                while (isActive) {
                    // One runCatching wraps all three calls, so a throw in emitPresence skips both
                    // ticks for that round.
                    runCatching { graph.backend.emitPresence(); graph.backend.node.onSyncTick(); graph.backend.node.fileTick() }
                    delay(30_000)
                }
            }
            // Sync: pull/consume relay batches repeatedly so others' posts show up promptly.
            launch {
                while (isActive) {
                    // If syncTick throws, the loop retries after 15 s instead of ending.
                    val next = runCatching { graph.backend.syncTick() }.getOrDefault(15_000L)
                    delay(next)
                }
            }
            // A second, identical sync loop.
            launch {
                while (isActive) {
                    val next = runCatching { graph.backend.syncTick() }.getOrDefault(15_000L)
                    delay(next)
                }
            }
            val store = graph.chatStore
            // Watch the unread list — cancel each posted notification once it's no longer
            // unread so the shade clears without the user tapping the entry.
            launch {
                store.state.map { it.unreadNotifications }.collect { unread ->
                    val currentUnreadIds = unread.map { it.id.hashCode() }.toSet()
                    // Only IDs that dropped out of the unread list are cancelled: with active {1,
                    // 2, 3} and unread {2, 3}, only 1 is cancelled. The set is then replaced by
                    // the unread IDs.
                    val toCancel = activeNotifIds - currentUnreadIds
                    val manager = androidx.core.app.NotificationManagerCompat.from(applicationContext)
                    toCancel.forEach { manager.cancel(it) }
                    activeNotifIds.clear()
                    activeNotifIds.addAll(currentUnreadIds)
                }
            }
            // This collect never returns while the scope lives, so it has to come after every
            // other launch in this block.
            store.freshNotifications.collect { n ->
                if (graph.settings.isMuted(n.channelId)) return@collect
                val state = store.state.value
                val actor = state.users[n.actorId]
                val channel = state.channel(n.channelId)
                // Blank first name or no actor falls back to username, then "New message". trim()
                // drops the space when lastName is empty.
                val who = if (actor != null && actor.firstName.isNotBlank()) "${actor.firstName} ${actor.lastName}".trim() else actor?.username ?: "New message"
                val suffix = if (channel != null) "#${channel.displayName}: " else ""
                Notifications.postMessage(
                    applicationContext, n.id.hashCode(), who,
                    "$suffix${n.preview}",
                    n.channelId.asString()
                )
                // This uses the same hashCode key passed to postMessage, so the unread watcher can
                // cancel this entry later.
                activeNotifIds.add(n.id.hashCode())
                if (graph.settings.settings.value.soundEnabled) {
                    runCatching {
                        val uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                        android.media.RingtoneManager.getRingtone(applicationContext, uri)?.play()
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The system recreates the service after killing it, with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // graph may still be null here. A throw is swallowed so super.onDestroy always runs.
        runCatching { (application as BraratorApp).graph?.backend?.stopTransports() }
        super.onDestroy()
    }

    /**
     * Pass the `connectedDevice` foreground-service type on Android 14+,
     * and never let a foreground-promotion failure take the whole app down.
     * In that case the failure is logged and the service keeps running
     * without the persistent sync notification.
     */
    private fun startForegroundCompat() {
        try {
            val notification = Notifications.buildPersistent(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(1, notification)
            }
        } catch (t: Throwable) {
            android.util.Log.e("Brarator", "startForeground failed; running without foreground", t)
        }
    }
}

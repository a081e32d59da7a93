/*
 * Sets up process-wide state when the application starts. It installs the secret sealer and
 * network environment on the shared platform singletons, then registers the node and message
 * notification channels. runtime is volatile, so a value set on one thread is visible to others.
 */
package com.brarator.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.brarator.net.NetPlatform
import com.brarator.platform.Platform

// Process-lifetime wiring: the shared platform providers, the notification
// channels, and the shared NodeRuntime.
class BraratorApplication : Application() {
    @Volatile
    var runtime: NodeRuntime? = null

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity or service is created, so these providers
        // are in place first.
        Platform.secrets = KeystoreSealer()
        NetPlatform.environment = AndroidNetworkEnvironment(this)

        val manager = getSystemService(NotificationManager::class.java)
        // Low importance and no badge keep the node status notification quiet, while the message
        // channel uses high importance so it can alert.
        val nodeChannel = NotificationChannel(CHANNEL_NODE, getString(R.string.channel_node), NotificationManager.IMPORTANCE_LOW)
        nodeChannel.description = getString(R.string.channel_node_desc)
        nodeChannel.setShowBadge(false)
        manager.createNotificationChannel(nodeChannel)

        val messageChannel = NotificationChannel(CHANNEL_MESSAGES, getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH)
        manager.createNotificationChannel(messageChannel)
    }

    companion object {
        const val CHANNEL_NODE = "node"
        const val CHANNEL_MESSAGES = "messages"
    }
}

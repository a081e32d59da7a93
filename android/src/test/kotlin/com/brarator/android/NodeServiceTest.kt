package com.brarator.android

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brarator.platform.Platform
import com.brarator.platform.SecretSealer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodeServiceTest {
    @Test
    fun startCommandBringsTheNodeUp() {
        val app = ApplicationProvider.getApplicationContext<BraratorApplication>()
        // Robolectric has no AndroidKeyStore provider for KeystoreSealer.
        Platform.secrets = SecretSealer.Plain
        val controller = Robolectric.buildService(NodeService::class.java, Intent(app, NodeService::class.java))
        controller.create().startCommand(0, 1)
        try {
            // The node starts on the service's starter thread; its notification then reads "running"
            // (or the failure).
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val waiting = app.getString(R.string.node_waiting)
            val deadline = System.currentTimeMillis() + 60_000
            fun text() = notifications.getNotification(1)?.let { shadowOf(it).contentText?.toString() }
            while (text() == waiting && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertEquals(app.getString(R.string.node_running), text())
            val runtime = app.runtime
            assertNotNull("no runtime on the application", runtime)
            assertNotNull(runtime!!.host.node.myUserHash)
        } finally {
            controller.destroy()
        }
    }
}

package com.brarator.android

import android.app.NotificationManager
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.test.core.app.ApplicationProvider
import com.brarator.stubs.AndroidKeyStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class NodeServiceTest {
    private val app = ApplicationProvider.getApplicationContext<BraratorApplication>()

    /** The launcher opens MainActivity; the system then starts NodeService with the intent it sent. */
    private fun launch(): org.robolectric.android.controller.ServiceController<NodeService> {
        Robolectric.buildActivity(MainActivity::class.java).setup().close()
        val intent = generateSequence { shadowOf(app).nextStartedService }.toList()
            .first { it.component?.className == NodeService::class.java.name }
        val controller = Robolectric.buildService(NodeService::class.java, intent).create().startCommand(0, 1)
        // The node starts on the service's starter thread; its notification then reads "running" (or the failure).
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = notifications.getNotification(1)?.let { shadowOf(it).contentText?.toString() }
        val deadline = System.currentTimeMillis() + 60_000
        while (text() == app.getString(R.string.node_waiting) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(app.getString(R.string.node_running), text())
        return controller
    }

    @Test
    fun launcherStartsTheNodeWithItsKeysSealedByTheKeystore() {
        // The device's Android Keystore, which the app's KeystoreSealer keeps its key in.
        AndroidKeyStore.install()
        ShadowBuild.setModel("Pixel 7")
        val first = launch()
        val user = app.runtime!!.host.node.myUserHash.copyOf()
        first.destroy()

        // Both private halves are stored sealed ("TBK1", IV, ciphertext) under the keystore's key,
        // which a new sealer finds again by its alias.
        BundledSQLiteDriver().open(File(app.filesDir, "node/brarator.db").path).use { db ->
            db.prepare("SELECT UOVPrivateKey, KemPrivateKey FROM PrivateUser").use { row ->
                assertTrue(row.step())
                for (i in 0..1) {
                    val stored = row.getBlob(i)
                    assertArrayEquals("TBK1".toByteArray(), stored.copyOf(4))
                    assertEquals(stored.size - 32, KeystoreSealer().open(stored).size)
                }
            }
            // The first start named the identity after the model, in a form the username rule takes.
            db.prepare("SELECT Username FROM UserProfile").use { row ->
                assertTrue(row.step())
                assertEquals("pixel-7", row.getText(0))
            }
        }
        // Reopened, the node opens its stored keys and keeps its identity instead of making a new one.
        val second = launch()
        try {
            assertArrayEquals(user, app.runtime!!.host.node.myUserHash)
        } finally {
            second.destroy()
        }
    }
}

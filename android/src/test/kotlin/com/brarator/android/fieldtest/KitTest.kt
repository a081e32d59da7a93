/*
 * Checks the field-test kit. Kit.init and Kit.run drive crypto section F to all-pass results, with
 * the report saved under fieldtest/report.txt. Setting Kit.stopped ends the power section G while
 * it waits for alarms that never come under Robolectric. Net.Lan's sweep is tested for a subnet
 * wider than /24. KitActivity's Run all, stopped mid-run with the screen's Stop button, must leave
 * the report on screen equal to the saved one. The last test registers binders for
 * NodeProbeService and NodeService so the kit can bind them without a running node.
 */
package com.brarator.android.fieldtest

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brarator.android.NodeApiBinder
import com.brarator.android.NodeService
import com.brarator.stubs.AndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KitTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The report file under Kit.context's files directory, which tests compare with what Kit
     * reports and shows.
     */
    private fun saved() = File(Kit.context.filesDir, "fieldtest/report.txt").readText()

    @Test
    fun cryptoSectionRunsThroughTheRunnerIntoTheSavedReport() {
        // Kit needs init before run.
        Kit.init(app)
        Kit.run("F", lockStep = false) {}
        val f = Kit.report.sections().single { it.id == "F" }
        // Comparing the whole map means an extra, missing or renamed result fails as well as a
        // non-pass.
        val results = f.results().associate { it.name to it.outcome.status }
        assertEquals(
            mapOf(
                "sig.keygen/sign/verify" to Status.PASS, "kem.keygen/encaps/decaps" to Status.PASS,
                "aead.aes-gcm 1 MB" to Status.PASS, "hash.shake256 1 MB" to Status.PASS,
            ),
            results,
        )
        assertTrue(f.durationMs >= 0)
        assertTrue(saved().contains("=== F. Crypto"))
    }

    @Test(timeout = 60_000)
    fun stopEndsThePowerSectionWaitingForItsAlarms() {
        Kit.init(app)
        // Section G blocks while it waits, so it runs on its own thread while this thread watches
        // the log.
        val run = Thread { Kit.run("G", lockStep = false) {} }.apply { start() }
        // Robolectric's clock stands still, so the test alarms never come and only Stop ends the wait.
        while (Kit.kitLog().none { "waiting for the test alarms" in it }) Thread.sleep(50)
        Kit.stopped = true
        // Gives the section 5 s to notice Stop before the alive check.
        run.join(5_000)
        assertFalse("section G went on after Stop", run.isAlive)
        assertTrue(saved().contains("=== G. Power and alarms"))
    }

    @Test
    fun lanSweepOfAWiderSubnetVisitsThePhonesOwn24() {
        val targets = Net.Lan("wlan0", Net.v4("10.20.5.7"), 16, "wifi").sweepTargets()
        assertEquals(253, targets.size)
        assertTrue(targets.toString(), Net.v4("10.20.5.8") in targets && Net.v4("10.20.5.1") in targets)
        assertFalse(targets.toString(), Net.v4("10.20.5.7") in targets)
    }

    @Test(timeout = 120_000)
    fun stopOnTheScreenEndsRunAllWithTheReportSavedAsShown() {
        // The device's Android Keystore, for section A's keystore probe.
        AndroidKeyStore.install()
        // What the system hands the kit when it binds the node process's services (the node itself is not started).
        val probe = Robolectric.buildService(NodeProbeService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NodeProbeService::class.java), probe)
        // A NodeApiBinder built from a lambda that returns null stands in for the node's service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NodeService::class.java), NodeApiBinder { null })
        Robolectric.buildActivity(KitActivity::class.java).setup().use { controller ->
            val column = (controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
            val views = (0 until column.childCount).map { column.getChildAt(it) }
            fun button(label: String) = views.filterIsInstance<Button>().single { it.text == label }
            // The first two plain text views, in column order, are the status line and the report.
            val (status, report) = views.filter { it is TextView && it !is Button }.map { it as TextView }
            // Polls the status line, running main-thread work between checks, until it reads the
            // given state or the time is up.
            fun await(state: String, ms: Long): Boolean {
                val deadline = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    if (status.text.toString() == state) return true
                    Thread.sleep(50)
                }
                return false
            }
            button("Run all").performClick()
            // B waits up to two minutes for the node, which is not running here.
            assertTrue(await("B. Networking", 60_000))
            // Lets section B run a moment before Stop is pressed.
            Thread.sleep(1_000)
            button("Stop").performClick()
            assertTrue("the run went on after Stop", await("done", 5_000))
            // The text on screen must match the saved file exactly.
            assertEquals(saved(), report.text.toString())
            assertTrue(report.text.toString(), Regex("PASS +keystore.seal_open +key in software").containsMatchIn(report.text))
            assertFalse(report.text.toString(), report.text.contains("=== I."))
        }
    }
}

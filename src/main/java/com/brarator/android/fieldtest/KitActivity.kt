/*
 * The kit's screen ("Brarator Tests"): the two opt-in boxes, "Run all" (every section in step with
 * the other phone over the Bluetooth lock-step), "Collect Doze stats", "Finish soak" and "Stop",
 * and the report text below them. Runs go on one background thread; the screen asks for the
 * permissions a probe needs through PermissionAsker while it is shown.
 */
package com.brarator.android.fieldtest

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/** The field-test kit's screen. */
class KitActivity : ComponentActivity(), PermissionAsker {

    private lateinit var status: TextView
    private lateinit var text: TextView
    private var pending: ((Map<String, Boolean>) -> Unit)? = null

    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        pending?.invoke(it)
        pending = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Kit.init(this)
        status = TextView(this)
        text = TextView(this).apply { setTextIsSelectable(true) }
        val sweep = CheckBox(this).apply {
            setText("Allow port sweep test")
            isChecked = Kit.sweepOptIn
            setOnCheckedChangeListener { _, on -> Kit.sweepOptIn = on }
        }
        val p2pSoak = CheckBox(this).apply {
            setText("Soak over Wi-Fi Direct")
            isChecked = Kit.p2pSoakOptIn
            setOnCheckedChangeListener { _, on -> Kit.p2pSoakOptIn = on }
        }
        fun button(label: String, action: () -> Unit) = Button(this).apply {
            setText(label)
            setOnClickListener { action() }
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sweep)
            addView(p2pSoak)
            addView(button("Run all") { start { Kit.run(StepOrder.ORDER, lockStep = true) { show(it) } } })
            addView(button("Collect Doze stats") {
                start { PowerProbe.dozeStats(Ctx(Kit.report.begin("G", Kit.sectionTitles["G"]!!))); Kit.save() }
            })
            addView(button("Finish soak") { start { SoakControl.finish(this@KitActivity) } })
            addView(button("Stop") { Kit.stopped = true })
            addView(status)
            addView(text)
        }
        setContentView(ScrollView(this).apply { addView(column) })
        show(if (running) "running" else "ready (test id ${Kit.testId})")
    }

    override fun onStart() {
        super.onStart()
        Kit.asker = this
    }

    override fun onStop() {
        if (Kit.asker === this) Kit.asker = null
        super.onStop()
    }

    override fun ask(permissions: Array<String>, done: (Map<String, Boolean>) -> Unit) {
        runOnUiThread {
            pending = done
            this.permissions.launch(permissions)
        }
    }

    /** Runs [job] on the kit's thread unless a run is going on already. */
    private fun start(job: () -> Unit) {
        synchronized(KitActivity::class.java) {
            if (running) return
            running = true
        }
        Thread({
            try {
                job()
            } catch (t: Throwable) {
                Kit.log("the run stopped: ${describe(t)}")
            } finally {
                running = false
                show("done")
            }
        }, "fieldtest-run").start()
    }

    private fun show(state: String) {
        runOnUiThread {
            status.text = state
            text.text = Kit.report.format()
        }
    }

    private companion object {
        @Volatile
        var running = false
    }
}

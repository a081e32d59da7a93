/*
 * What a probe works through: the section its entries land in, the app context, the other phone
 * and the kit's log. fact and probe run their block and turn an exception into the entry itself,
 * so one broken check never ends a section. sleep answers false once the run is stopped.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One section's recording context, handed to each probe's run.
 */
class Ctx(val section: Section) {

    val context: Context get() = Kit.context

    /** This phone's test id. */
    val testId: String get() = Kit.testId

    /** What is known about the other phone. */
    internal val peer: PeerInfo get() = Kit.peer

    /** A named value; an exception while computing it becomes the value's text. */
    fun fact(name: String, value: () -> Any?) {
        val v = try {
            value().toString()
        } catch (e: Exception) {
            "error: ${describe(e)}"
        }
        section.add(Entry.Fact(name, v))
    }

    /** A named check; an exception inside it is a failure. */
    fun probe(name: String, check: () -> Outcome) {
        val o = try {
            check()
        } catch (e: Exception) {
            fail("the check threw", e)
        }
        record(name, o)
    }

    fun record(name: String, outcome: Outcome) {
        section.add(Entry.Result(name, outcome))
        Kit.log("${section.id} $name: ${outcome.status}")
    }

    fun text(text: String) {
        section.add(Entry.Text(text))
    }

    fun log(line: String) = Kit.log(line)

    /** Sleeps [ms]; false when the run was stopped or the thread interrupted. */
    fun sleep(ms: Long): Boolean {
        if (Kit.stopped) return false
        return try {
            Thread.sleep(ms)
            !Kit.stopped
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks the user for the [permissions] not yet granted (through the screen, waiting up to two
     * minutes) and returns the names still missing.
     */
    fun request(vararg permissions: String): List<String> {
        val missing = permissions.filter { !granted(it) }
        val asker = Kit.asker
        if (missing.isEmpty() || asker == null) return missing
        val done = CountDownLatch(1)
        asker.ask(missing.toTypedArray()) { done.countDown() }
        done.await(120, TimeUnit.SECONDS)
        return permissions.filter { !granted(it) }
    }
}

/*
 * Runs one background thread that sweeps presence every three seconds and bumps the shared counter
 * only when the sweep reports a change. Stopping is done through a latch that the loop waits on
 * between sweeps.
 */
package com.brarator.web.inmemory

import com.brarator.web.abstractions.IChangeNotifier
import com.brarator.web.abstractions.IPresenceTracker
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Periodically sweeps presence entries and advances the change notifier when anything changed.
 * Runs on a daemon thread with a stop latch for prompt shutdown. `log` is a no-op-by-default sink
 * for sweep failures, which never end the loop.
 */
class PresenceSweeper(
    private val presence: IPresenceTracker,
    private val notifier: IChangeNotifier,
    private val log: (String) -> Unit = {},
) : Closeable {

    fun start() {
        val t = Thread(
            {
                // await returns true only after close counts the latch down, which ends the loop.
                // Otherwise it times out, so the first sweep comes three seconds after start.
                while (!stop.await(IntervalMs, TimeUnit.MILLISECONDS)) {
                    try {
                        if (presence.sweepAndDetectChanges()) {
                            notifier.advance()
                        }
                    } catch (ex: Exception) {
                        log("[UI] presence sweep failed: ${ex.message}")
                    }
                }
            },
            "ui-presence",
        )
        // A daemon thread does not keep the JVM alive if close is never called.
        t.isDaemon = true
        t.start()
        thread = t
    }

    override fun close() {
        stop.countDown()
        // The join waits at most two seconds. Called before start, close only releases the latch.
        thread?.join(2_000)
    }

    private val stop = CountDownLatch(1)
    private var thread: Thread? = null

    companion object {
        private const val IntervalMs = 3_000L
    }
}

/*
 * Lets readers block until a shared counter moves past a value they pass in, with a timeout, while
 * writers bump it. A reader that passes the last value it saw as afterSeq still catches a bump
 * made before it began waiting, because the counter is checked before any wait.
 */
package com.brarator.web.inmemory

import com.brarator.web.abstractions.IChangeNotifier
import java.io.Closeable

/**
 * In-memory sequence-counter change notifier. A single monitor guards the counter and is notified
 * on [advance], waking every reader blocked in [waitForChange]. [current] takes the same monitor a
 * concurrent [advance] holds so it reads a coherent value. [close] flips a flag and notifies so any
 * blocked reader returns promptly on shutdown. `start` seeds the counter.
 */
class InMemoryChangeNotifier(start: Long = 0) : IChangeNotifier, Closeable {

    private val gate = Object()
    private var currentSeq: Long = start

    override val current: Long
        get() = synchronized(gate) { currentSeq }

    override fun advance(): Long = synchronized(gate) {
        currentSeq += 1
        val seq = currentSeq
        (gate as java.lang.Object).notifyAll()
        seq
    }

    override fun waitForChange(afterSeq: Long, timeoutMs: Long): Boolean {
        // The deadline is fixed once, so wakes meant for other readers don't restart the timeout.
        // For example, 500 ms becomes now plus 500,000,000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        synchronized(gate) {
            // The counter is rechecked after every wake. A counter already past afterSeq returns
            // true without waiting.
            while (currentSeq <= afterSeq) {
                if (closed) return false
                // Integer division rounds down, so under 1 ms left counts as expired and wait(0),
                // which has no time limit, is never called.
                val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
                if (remainingMs <= 0) return false
                try {
                    (gate as java.lang.Object).wait(remainingMs)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored for the caller, and the call reports no
                    // change.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return true
        }
    }

    override fun close() = synchronized(gate) {
        closed = true
        (gate as java.lang.Object).notifyAll()
    }

    private var closed = false
}

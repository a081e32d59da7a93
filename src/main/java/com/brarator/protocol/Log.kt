/*
 * Keeps the newest log lines in memory so the shell's `log` command and the probe service can show
 * why something happened. The node's log lambda feeds it; the oldest line goes once it is full.
 */
package com.brarator.protocol

/** A bounded in-memory log ring. */
object Log {
    /** Lines kept; older ones are dropped. */
    const val Capacity = 500

    private val lines = ArrayDeque<String>()

    /** Appends [line], dropping the oldest once [Capacity] lines are held. */
    fun log(line: String) {
        synchronized(lines) {
            if (lines.size == Capacity) lines.removeFirst()
            lines.addLast(line)
        }
    }

    /** The newest [count] lines, oldest first. */
    fun recentLog(count: Int): List<String> = synchronized(lines) {
        lines.toList().takeLast(count.coerceIn(0, lines.size))
    }
}

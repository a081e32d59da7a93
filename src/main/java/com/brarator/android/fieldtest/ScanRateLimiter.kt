/*
 * Keeps a queue of recent start times and drops those older than the window before each check, so
 * tryStart and startsWithin only ever see the rolling window. The deferred and total counters only
 * grow.
 */
package com.brarator.android.fieldtest

/**
 * A scan start budget: at most [maxStarts] scan starts in any rolling [windowMs] window.
 * Synchronized, so it can be shared between threads.
 */
class ScanRateLimiter(
    val maxStarts: Int = 4,
    val windowMs: Long = 30_000L,
) {
    init { require(maxStarts in 1..5 && windowMs > 0) }

    private val starts = ArrayDeque<Long>()  // start times inside the current window
    var deferred = 0                         // start attempts that had to wait for the window
    private set
    var total = 0                            // scans actually started
    private set

    /**
     * Try to admit one scan start at [now]. Returns the ms to wait before starting (0 = admitted
     * and counted). A denied attempt takes no budget but is counted in [deferred]; the caller
     * waits and asks again.
     */
    @Synchronized
    fun tryStart(now: Long): Long {
        prune(now)
        if (starts.size < maxStarts) {
            starts.addLast(now)
            total++
            return 0L
        }
        // The wait lasts until the oldest start leaves the window. With 4 starts at 0, 1000, 2000
        // and 3000 and a 30000 ms window, a try at 5000 waits 25000. The wait is at least 1, so a
        // denial never reads as 0, which means admitted.
        deferred++
        return (starts.first() + windowMs - now).coerceAtLeast(1L)
    }

    /** Starts inside the current window. */
    @Synchronized
    fun startsWithin(now: Long): Int {
        prune(now)
        return starts.size
    }

    private fun prune(now: Long) {
        while (starts.isNotEmpty() && now - starts.first() >= windowMs) starts.removeFirst()
    }
}

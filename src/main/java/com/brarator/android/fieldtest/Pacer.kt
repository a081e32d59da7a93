/*
 * Works out how many packets a paced send loop may send now, given the elapsed time and the count
 * already sent.
 */
package com.brarator.android.fieldtest

/**
 * The packet budget a wall-clock send loop allows right now, cumulative and capped at
 * [maxPackets] so a late pass can't flush a backlog out as a burst. `+1` sends the first
 * packet immediately.
 */
internal object Pacer {
    fun due(elapsedMs: Long, ratePps: Int, sent: Long, maxPackets: Long): Long {
        // A negative elapsed time or a rate of zero or less allows nothing.
        if (elapsedMs < 0 || ratePps <= 0) return 0
        // Example: 10 pps after 250 ms owes 10*250/1000+1 = 3 packets, so with 1 already sent, 2
        // are due.
        val owed = minOf(maxPackets, ratePps * elapsedMs / 1000 + 1)
        return (owed - sent).coerceAtLeast(0)
    }
}

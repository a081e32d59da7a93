/*
 * Estimates the other phone's clock offset from time request/reply round trips: each sample is the
 * request's send time here, the other phone's wall clock when it answered, and the reply's arrival
 * time here. The sample with the shortest round trip gives the offset, taken at the round trip's
 * midpoint.
 */
package com.brarator.android.fieldtest

/** Clock offset between the two phones from round trips. */
object ClockMath {

    /** One round trip: [sentMs] and [receivedMs] on this phone's clock, [peerMs] on the other's. */
    class Sample(val sentMs: Long, val peerMs: Long, val receivedMs: Long)

    /**
     * The other phone's clock minus ours ([offsetMs], positive when it is ahead), measured with a
     * round trip of [rttMs]; [samples] round trips were available.
     */
    class Offset(val offsetMs: Long, val rttMs: Long, val samples: Int)

    /** The offset from the shortest round trip; null without a usable sample. */
    fun offset(samples: List<Sample>): Offset? {
        val usable = samples.filter { it.receivedMs >= it.sentMs }
        val best = usable.minByOrNull { it.receivedMs - it.sentMs } ?: return null
        val rtt = best.receivedMs - best.sentMs
        return Offset(best.peerMs - (best.sentMs + rtt / 2), rtt, usable.size)
    }
}

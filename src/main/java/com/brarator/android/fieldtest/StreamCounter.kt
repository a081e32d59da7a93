/*
 * Counts one UDP stream's packets from any thread. add updates the counts under the object lock,
 * snapshot copies all four figures in one locked read so they agree with each other, and reset
 * returns everything to the empty state.
 */
package com.brarator.android.fieldtest

/**
 * Synchronized bookkeeping for one received UDP stream: packet and byte counts, the
 * highest sequence number (unsigned) and the time between the first and last packet.
 */
class StreamCounter {
    private var packets = 0L
    private var bytes = 0L
    /**
     * -1 means no sequence number has been seen yet, since every unsigned value is at least 0.
     */
    private var maxSeq = -1L
    private var firstNs = 0L
    private var lastNs = 0L

    @Synchronized
    fun reset() { packets = 0; bytes = 0; maxSeq = -1L; firstNs = 0; lastNs = 0 }

    @Synchronized
    fun add(seq: Int, size: Int, nowNs: Long = System.nanoTime()) {
        if (packets == 0L) firstNs = nowNs
        lastNs = nowNs
        packets++
        bytes += size
        // The mask reads seq as unsigned 32 bits, so seq -1 becomes 4294967295 and ranks above
        // every smaller value.
        val s = seq.toLong() and 0xFFFF_FFFFL
        if (s > maxSeq) maxSeq = s
    }

    /**
     * spanNs is 0 until two packets have arrived. Packets at 100 ns and 400 ns give a span of 300.
     */
    @Synchronized
    fun snapshot(): Snapshot = Snapshot(
        packets = packets,
        bytes = bytes,
        maxSeq = maxSeq,
        spanNs = if (packets > 1) lastNs - firstNs else 0L,
    )

    class Snapshot(val packets: Long, val bytes: Long, val maxSeq: Long, val spanNs: Long)
}

/*
 * Turns the sightings of the other phone's numbered messages into a DeliverySummary: only sequence
 * numbers 1..expected are kept, repeats collapse to one per number, out-of-order arrivals are
 * counted, and raw plus, when an offset is known, corrected latencies are listed in creation
 * order.
 */
package com.brarator.android.fieldtest

/**
 * Pure delivery computation.
 *
 * Every observed latency embeds the clock difference between the two
 * phones, so both the raw and the offset-corrected series are reported.
 * A re-delivered duplicate is counted, not double-counted into the
 * latency series.
 */
object DeliveryMath {
    fun summarize(
        expected: Int,
        sightings: List<Sighting>,
        offsetMs: Long?,
    ): DeliverySummary {
        val inRange = sightings.filter { it.seq in 1..expected.toLong() }
        // Repeated deliveries collapse here by sequence number.
        val bySeq = inRange.groupBy { it.seq }.mapValues { (_, v) ->
            // Keep the earliest creation; in-order arrival is judged on
            // creation sequence below.
            v.minByOrNull { it.createSeq }!!
        }
        // Distinct postIds minus distinct sequence numbers: if seq 3 arrived under two postIds
        // this is 1, while one postId sighted twice adds nothing.
        val duplicates = inRange.distinctBy { it.postId }.size - bySeq.size
        val ordered = bySeq.values.sortedWith(compareBy({ it.createSeq }, { it.seenWallMs }))
        var outOfOrder = 0
        var highest = Long.MIN_VALUE
        // Counts each seq lower than the highest seen so far, so order 1,3,2 gives one
        // out-of-order and highest stays 3.
        for (seq in ordered.map { it.seq }) {
            if (seq < highest) outOfOrder++ else highest = seq
        }
        val raw = ordered.map { (it.seenWallMs - it.sentWallMs).toDouble() }
        // Null when no offset was measured; otherwise offsetMs is added to each raw value, e.g.
        // seen 850, sent 600, offset -200 gives 50.
        val corrected = offsetMs?.let { off -> ordered.map { (it.seenWallMs - it.sentWallMs + off).toDouble() } }
        return DeliverySummary(
            expected = expected,
            delivered = bySeq.size,
            duplicates = duplicates,
            rawLatency = raw,
            correctedLatency = corrected,
            outOfOrder = outOfOrder,
            arrivalOrder = ordered.map { it.seq },
        )
    }
}

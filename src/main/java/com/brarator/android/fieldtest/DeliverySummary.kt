/*
 * Holds the result of DeliveryMath.summarize and renders it as one line of report text, covering
 * delivery rate, latency with or without clock correction, polling interval, order and duplicates.
 */
package com.brarator.android.fieldtest

class DeliverySummary(
    val expected: Int,
    val delivered: Int,
    val duplicates: Int,
    val rawLatency: List<Double>,
    val correctedLatency: List<Double>?,
    val outOfOrder: Int,
    val arrivalOrder: List<Long>,
) {
    /**
     * With expected 0 this is always true for any non-negative delivered.
     */
    val complete: Boolean get() = delivered >= expected

    fun text(offset: ClockMath.Offset?, pollMs: Long): String = buildString {
        append("delivered $delivered/$expected (${Stats.percent(delivered, expected)}) of the other phone's messages")
        // Latency and polling interval appear only when something was delivered; order is always
        // reported.
        if (rawLatency.isNotEmpty()) {
            append("; latency ${Stats.latency(rawLatency)} (receive time here minus send time there: ")
            append("includes the clock difference")
            // The corrected series appears only when both the list and the offset exist, with half
            // the round trip as the stated uncertainty, e.g. rttMs 40 shows +/- 20 ms.
            if (correctedLatency != null && offset != null) {
                append("; corrected by the measured offset ${offset.offsetMs} ms +/- ${offset.rttMs / 2} ms: ")
                append(Stats.latency(correctedLatency))
            } else {
                append("; no clock offset measured")
            }
            append("; the API was polled every $pollMs ms)")
        }
        append("; order: ")
        append(
            if (outOfOrder == 0) {
                "in order"
            } else {
                "$outOfOrder arrived out of order (arrival order ${arrivalOrder.joinToString(",")})"
            },
        )
        // Omitted entirely when there were no duplicates.
        if (duplicates > 0) append("; $duplicates duplicate(s)")
    }
}

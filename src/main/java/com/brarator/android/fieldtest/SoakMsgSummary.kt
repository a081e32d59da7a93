/*
 * Holds the delivery counts, and inWindowPct gives in-window deliveries as a share of all distinct
 * windows.
 */
package com.brarator.android.fieldtest

class SoakMsgSummary(
    val windows: Int,
    val inWindow: Int,
    val caughtUpLater: Int,
    val never: Int,
    val latency: List<Double>,
    val postedOk: Int,
    val postTried: Int,
) {
    val inWindowPct: String get() = Stats.percent(inWindow, windows)
}

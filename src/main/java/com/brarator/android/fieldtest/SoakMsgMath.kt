/*
 * Sorts each message window into delivered in its own window, delivered in a later one, or never,
 * and counts post attempts.
 */
package com.brarator.android.fieldtest

/** Pure delivered-in-window math and counters. */
internal object SoakMsgMath {
    fun summarize(windows: List<WindowMsgs>): SoakMsgSummary {
        val ws = windows.distinctBy { it.windowSeq }.sortedBy { it.windowSeq }
        var inWindow = 0
        var later = 0
        var never = 0
        ws.forEachIndexed { i, w ->
            when {
                // Example: window 2 with peerSeqs {1, 2} counts as in-window, and window 1 counts
                // as later because window 2 lists it; only later windows are checked.
                w.peerSeqs.contains(w.windowSeq) -> inWindow++
                ws.drop(i + 1).any { w.windowSeq in it.peerSeqs } -> later++
                else -> never++
            }
        }
        return SoakMsgSummary(
            windows = ws.size,
            inWindow = inWindow,
            caughtUpLater = later,
            never = never,
            latency = ws.mapNotNull { it.latencyMs?.toDouble() },
            postedOk = ws.count { it.posted == true },
            postTried = ws.count { it.posted != null },
        )
    }
}

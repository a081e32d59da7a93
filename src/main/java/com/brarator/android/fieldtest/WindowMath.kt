/*
 * Works out which 5-minute window a wake belongs to, how late the wake was, and how many windows a
 * span holds; skew is subtracted from wall times before rounding.
 */
package com.brarator.android.fieldtest

/** Window timing in wall-clock ms; windows start on 5-minute boundaries. */
internal object WindowMath {
    /**
     * 300_000 ms is five minutes.
     */
    const val PERIOD_MS = 300_000L
    /** Scheduler lead: wake this long before the window starts. */
    const val LEAD_MS = 5_000L
    /** A wake up to this much early still belongs to the coming boundary. */
    const val EARLY_TOLERANCE_MS = 30_000L

    /**
     * The window boundary this wake belongs to. With a scheduled time, that time (less skew, plus
     * lead) rounded to the nearest boundary; otherwise the last boundary at or before the wake less
     * skew, plus lead and tolerance.
     */
    fun boundaryFor(wakeWallMs: Long, skewMs: Long, scheduledWallMs: Long = 0L): Long {
        // A scheduled time of zero or less means none was given, so the rounding falls back to the
        // wake time.
        if (scheduledWallMs > 0L) {
            val target = scheduledWallMs - skewMs + LEAD_MS
            // Adding half a period before floorDiv rounds to the nearest boundary: target 290_000
            // gives 440_000 / 300_000 = 1, so 300_000; target 140_000 gives 0.
            return Math.floorDiv(PERIOD_MS / 2 + target, PERIOD_MS) * PERIOD_MS
        }
        // Lead plus tolerance lets a wake up to 35 s early claim the coming boundary: skew 0, wake
        // 270_000 gives 305_000, so 300_000, while wake 260_000 gives 295_000, so 0.
        return Math.floorDiv(wakeWallMs - skewMs + LEAD_MS + EARLY_TOLERANCE_MS, PERIOD_MS) * PERIOD_MS
    }

    /** How long after the planned wake (boundary minus lead) this phone woke. */
    fun latenessMs(wakeWallMs: Long, skewMs: Long, scheduledWallMs: Long = 0L) =
        wakeWallMs - skewMs - (boundaryFor(wakeWallMs, skewMs, scheduledWallMs) - LEAD_MS)

    /** How many window boundaries fall after start and at or before end, in wall ms. */
    fun expectedWindows(startMs: Long, endMs: Long): Int =
        if (endMs <= startMs) 0 else
            (Math.floorDiv(endMs, PERIOD_MS) - Math.floorDiv(startMs, PERIOD_MS)).toInt()
}

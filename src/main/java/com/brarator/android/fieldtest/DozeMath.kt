/*
 * Turns logged power events into on-intervals for one state kind and classifies wake windows by
 * the device state logged before them. episodes feeds totals and overlapMs. stateBefore feeds
 * before, whose results, wrapped in WindowCheck, are counted by survival. missedBoundaries lists
 * 5-minute boundaries that have no record, and minutes formats durations. Every function works
 * only on its arguments and keeps no state.
 */
package com.brarator.android.fieldtest

import kotlin.math.max
import kotlin.math.min

/** Pure math over logged power events and window checks. */
object DozeMath {

    /** True intervals during which one kind of device state was on. */
    class Episode(val startMs: Long, val endMs: Long, val openEnded: Boolean) {
        /**
         * Length in ms. For an open-ended episode this runs only to the range end.
         */
        val ms: Long get() = endMs - startMs
    }

    /**
     * Summed duration, count and longest duration of a list of episodes. longestMs is 0 for an
     * empty list.
     */
    class Totals(val totalMs: Long, val episodes: Int, val longestMs: Long)

    /**
     * Counts of window checks grouped by the state before them. NOT_DEEP windows are counted as
     * awake.
     */
    class Survival(
        val deep: Int,
        val deepExchanged: Int,
        val deepUnknown: Int,
        val light: Int,
        val lightExchanged: Int,
        val awake: Int,
        val unknown: Int,
    )

    /**
     * The intervals during which [kind] was on, clipped to [fromMs, toMs].
     * An interval still on at [toMs] is marked open-ended.
     */
    fun episodes(events: List<PowerEvent>, kind: PowerKind, fromMs: Long, toMs: Long): List<Episode> {
        /**
         * An empty or reversed range yields no episodes.
         */
        if (toMs <= fromMs) return emptyList()
        val sorted = events.filter { it.kind == kind }.sortedBy { it.wallMs }

        /**
         * Replays events at or before fromMs, so state holds the known state at the range start,
         * or null when none was logged. Example: on@100, off@200, on@300 with range [250,1000]
         * gives false at the start, then an open-ended episode [300,1000].
         */
        var state: Boolean? = null
        for (e in sorted) {
            if (e.wallMs <= fromMs) state = e.on
        }
        // "on" before the range means "on" since the range started.
        var openedAt: Long = if (state == true) fromMs else 0

        val out = ArrayList<Episode>()
        for (e in sorted) {
            if (e.wallMs <= fromMs) continue
            if (e.wallMs > toMs) break
            when (e.on) {
                // A repeated "on" while already on keeps the earlier start time.
                true -> if (state != true) {
                    openedAt = e.wallMs
                    state = true
                }
                false -> {
                    if (state == true) out.add(Episode(openedAt, e.wallMs, false))
                    state = false
                }
                null -> {
                    // An unknown state ends any open episode.
                    if (state == true) out.add(Episode(openedAt, e.wallMs, false))
                    state = null
                }
            }
        }
        /**
         * Anything still on after the last event is closed at toMs and flagged open-ended.
         */
        if (state == true) out.add(Episode(openedAt, toMs, true))
        return out
    }

    fun totals(episodes: List<Episode>): Totals = Totals(
        totalMs = episodes.sumOf { it.ms },
        episodes = episodes.size,
        longestMs = episodes.maxOfOrNull { it.ms } ?: 0L,
    )

    /** How much of [episodes] falls inside [fromMs, toMs]. */
    fun overlapMs(episodes: List<Episode>, fromMs: Long, toMs: Long): Long =
        episodes.sumOf { max(0L, min(it.endMs, toMs) - max(it.startMs, fromMs)) }

    /** The last logged state of [kind] before [atMs], or null when nothing was logged before it. */
    fun stateBefore(events: List<PowerEvent>, kind: PowerKind, atMs: Long): Boolean? =
        events.filter { it.kind == kind && it.wallMs < atMs }.maxByOrNull { it.wallMs }?.on

    enum class Before(val label: String) {
        DEEP("deep"), LIGHT("light"), NOT_DEEP("no deep"), AWAKE("awake"), UNKNOWN("?"),
    }

    /**
     * The deep state is checked first. No deep record before the wake gives UNKNOWN, and deep on
     * gives DEEP. Otherwise light on gives LIGHT, light off gives AWAKE, and no light record gives
     * NOT_DEEP.
     */
    fun before(events: List<PowerEvent>, wakeMs: Long): Before {
        val deep = stateBefore(events, PowerKind.DEEP, wakeMs) ?: return Before.UNKNOWN
        if (deep) return Before.DEEP
        return when (stateBefore(events, PowerKind.LIGHT, wakeMs)) {
            true -> Before.LIGHT
            false -> Before.AWAKE
            null -> Before.NOT_DEEP
        }
    }

    /**
     * An exchanged value of null means the outcome is not known.
     */
    class WindowCheck(val before: Before, val exchanged: Boolean?)

    fun survival(windows: List<WindowCheck>): Survival {
        /**
         * Only DEEP and LIGHT windows get an exchanged breakdown; every other window is only
         * counted.
         */
        val deep = windows.filter { it.before == Before.DEEP }
        val light = windows.filter { it.before == Before.LIGHT }
        return Survival(
            deep = deep.size,
            deepExchanged = deep.count { it.exchanged == true },
            deepUnknown = deep.count { it.exchanged == null },
            light = light.size,
            lightExchanged = light.count { it.exchanged == true },
            awake = windows.count { it.before == Before.AWAKE || it.before == Before.NOT_DEEP },
            unknown = windows.count { it.before == Before.UNKNOWN },
        )
    }

    /**
     * The 5-minute window boundaries inside (startMs, endMs] that have no window record,
     * at most 1000 of them.
     */
    fun missedBoundaries(startMs: Long, endMs: Long, observed: Set<Long>): List<Long> {
        if (endMs <= startMs) return emptyList()
        val scanMs = 300_000L
        val out = ArrayList<Long>()
        // The first boundary strictly after startMs. startMs 600000 gives 900000, and 650000 gives
        // 900000. floorDiv also rounds down for negative values.
        var b = (Math.floorDiv(startMs, scanMs) + 1) * scanMs
        // Stops after 1000 missed boundaries even if endMs is further away.
        while (b <= endMs && out.size < 1000) {
            if (b !in observed) out.add(b)
            b += scanMs
        }
        return out
    }

    /** Milliseconds as minutes, e.g. "5 min". */
    fun minutes(ms: Long): String = Stats.num(ms / 60_000.0) + " min"
}

/*
 * Turns a soak run's per-window records into one SoakSummary of strings and counts. It first
 * removes duplicate windows by boundaryMs. Each rate is then taken only over the windows that
 * reported that value, and each percentage carries its own denominator. The battery estimate comes
 * from batteryPerHour, which is given the same deduplicated list.
 */
package com.brarator.android.fieldtest

/** Pure soak-test verdict math. */
object SoakMath {

    fun summarize(startMs: Long, endMs: Long, windows: List<SoakWindow>, nodeStartsInSoak: Int): SoakSummary {
        // Keeps the first window for each boundary, so a repeated record counts once in every
        // tally below.
        val ws = windows.distinctBy { it.boundaryMs }
        val waits = ws.map { it.latenessMs.toDouble() }
        val known = ws.filter { it.peerUsable != null }
        val withApi = ws.filter { it.nodeData != null }
        // Windows whose ping starts with "skipped" are left out of the pong rate's denominator,
        // and "got-ping" counts as a success just like "pong".
        val pinged = ws.filter { !it.ping.startsWith("skipped") }
        val pongs = pinged.count { it.ping == "pong" || it.ping == "got-ping" }

        // Delivery = soak-ping boundary exchanges (RTT) + one-way latency (includes clock difference).
        val rtts = ws.mapNotNull { it.rttMs?.toDouble() }
        val ows = ws.mapNotNull { it.onewayMs?.toDouble() }
        val delivery = buildList {
            if (rtts.isNotEmpty()) add("soak-ping RTT ${Stats.latency(rtts)}")
            if (ows.isNotEmpty()) add("one-way (includes clock difference) ${Stats.latency(ows)}")
        }.joinToString("; ").ifEmpty { "no soak-ping exchanges" }

        return SoakSummary(
            expected = WindowMath.expectedWindows(startMs, endMs),
            observed = ws.size,
            latenessP50 = Stats.percentile(waits, 50.0), latenessP95 = Stats.percentile(waits, 95.0),
            peerReachedPct = Stats.percent(known.count { it.peerUsable == true }.toLong(), known.size) + " of ${known.size}",
            // Share of windows where node data was available.
            nodeDataPct = Stats.percent(withApi.count { it.nodeData == true }, withApi.size) + " of ${withApi.size}",
            pingOkPct = Stats.percent(pongs.toLong(), pinged.size) + " of ${pinged.size}",
            delivery = delivery,
            batteryPerHour = batteryPerHour(ws),
            dozeWindows = ws.count { it.idle },
            wifiDownWindows = ws.count { !it.wifi },
            nodeStarts = nodeStartsInSoak,
        )
    }

    /** Battery drain estimate from the on-battery windows; "n/a (<reason>)" when it can't be computed. */
    fun batteryPerHour(windows: List<SoakWindow>): String {
        // Drops charging windows and any battery reading outside 0..100, then sorts by wall time
        // so first and last span the whole on-battery stretch.
        val onBattery = windows
            .filter { !it.charging && it.batteryPct in 0..100 }
            .sortedBy { it.wallMs }
        if (onBattery.size < 2) return "n/a (fewer than 2 windows on battery)"
        val first = onBattery.first()
        val last = onBattery.last()
        val hours = (last.wallMs - first.wallMs) / 3_600_000.0
        if (hours < 10.0 / 60.0) return "n/a (less than 10 minutes on battery)"
        // Example: 80% then 74% over 90 minutes gives hours 1.5 and 6 / 1.5 = 4 %/h, while a
        // rising level gives a negative rate.
        val ratePerHour = (first.batteryPct - last.batteryPct) / hours
        return "${Stats.num(ratePerHour)} %/h (${first.batteryPct}% -> ${last.batteryPct}% " +
            "over ${Stats.num(hours * 60)} min${if (windows.any { it.charging }) "; some windows were charging and are left out" else ""})"
    }
}

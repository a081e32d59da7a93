/*
 * Aggregated soak-run results: window counts, lateness percentiles, event counts and preformatted
 * percentage and rate strings.
 */
package com.brarator.android.fieldtest

class SoakSummary(
    val expected: Int, val observed: Int,
    val latenessP50: Double?, val latenessP95: Double?,
    val peerReachedPct: String, val nodeDataPct: String, val pingOkPct: String,
    val delivery: String,
    val batteryPerHour: String, val dozeWindows: Int, val wifiDownWindows: Int,
    val nodeStarts: Int,
)

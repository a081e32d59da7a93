/*
 * Measurement helpers: nearest-rank percentiles, latency summaries, adaptive-precision number
 * text, unit conversions and percentages. All of them format with Locale.ROOT, so decimal
 * separators do not follow the device locale.
 */
package com.brarator.android.fieldtest

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/** Nearest-rank percentiles — valid at very small n, always returns an observed value. */
object Stats {
    fun percentile(values: Collection<Double>, p: Double): Double? {
        if (values.isEmpty()) return null
        require(p in 0.0..100.0) { "percentile out of range" }
        val sorted = values.sorted()
        // The rank is ceil(p% of n), clamped to 1..n. With p=95 and n=10 it gives 10, the maximum,
        // and p=0 clamps to 1, the minimum.
        val rank = ceil((p / 100.0) * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }

    fun median(values: Collection<Double>): Double? = percentile(values, 50.0)

    fun latency(values: Collection<Double>, unit: String = "ms"): String {
        // The early return for empty input keeps the non-null assertions below from failing.
        if (values.isEmpty()) return "n=0"
        return "n=${values.size} p50 ${num(percentile(values, 50.0)!!)} $unit " +
            "p95 ${num(percentile(values, 95.0)!!)} $unit " +
            "max ${num(values.maxOrNull()!!)} $unit"
    }

    /** Adaptive precision: fewer decimals for larger magnitudes. */
    fun num(v: Double): String = when {
        v.isNaN() -> "?"
        // For example, 123.4 prints as "123", 12.34 as "12.3" and 1.234 as "1.23".
        abs(v) >= 100 -> String.format(Locale.ROOT, "%.0f", v)
        abs(v) >= 10 -> String.format(Locale.ROOT, "%.1f", v)
        else -> String.format(Locale.ROOT, "%.2f", v)
    }

    fun ms(nanos: Long): Double = nanos / 1_000_000.0

    /**
     * A zero or negative duration yields 0.0 rather than dividing by zero.
     */
    fun mbPerSecond(bytes: Long, nanos: Long): Double =
        if (nanos <= 0) 0.0 else (bytes / 1e6) / (nanos / 1e9)

    fun percent(part: Long, whole: Long): String =
        if (whole <= 0) "n/a" else String.format(Locale.ROOT, "%.1f%%", 100.0 * part / whole)

    fun percent(part: Int, whole: Int): String = percent(part.toLong(), whole.toLong())

    fun percent(part: Long, whole: Int): String = percent(part, whole.toLong())
}

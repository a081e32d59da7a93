/*
 * Holds a port sweep's rate, sweep count and duration, and derives the packet budget from them.
 * The constructor is private, so every instance comes from of and has each value between 1 and its
 * hard cap.
 */
package com.brarator.android.fieldtest

/**
 * Caps for the port sweep: send rate, number of sweeps and duration, each clamped to a
 * hard limit.
 */
internal class SweepLimits private constructor(
    val ratePps: Int,
    val sweeps: Int,
    val durationMs: Long,
) {
    /** The most packets the sweep may send: 64512 per sweep, at most what rate and duration allow, at most [HARD_PACKETS]. */
    val maxPackets: Long
        get() = minOf(
            sweeps.toLong() * 64_512,
            (ratePps.toLong() * durationMs) / 1_000L,
            HARD_PACKETS,
        )

    /**
     * For maxPackets, rate 1000 with 2 sweeps over 240_000 ms gives min(129_024, 240_000, 129_024)
     * = 129_024. Rate 100 with 1 sweep over 60_000 ms gives min(64_512, 6_000, 129_024) = 6_000.
     * For onWire, 1_000 packets of 100 bytes give 128_000 bytes.
     */
    companion object {
        /** IPv4 and UDP header bytes per packet. */
        const val HEADERS = 28

        /** Global rate cap. */
        const val HARD_RATE = 1_000
        /** Global cap for `sweeps`. */
        const val HARD_SWEEPS = 2
        /** Global cap for the duration. */
        const val HARD_DURATION_MS = 240_000L
        /** Global cap for the packets of one sweep run. */
        const val HARD_PACKETS = 129_024L

        /** Every knob at its hard limit. */
        val DEFAULT = of(ratePps = HARD_RATE, sweeps = HARD_SWEEPS, durationMs = HARD_DURATION_MS)

        /** Clamps the knobs to their valid ranges. */
        fun of(ratePps: Int, sweeps: Int, durationMs: Long) = SweepLimits(
            ratePps = ratePps.coerceIn(1, HARD_RATE),
            sweeps = sweeps.coerceIn(1, HARD_SWEEPS),
            durationMs = durationMs.coerceIn(1, HARD_DURATION_MS),
        )

        /** Bytes on the wire for [packets] packets of [payload] bytes, headers included. */
        fun onWire(packets: Long, payload: Int): Long = (payload + HEADERS).toLong() * packets
    }
}

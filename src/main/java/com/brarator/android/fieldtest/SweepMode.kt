/*
 * Chooses how this phone probes the other's router. decide compares the two mapping strings and
 * the other side's known ports, then returns SWEEP or KNOCK with a reason code. describe turns
 * that code into text, and knockDue and knockCap pace and bound the knock traffic. KNOCK arises in
 * only one case, and every unknown or unmatched input falls back to SWEEP.
 */
package com.brarator.android.fieldtest

import java.util.Locale

/**
 * Decides between sweeping every port of the other phone and only knocking on the
 * ports around its known port, from how each side's router maps ports.
 */
object SweepMode {

    /**
     * Mappings are compared exactly with these lowercase strings, so "INDEPENDENT" in capitals or
     * any other spelling counts as unknown.
     */
    private val KEEPS: String = "INDEPENDENT".lowercase(Locale.ROOT)
    private val CHANGES: String = "DEPENDENT".lowercase(Locale.ROOT)

    /** How often a knock round is sent. */
    const val KNOCK_REPEAT_MS = 2_000L

    class Decision(
        val mode: Mode,
        /** Short reason code, turned into text by [describe]. */
        val reason: String,
    )

    enum class Mode { SWEEP, KNOCK }

    /**
     * Knocks only when this router changes the port, the other's does not, and ports
     * near the other's port are known; sweeps otherwise.
     *
     * @param ownMapping this side's mapping behaviour.
     * @param theirPorts the other side's observed ports.
     * @param theirMapping the other side's mapping behaviour.
     */
    fun decide(
        ownMapping: String,
        theirPorts: List<Int>,
        theirMapping: String,
    ): Decision = when {
        // The branches are tried in order. Own "dependent" with theirs "independent" or
        // unrecognised, and at least one neighbour port, gives KNOCK.
        ownMapping == KEEPS -> Decision(Mode.SWEEP, "port-kept")
        ownMapping != CHANGES -> Decision(Mode.SWEEP, "own-unknown")

        theirMapping == CHANGES -> Decision(Mode.SWEEP, "both-change")

        // No known port of the other side to knock around.
        SweepOrder.neighbours(theirPorts).isEmpty() -> Decision(Mode.SWEEP, "their-port-unknown")

        else -> Decision(Mode.KNOCK, "knock")
    }

    /** The plain text for a decision. */
    fun describe(d: Decision): String = when (d.reason) {
        "own-unknown" -> "sweep: it is not known whether its router keeps the port"
        "port-kept" -> "sweep: its router keeps the port, so it tries every port of the other"
        "their-port-unknown" -> "sweep: its router changes the port and the other's port is not known, so both sweep (costlier)"
        "both-change" -> "sweep: both routers change the port, so this may well not get through"
        else -> "knock: its router changes the port, so it only knocks on the other's port (+/-32) every 2 s and leaves the sweep to the other"
    }

    /**
     * How many knocks are due after [elapsedMs]: one round of [ports] per
     * [KNOCK_REPEAT_MS], capped at [maxPackets], minus the [sent] ones.
     */
    fun knockDue(elapsedMs: Long, ports: Int, sent: Long, maxPackets: Long): Long {
        // A round is due at time 0. With 10 ports, after 5_000 ms there are 3 rounds (5_000 /
        // 2_000 + 1), so 30 knocks minus those already sent.
        if (elapsedMs < 0 || ports <= 0) return 0
        // Applying the cap before subtracting sent keeps the running total at or below maxPackets.
        // coerceAtLeast(0) turns the result into 0 when more were sent than are due.
        return minOf(maxPackets, (elapsedMs / KNOCK_REPEAT_MS + 1) * ports)
            .minus(sent).coerceAtLeast(0)
    }

    /** The most knocks a run of [durationMs] can send, capped at [SweepLimits.HARD_PACKETS]. */
    fun knockCap(durationMs: Long, ports: Int): Long = minOf(
        (durationMs.coerceAtLeast(0) / KNOCK_REPEAT_MS + 1) * ports.coerceAtLeast(0),
        SweepLimits.HARD_PACKETS,
    )
}

/*
 * Turns our mapping, the peer's mapping and the peer's port into a SweepPlan, pairing each mode
 * with one of the reason strings below.
 */
package com.brarator.net

/**
 * Selects the sweep mode and records why it was chosen. Pure and deterministic.
 */
object SweepModePolicy {
    /** Spacing between repeated knocks. */
    const val KnockRepeatMs = 2_000L

    const val ReasonPortKept: String = "port-kept"
    const val ReasonBothChange: String = "both-change"
    const val ReasonKnock: String = "knock"
    const val ReasonConfirmSweep: String = "confirm-sweep"
    const val ReasonOwnUnknown: String = "own-unknown"
    const val ReasonTheirPortUnknown: String = "their-port-unknown"

    /**
     * An unknown own mapping keeps the full sweep, as does an independent one.
     * Only a dependent own mapping facing a non-dependent peer with a valid port switches to a knock.
     */
    fun decide(ours: StunMapping, theirPort: Int?, theirs: StunMapping): SweepPlan = when (ours) {
        StunMapping.Independent -> SweepPlan(SweepMode.Sweep, ReasonPortKept)
        StunMapping.Dependent -> when {
            // Checked before the port, so two dependent mappings sweep even when theirPort is
            // valid.
            theirs == StunMapping.Dependent -> SweepPlan(SweepMode.Sweep, ReasonBothChange)
            // A port of 0, negative or above 65535 counts as unknown: theirPort=0 gives Sweep with
            // "their-port-unknown".
            theirPort != null && theirPort in 1..65535 ->
                SweepPlan(SweepMode.Knock, ReasonKnock)

            else -> SweepPlan(SweepMode.Sweep, ReasonTheirPortUnknown)
        }

        else -> SweepPlan(SweepMode.Sweep, ReasonOwnUnknown)
    }
}

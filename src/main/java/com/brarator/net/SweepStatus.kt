/*
 * A plain data record of one sweep's state, counters, timing and outcome, with mode defaulting to
 * "sweep".
 */
package com.brarator.net

data class SweepStatus(
    val state: String,
    val kind: String?,
    val target: String?,
    val sent: Long,
    val sweeps: Int,
    val sweepProgress: Int,
    val elapsedMs: Long,
    val rate: Int,
    val connectedTo: String?,
    val maxMs: Long,
    val mode: String = "sweep",
    val reason: String? = null,
)

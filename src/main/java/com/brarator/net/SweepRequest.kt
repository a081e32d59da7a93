package com.brarator.net

import java.net.InetAddress

/**
 * One sweep towards a target address.
 *
 * @param kind        label of the sweep.
 * @param knownPorts  ports that drive the priority order of the candidates.
 * @param rate        send rate of the sweep.
 * @param maxMs       how long the sweep may run.
 * @param mode        full sweep or knock.
 * @param reason      why [mode] was chosen.
 * @param owner       optional owner of the sweep.
 */
data class SweepRequest(
    val kind: String,
    val target: InetAddress,
    val knownPorts: List<Int>,
    /** Token to send, keyed by the given value. */
    val sendToken: (Long) -> ByteArray,
    /** Tokens accepted in reply, keyed by the given value. */
    val acceptTokens: (Long) -> List<ByteArray>,
    val rate: Int,
    val maxMs: Long,
    val mode: SweepMode = SweepMode.Sweep,
    val reason: String = SweepModePolicy.ReasonPortKept,
    val owner: String? = null,
)

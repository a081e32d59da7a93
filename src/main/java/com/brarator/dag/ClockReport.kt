/*
 * Immutable holder for local skew, per-peer values, messages and hold state.
 */
package com.brarator.dag

class ClockReport(
    val mySkewMs: Long?,
    val peers: List<Pair<ByteArray, Long>>,
    val warning: String?,
    val notice: String?,
    val heldUntil: Long,
    val waiting: Int
)

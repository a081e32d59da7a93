package com.brarator.android.fieldtest

/** The messages of one window: whether this phone posted, which peer sequences arrived, and the latency. */
internal class WindowMsgs(
    val windowSeq: Long,
    val posted: Boolean?,
    val peerSeqs: Set<Long>,
    val latencyMs: Long?,
)

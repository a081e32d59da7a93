package com.brarator.dag

/** The outcome of judging a suspected offence. */
class Judgement(
    val verdict: Verdict,
    val offender: ByteArray?,
    val offenceTs: Long,
    val reason: String,
)

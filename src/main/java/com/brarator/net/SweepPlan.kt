package com.brarator.net

/** A sweep mode plus the reason it was chosen. */
data class SweepPlan(val mode: SweepMode, val reason: String)

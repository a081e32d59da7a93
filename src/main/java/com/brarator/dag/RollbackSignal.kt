package com.brarator.dag

// Thrown inside the apply transaction to roll back the node-store writes, carrying the outcome.
class RollbackSignal(val outcome: ApplyOutcome) : Exception()

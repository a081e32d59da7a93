package com.brarator.dag

// Monotonic millisecond tick source, offset by Base.
object Ticks {
    private const val Base = 1_000_000_000L
    private val origin = System.nanoTime()

    fun now(): Long = Base + (System.nanoTime() - origin) / 1_000_000
}

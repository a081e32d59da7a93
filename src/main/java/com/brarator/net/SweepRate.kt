/*
 * Holds rate bounds, lets tests raise the default and ceiling, and computes how many sends the
 * rate permits so far.
 */
package com.brarator.net

/**
 * Clamps whatever rate a peer demanded into the allowed range.
 */
object SweepRate {
    const val Default = 500
    const val Min = 50
    const val Max = 1000

    /** Hard cap for rates set through [overrideForTests]. */
    const val TestMax = 5000

    @Volatile
    private var ceilingValue = Max
    /** Current upper bound for sweep rates. */
    val ceiling: Int get() = ceilingValue
    /** Test override of the default rate; null when not overridden. */
    @Volatile
    private var testDefault: Int? = null
    /** The rate used when the request does not state one; tests may override it. */
    val defaultRate: Int get() = testDefault ?: Default

    fun overrideForTests(rate: Int) {
        val clamped = rate.coerceIn(Min, TestMax)
        // The ceiling never drops below Max: override 200 gives default 200, ceiling 1000;
        // override 9000 gives 5000 for both.
        ceilingValue = maxOf(Max, clamped)
        testDefault = clamped
    }

    fun clamp(requested: Int?): Int = (requested ?: defaultRate).coerceIn(Min, ceiling)

    /**
     * Rate 500 over 300 ms permits 150; with 160 already sent it returns 0 rather than a negative.
     */
    fun allowed(elapsedMs: Long, rate: Int, sent: Long): Long =
        maxOf(0L, (rate.toLong() * elapsedMs) / 1000 - sent)
}

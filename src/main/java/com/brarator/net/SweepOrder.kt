/*
 * Builds port orders: priority lists ports around up to four known ports plus 54345, and
 * permutation returns every port from 1024 to 65535 shuffled.
 */
package com.brarator.net

import com.brarator.protocol.SecureRng

/**
 * The sweep order: priority ports first, then a generated permutation of the sweep range.
 */
object SweepOrder {
    const val FirstPort = 1024
    const val LastPort = 65535
    /**
     * Equals 64512 ports.
     */
    const val SweepSize = LastPort - FirstPort + 1
    const val Spread = 32
    const val MaxKnownPorts = 4

    /**
     * Known ports get a small symmetric neighborhood, then the default 54345.
     * Repeated values collapse.
     */
    fun priority(knownPorts: Iterable<Int>): List<Int> {
        val result = ArrayList<Int>()
        val seen = HashSet<Int>()
        // seen drops repeats across overlapping neighborhoods; out-of-range neighbors are skipped,
        // so known port 10 stops at 1 below.
        fun add(port: Int) { if (port in 1..65535 && seen.add(port)) result.add(port) }
        knownPorts
            .filter { it in 1..65535 }
            .distinct()
            .take(MaxKnownPorts)
            .forEach { known ->
                for (delta in 0..Spread) {
                    if (delta == 0) add(known) else {
                        add(known + delta)
                        add(known - delta)
                    }
                }
            }
        add(Stun.Port4)
        return result
    }

    /** Fisher-Yates shuffle of the sweep ports using SecureRng.
     * Tests may pass a deterministic stand-in through [randomBelow]. */
    fun permutation(randomBelow: ((Int) -> Int)? = null): IntArray {
        val next = randomBelow ?: { bound -> SecureRng.random.nextInt(bound) }
        val ports = IntArray(SweepSize) { FirstPort + it }
        for (i in ports.lastIndex downTo 1) {
            // j ranges over 0..i inclusive, as the shuffle requires; randomBelow must return a
            // value in [0, bound).
            val j = next(i + 1)
            val held = ports[i]
            ports[i] = ports[j]
            ports[j] = held
        }
        return ports
    }
}

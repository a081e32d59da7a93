/*
 * Builds orders for sweeping ports FIRST through LAST: either the whole range shuffled, or a short
 * list fanning out from up to eight seed ports.
 */
package com.brarator.android.fieldtest

import java.util.Random

/** Port sweep ordering. */
object SweepOrder {
    const val FIRST = 1 shl 10
    const val LAST = 65535
    const val COUNT = LAST - FIRST + 1

    /** Every port from [FIRST] to [LAST] exactly once, in a uniformly random order. */
    fun permutation(random: Random): IntArray {
        val ports = IntArray(COUNT) { FIRST + it }
        // This is a Fisher–Yates shuffle. Because j is drawn from 0..i inclusive, every order is
        // equally likely when nextInt is uniform.
        for (i in ports.size - 1 downTo 1) {
            val j = random.nextInt(i + 1)
            ports[i] = ports[j].also { ports[j] = ports[i] }
        }
        return ports
    }

    /**
     * Ports within [spread] of each of the first eight given ports, kept to
     * the [FIRST]..[LAST] range, deduplicated, in first-seen order.
     */
    fun neighbours(ports: List<Int>, spread: Int = 32): List<Int> {
        val out = LinkedHashSet<Int>()
        for (p in ports.take(8)) {
            for (d in 0..spread) {
                // At distance zero p is added once. For example, seed 1030 gives 1030, 1029, 1031
                // and so on outward, and candidates below 1024 are dropped.
                for (c in if (d == 0) listOf(p) else listOf(p - d, p + d)) {
                    if (c in FIRST until 65536) out += c
                }
            }
        }
        return out.toList()
    }
}

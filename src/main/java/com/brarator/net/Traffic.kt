/*
 * Tallies bytes and event counts per string tag for the life of the process. typeName builds those
 * tags from frame type bytes and, for sync have, want and data frames, adds a suffix from the
 * payload's class byte.
 */
package com.brarator.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLongArray

/**
 * Process-wide byte counters keyed by a short tag (see [typeName]),
 * counting cumulative bytes and events since the process started.
 *
 * Updates are lock-free atomic adds; the map itself is a [ConcurrentHashMap],
 * touched structurally only the first time a tag is seen.
 */
object Traffic {
    // tag -> [bytes, events].
    private val counters = ConcurrentHashMap<String, AtomicLongArray>()

    /** Add [bytes] bytes (one event) to [what]'s cumulative totals. */
    fun count(what: String, bytes: Int) {
        // computeIfAbsent makes concurrent first callers share one array; slot 0 accumulates bytes
        // and slot 1 counts calls.
        val a = counters.computeIfAbsent(what) { AtomicLongArray(2) }
        a.addAndGet(0, bytes.toLong())
        a.incrementAndGet(1)
    }

    /** tag -> (bytes, events) pair, a point-in-time copy. */
    fun snapshot(): Map<String, Pair<Long, Long>> = buildMap {
        // A tag's two slots are read one after the other, so under concurrent counting the bytes
        // and events may come from different moments.
        for ((tag, a) in counters) put(tag, a.get(0) to a.get(1))
    }

    /** Tag for a frame [type]; sync-have/want/data frames also get their payload's class byte as a suffix. */
    fun typeName(type: Byte, payload: ByteArray): String {
        var name = typeName(type)
        // Example: type 22 with a payload whose first byte is 3 yields "sync-want/blob", while an
        // empty payload leaves "sync-want".
        if ((type.toInt() == 21 || type.toInt() == 22 || type.toInt() == 23) && payload.isNotEmpty()) {
            val cls = payload[0].toInt() and 0xFF
            val suffix = when (cls) {
                0 -> "/dag"
                1 -> "/dict"
                3 -> "/blob"
                else -> "/$cls"
            }
            name += suffix
        }
        return name
    }

    /** Human tag for a frame [type]. */
    fun typeName(type: Byte): String = when (type.toInt() and 0xFF) {
        8 -> "hello"
        0 -> "dag"
        21 -> "sync-have"
        22 -> "sync-want"
        23 -> "sync-data"
        24 -> "sync-receipt"
        25 -> "sync-receipts"
        28 -> "sync-tree"
        13 -> "rzv-req"
        14 -> "rzv-rep"
        15 -> "rzv-ack"
        32 -> "key-req"
        33 -> "key-blob"
        9 -> "pex"
        16 -> "transit-init"
        31 -> "transit-ack"
        else -> "type-${type.toInt() and 0xFF}"
    }
}

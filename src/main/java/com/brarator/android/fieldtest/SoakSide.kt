/*
 * Builds and reads the short hello line the two phones exchange, merges their P2P flags, and words
 * the run header from the planned span and the stop state.
 */
package com.brarator.android.fieldtest

/** Pure helpers for a soak run with the other phone: the tiny hello line,
 *  the P2P verdict across both phones, and the run header text. */
object SoakSide {
    const val ACK = "u=s"

    fun hello(p2p: Boolean, got: Boolean) = "p2p=${if (p2p) 1 else 0} got=${if (got) 1 else 0}"

    /** Parses a peer's hello line; null for anything malformed (wrong keys, bad values, too long). */
    fun parseHello(body: String?): Pair<Boolean, Boolean>? {
        // A valid hello such as "p2p=1 got=0" is 11 characters, so anything over 20 is rejected
        // before parsing.
        if (body == null || body.length > 20) return null
        val f = NatMsg.fields(body, setOf("p2p", "got")) ?: return null
        if (f.size != 2) return null
        fun flag(v: String?) = when (v) { "1" -> true; "0" -> false; else -> null }
        // Only "1" or "0" are accepted, and any other value for either key makes the whole result
        // null.
        return flag(f["p2p"])?.let { a -> flag(f["got"])?.let { b -> a to b } }
    }

    /** P2P when either phone reported it. */
    fun p2p(mine: Boolean, theirs: Boolean?): Boolean = mine || theirs == true

    /** The run header that tells the user whether the whole planned span ran (or why not). */
    fun headerLine(startMs: Long, endMs: Long, finished: Boolean, early: Boolean,
                   stoppedAtMs: Long?, now: Long, hhmm: (Long) -> String): String {
        val min = 60_000L
        val durMin = (endMs - startMs) / min
        // Branch order matters: an early stop wins over finished, and the running or over wording
        // applies only when neither flag is set.
        return when {
            early -> {
                val at = stoppedAtMs ?: now
                // A null stop time falls back to now, and elapsed time is clamped at zero and
                // floored, so 119 999 ms reads as 1 min.
                val partMin = ((at - startMs).coerceAtLeast(0L) / min)
                "stopped by you after $partMin min of the planned $durMin (Finish pressed at ${hhmm(at)}): partial results"
            }
            finished -> "ran the full $durMin min (${hhmm(startMs)} to ${hhmm(endMs)})"
            now < endMs -> {
                val soFar = ((now - startMs).coerceAtLeast(0L) / min)
                "running: $soFar of $durMin min so far (until ${hhmm(endMs)})"
            }
            else -> "the planned $durMin min are over (${hhmm(startMs)} to ${hhmm(endMs)})"
        }
    }
}

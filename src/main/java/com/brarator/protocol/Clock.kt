/*
 * Supplies the current time in milliseconds, shifted by a fixed offset taken from the environment.
 */
package com.brarator.protocol

/**
 * A wall-clock seam. When the BRARATOR_CLOCK_OFFSET_MS environment variable is
 * set (a signed integer number of milliseconds, optionally prefixed '+'), it is
 * added to the real clock without changing the system time. Unset or
 * unparsable means offset 0, i.e. real time.
 */
object Clock {
    /**
     * The variable is read once, when the object is first used, so later changes to it have no
     * effect. For example, "+500" gives 500 and "abc" gives 0.
     */
    private val Offset: Long = run {
        val s = System.getenv("BRARATOR_CLOCK_OFFSET_MS")
        if (s != null) {
            var t = s.trim()
            if (t.startsWith("+")) t = t.substring(1)
            t.toLongOrNull() ?: 0L
        } else {
            0L
        }
    }

    fun nowMs(): Long = System.currentTimeMillis() + Offset
}

/*
 * Counts advertisers by tag as callers report starts and stops, and logs each start failure with
 * how many were running at the time. A TOO_MANY_ADVERTISERS refusal sets limit to that running
 * count. describe folds the running tags, the limit and the logged failures into one line. Every
 * method locks the same instance, so callbacks on any thread can report.
 */
package com.brarator.android.fieldtest

/**
 * Tracks the advertisers started on this phone and the failures `onStartFailure`
 * reported for them, to find how many simultaneous advertisers the phone accepts.
 * The codes are those of Android's `AdvertiseCallback`.
 */
class AdvertSlots {

    /** Advertisers currently running, by tag. */
    private val active = LinkedHashSet<String>()

    /** The first 20 failures seen, as text. */
    private val failures = ArrayList<String>()

    /**
     * Counts every failure, including those past the 20 kept as text.
     */
    var failed = 0
        private set

    /** How many advertisers were running when the phone last refused one as too
     *  many. */
    var limit: Int? = null
        private set

    @Synchronized
    fun started(tag: String) {
        active.add(tag)
    }

    @Synchronized
    fun stopped(tag: String) {
        active.remove(tag)
    }

    @Synchronized
    fun count(): Int = active.size

    @Synchronized
    fun active(): List<String> = active.toList()

    /**
     * Records a failure for [tag]. True when the phone refused [tag] as one
     * advertiser too many while the lock-step slot was running.
     */
    @Synchronized
    fun failed(tag: String, code: Int): Boolean {
        failed++
        if (failures.size < 20) failures.add("$tag: ${name(code)} (with ${active.size} running)")
        if (code != TOO_MANY_ADVERTISERS) return false
        limit = active.size
        // Example: with lock-step, a and b active, a refusal of c sets limit to 3 and returns
        // true. A refusal of lock-step itself, or one while lock-step is not running, still sets
        // limit but returns false.
        return tag != LOCK_STEP && LOCK_STEP in active
    }

    /** The running advertisers, the limit met and the failures, as one line. */
    @Synchronized
    fun describe(): String {
        val running = active
        val held = if (running.isEmpty()) "" else " (${running.joinToString(", ")})"
        val wall = limit?.let { "; this phone refused a further one at $it" } ?: ""
        if (failures.isEmpty()) return "${active.size} running$held$wall; none refused"
        return "${active.size} running$held$wall; refused: ${failures.joinToString("; ")}"
    }

    companion object {
        const val SUCCESS = 0
        const val DATA_TOO_LARGE = 1
        const val TOO_MANY_ADVERTISERS = 2
        const val ALREADY_STARTED = 3
        const val INTERNAL_ERROR = 4
        const val FEATURE_UNSUPPORTED = 5

        const val LOCK_STEP = "lock-step"

        /**
         * -1 prints as "no callback", and any other unlisted code prints as "error" followed by
         * its number.
         */
        fun name(code: Int): String = when (code) {
            SUCCESS -> "ok"
            DATA_TOO_LARGE -> "DATA_TOO_LARGE"
            TOO_MANY_ADVERTISERS -> "TOO_MANY_ADVERTISERS"
            ALREADY_STARTED -> "ALREADY_STARTED"
            INTERNAL_ERROR -> "INTERNAL_ERROR"
            FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
            -1 -> "no callback"
            else -> "error $code"
        }
    }
}

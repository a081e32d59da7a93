/*
 * Decides, for each chosen section letter and run mode, whether a section runs, is skipped, or is
 * folded into section D, and supplies the report text for each non-run. SHARED mode runs
 * everything, and in any other mode only N, C and 6 change.
 */
package com.brarator.android.fieldtest

/**
 * Which sections still run when shared Wi-Fi is not allowed, and why the others are skipped.
 */
object RunPlan {

    enum class Action { RUN, SKIP, IN_D }

    /**
     * @param section the section letter.
     * @param mode who the device talks to.
     * @param ids  the letters chosen for the run, e.g "NCID".
     */
    fun action(section: Char, mode: RunMode, ids: String): Action = when {
        mode == RunMode.SHARED -> Action.RUN
        // Example: with ids "NCID", N runs inside D. With ids "NCI" there is no D, so N is
        // skipped.
        section == 'N' -> if (ids.any { it == 'D' }) Action.IN_D else Action.SKIP
        section == 'C' || section == '6' -> Action.SKIP
        else -> Action.RUN
    }

    /** The message the report explains each non-run with. */
    fun skipReason(section: Char): String = when (section) {
        '6' -> "offline mode (no shared Wi-Fi): the IPv6 link-local test needs both devices on " +
            "the same Wi-Fi"
        'N' -> "offline mode (no shared Wi-Fi): the test network is made over Wi-Fi Direct in " +
            "section D (or over the internet at the start of V), which were not run"
        else -> "offline mode (no shared Wi-Fi): the node-to-node tests run over Wi-Fi Direct in " +
            "section D (and N)"
    }

    const val MODE_SECTIONS = "NCID"
}

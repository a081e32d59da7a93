/*
 * Computes a soak-test summary from recorded windows, keeping only windows with a link verdict,
 * removing duplicates and putting them in time order. The counts come from that cleaned list.
 * Losses come from a single pass that tracks whether the link was last up.
 */
package com.brarator.android.fieldtest

/**
 * Pure summary math over soak windows. Takes observed `p2pUp`/`wallMs`, not WHY it's up.
 */
internal object P2pSoakMath {
    /**
     * Holds counts taken over the same deduplicated window list. A window that is reformed but
     * still down is not counted in up or screenOffUp.
     */
    class Summary(
        /** Deduped + sorted windows ANY link verdict was observed in (`p2pUp != null`). */
        val windows: Int,
        val up: Int,
        val screenOff: Int,
        val screenOffUp: Int,
        /** `wallMs` of each down window that follows an up one. */
        val lostAt: List<Long>,
        /** `wallMs` of windows marked as reformed. */
        val reformedAt: List<Long>,
        /** Windows with a recorded reform attempt. */
        val reformTried: Int,
    )

    /**
     * Windows whose p2pUp is null are dropped before anything else, so they never count as losses,
     * screen-off windows or reform attempts.
     */
    fun summarize(windows: List<SoakWindow>): Summary {
        // Dedupe by boundaryMs so a repeated window can't inflate the counts.
        val w = windows.filter { it.p2pUp != null }.distinctBy { it.boundaryMs }.sortedBy { it.wallMs }
        val lostAt = mutableListOf<Long>()
        // Start as up, so a first window that is down counts as a loss.
        var wasUp = true
        /**
         * Example trace: up, down, down-reformed, down gives losses at the second and fourth
         * windows, because the reform resets wasUp before the fourth window is seen.
         */
        for (x in w) {
            // Lost = was up and now down; a reformed window counts as up again.
            if (x.p2pUp == false && wasUp) lostAt.add(x.wallMs)
            wasUp = x.p2pUp == true || x.reformed == true
        }
        return Summary(
            windows = w.size,
            up = w.count { it.p2pUp == true },
            screenOff = w.count { !it.interactive },
            screenOffUp = w.count { !it.interactive && it.p2pUp == true },
            lostAt = lostAt,
            reformedAt = w.filter { it.reformed == true }.map { it.wallMs },
            reformTried = w.count { it.reform != null },
        )
    }
}

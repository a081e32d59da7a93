/*
 * Holds the pure decisions for a two-attempt Wi-Fi Direct connect. retryRefusal decides whether
 * the fixed-band attempt can run, and attempts turns that refusal into the ordered attempt list.
 * shouldRetry uses usable and each side's wait to decide when attempt 1 gives way. band and
 * channel turn frequencies into report text.
 */
package com.brarator.android.fieldtest

/**
 * Pure decisions for the Wi-Fi Direct retry on a fixed-name 2.4 GHz group, and the band
 * names used in the reports.
 */
object BandRetry {

    const val RETRY_WAIT_MS = 60_000L

    const val NO_RETRY_WAIT_MS = 120_000L

    /** Time after which an initiator without a usable group retries. */
    const val INITIATOR_WAIT_MS = 45_000L

    /** Time after which a responder without a usable group retries. */
    const val RESPONDER_WAIT_MS = 90_000L

    /** Shown when Android refuses the Wi-Fi Direct connection at once. */
    const val FORGET_HINT =
        "Android refused the Wi-Fi Direct connection at once (ERROR). The usual cause is an " +
        "old remembered Wi-Fi Direct group: on BOTH phones open Settings > Wi-Fi > Wi-Fi " +
        "Direct (on some phones under Wi-Fi preferences > Advanced), tap each entry under " +
        "'Remembered groups' and choose Forget, then run the tests again. (Apps cannot read " +
        "or clear remembered groups.)"

    /** The attempts to run; the fixed-band attempt is skipped when there is a refusal for it. */
    fun attempts(fixedRefusal: String?): List<String> =
        if (fixedRefusal == null) listOf("fixed", "negotiated") else listOf("negotiated")

    /** The report label of an attempt. */
    fun label(kind: String, n: Int): String = "attempt $n (" + when (kind) {
        "fixed" -> "fixed-name 2.4 GHz group, name and password over Bluetooth"
        else -> "negotiated group, Android's normal connect"
    } + ")"

    /** A formed group is usable unless this phone owns it and no phone has joined. */
    fun usable(formed: Boolean, isOwner: Boolean, clients: Int): Boolean =
        formed && (!isOwner || clients > 0)

    /** Why the fixed-band retry cannot run on this pair, or null when it can. */
    fun retryRefusal(mySdk: Int, peerSdk: Int?, pipe: Boolean): String? = when {
        // Checked in this order, so a missing Bluetooth link is reported even when an SDK is also
        // too old; API level 29 is Android 10, and an unknown peerSdk (null) does not refuse.
        !pipe -> "the retry needs Bluetooth (to pass the group's name and password), and there is no Bluetooth link with the other phone"
        mySdk < 29 -> "this phone is older than Android 10 (no fixed-band groups)"
        peerSdk != null && peerSdk < 29 -> "the other phone is older than Android 10 (no fixed-band groups)"
        else -> null
    }

    /** Whether attempt 1 should give way to the retry: no usable group and this side's wait is over. */
    fun shouldRetry(
        attempt: Int,
        initiator: Boolean,
        sinceStartMs: Long,
        formed: Boolean,
        isOwner: Boolean,
        clients: Int,
    ): Boolean = attempt == 1 && !usable(formed, isOwner, clients) &&
        sinceStartMs >= (if (initiator) INITIATOR_WAIT_MS else RESPONDER_WAIT_MS)

    /** Names the band (and channel where known) of a frequency in MHz. */
    fun band(freqMhz: Int?): String = when (freqMhz) {
        // For example, 2437 gives "2.4 GHz, channel 6" and 5180 gives "5 GHz, channel 36"; 6 GHz
        // gets no channel, and zero or negative values read as unknown.
        null -> "unknown band"
        in 2400..2500 -> "2.4 GHz" + channel(freqMhz)
        in 5150..5895 -> "5 GHz" + channel(freqMhz)
        in 5925..7125 -> "6 GHz"
        else -> if (freqMhz > 0) "$freqMhz MHz (unknown band)" else "unknown band"
    }

    /**
     * 2484 is matched on its own because it falls outside the 5 MHz steps of channels 1 to 13;
     * other 2.4 GHz values outside 2412..2472 get no channel.
     */
    private fun channel(f: Int): String = when (f) {
        in 2412..2472 -> ", channel ${(f - 2407) / 5}"
        2484 -> ", channel 14"
        in 5150..5895 -> ", channel ${(f - 5000) / 5}"
        else -> ""
    }
}

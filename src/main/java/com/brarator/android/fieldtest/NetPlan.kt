package com.brarator.android.fieldtest

/**
 * Pure decisions about where the test network is made — no Android, no IO.
 */
object NetPlan {

    const val NO_GROUP = "no usable Wi-Fi Direct group, so the test network could not be made over it; it is made over the internet at the start of V instead (see section N there)"

    /** The test network goes over the internet unless both phones are already done. */
    fun overInternet(mineDone: Boolean, peerDone: Boolean): Boolean = !mineDone || !peerDone

    /** True when every status is [Status.SKIPPED] (also when there are none). */
    fun replaceSection(statuses: List<Status>): Boolean =
        statuses.all { it == Status.SKIPPED }
}

/*
 * Holds the same letters as StepMsg.IDS, but places V after 6 and D.
 */
package com.brarator.android.fieldtest

/** The order in which a run takes the sections. */
object StepOrder {
    const val ORDER = "ABNCI6DVEFGHSZ"
}

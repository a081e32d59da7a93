/*
 * Formats and parses field-test channel lines made of a phase letter, an 8-hex-digit test id, a
 * sequence number and a send time.
 */
package com.brarator.android.fieldtest

/** A message on the field-test channel. */
class FtMessage(val phase: Char, val testId: String, val seq: Long, val sentWallMs: Long) {

    fun text(): String = "fieldtest/$phase $testId $seq $sentWallMs"

    companion object {
        private val pattern = Regex("^fieldtest/([cdsvo]) ([0-9a-f]{8}) ([0-9]{1,9}) ([0-9]{1,15})$")

        fun parse(text: String?): FtMessage? {
            // Null or over-80-character input is rejected before matching. Surrounding whitespace
            // is trimmed.
            if (text == null || text.length > 80) return null
            val m = pattern.matchEntire(text.trim()) ?: return null
            // Groups 3 and 4 have at most 9 and 15 digits, so toLong cannot overflow.
            return FtMessage(
                m.groupValues[1][0],
                m.groupValues[2],
                m.groupValues[3].toLong(),
                m.groupValues[4].toLong(),
            )
        }
    }
}

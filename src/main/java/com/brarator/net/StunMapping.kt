/*
 * Maps mapping-behaviour verdicts to integer codes and back, reading any unmatched code as
 * Unknown.
 */
package com.brarator.net

/// Live mapping-behaviour verdict.
enum class StunMapping(val code: Int) {
    Unknown(0), Independent(1), Dependent(2);

    companion object {
        fun fromCode(code: Int): StunMapping =
            values().firstOrNull { it.code == code } ?: Unknown
        /** The same for a code read as an unsigned byte. */
        fun fromCode(code: Byte): StunMapping = fromCode(code.toInt() and 0xFF)
    }
}

/*
 * Holds one power-state event and turns it into and back from a single text line. line writes the
 * time, the kind code, a 1/0/? state and an optional snapshot marker, and parse reverses this.
 */
package com.brarator.android.fieldtest

/**
 * One line = one event: `<epoch-ms> <kind> <on-state> [s]`.
 */
class PowerEvent(val wallMs: Long, val kind: PowerKind, val on: Boolean?, val snapshot: Boolean = false) {

    fun line(): String {
        val state = when (on) { true -> "1"; false -> "0"; null -> "?" }
        return "$wallMs ${kind.code} $state${if (snapshot) " s" else ""}"
    }

    companion object {
        private val pattern = Regex("^([0-9]{1,15}) ([a-z]{4,8}) ([01?])( s)?$")

        fun parse(line: String?): PowerEvent? {
            // Length is checked before trimming. The limit of 15 digits keeps toLong in range. For
            // example, "1234 deep 1 s" gives DEEP, on true and snapshot true.
            if (line == null || line.length > 40) return null
            val m = pattern.matchEntire(line.trim()) ?: return null
            val kind = PowerKind.of(m.groupValues[2]) ?: return null
            val on = when (m.groupValues[3]) { "1" -> true; "0" -> false; else -> null }
            return PowerEvent(m.groupValues[1].toLong(), kind, on, m.groupValues[4].isNotEmpty())
        }
    }
}

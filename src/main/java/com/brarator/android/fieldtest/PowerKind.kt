/*
 * Power event kinds keyed by their line code, and of maps a code back, giving null when the code
 * is unknown.
 */
package com.brarator.android.fieldtest

/** Kinds of power-state events, each with its code in the event line. */
enum class PowerKind(val code: String) {
    DEEP("deep"), LIGHT("light"), SCREEN("screen"), CHARGING("charging");

    companion object {
        fun of(code: String): PowerKind? = values().firstOrNull { it.code == code }
    }
}

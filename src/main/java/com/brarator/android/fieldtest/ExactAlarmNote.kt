/*
 * Builds report sentences about exact alarms. state explains whether exact alarms are allowed and
 * how the battery exemption relates. question explains whether the permission prompt was shown,
 * depending on SDK level and the recorded prompt.
 */
package com.brarator.android.fieldtest

/** Short explanations of the exact-alarm state. */
object ExactAlarmNote {

    fun state(allowed: Boolean, batteryExempt: Boolean): String =
        if (allowed) {
            "canScheduleExactAlarms = true: the 5-minute windows use exact alarms" +
                (if (batteryExempt) " (the battery-optimisation exemption can also allow this)" else "")
        } else {
            "canScheduleExactAlarms = false: the 5-minute windows fall back to inexact alarms and may " +
                "drift (Android 14+ refuses exact alarms by default; allow 'Alarms & reminders' for " +
                "Lumenpost in Settings > Apps > Lumenpost)"
        }

    fun question(sdk: Int, asked: Boolean, askedAt: String?): String {
        // Below SDK 31 the prompt is never needed, so asked and askedAt are ignored.
        if (sdk < 31) return "not needed before Android 12 (exact alarms are always allowed)"
        if (!asked) {
            return "not shown (exact alarms were already allowed when the app checked, or the app " +
                "has not been opened since kit 1.6)"
        }
        // askedAt is appended in parentheses when present and omitted otherwise.
        val at = askedAt?.let { " ($it)" } ?: ""
        return "shown$at; the app asks only once"
    }
}

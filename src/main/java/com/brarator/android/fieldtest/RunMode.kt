package com.brarator.android.fieldtest

/**
 * The two ways a run can be set up: both phones on one shared Wi-Fi, or
 * offline over Wi-Fi Direct.
 */
enum class RunMode(val label: String) {
    SHARED("shared Wi-Fi"),
    OFFLINE("offline (Wi-Fi Direct)"),
}

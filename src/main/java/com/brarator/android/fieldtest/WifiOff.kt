/*
 * Picks which phone's switched-off Wi-Fi to blame for a failed Wi-Fi Direct group, preferring this
 * phone's known state over the peer's flags.
 */
package com.brarator.android.fieldtest

/**
 * A Wi-Fi that is switched off cannot make a Wi-Fi Direct group. The peer's Bluetooth answers carry
 * its Wi-Fi state, so the reason can name which phone to look at.
 */
internal object WifiOff {

    const val MINE = "Wi-Fi is switched off; Wi-Fi Direct needs Wi-Fi on, though not connected to " +
        "a network"
    const val PEER = "the other phone's Wi-Fi is switched off; Wi-Fi Direct needs Wi-Fi on (on " +
        "both phones), though not connected to a network"

    /** True reads as on, false as off, null as unknown and names nobody. */
    fun reason(myWifiOn: Boolean?, peer: StepMsg.Msg?): String? = when {
        // This phone is checked first, so when both are off only MINE is reported.
        myWifiOn == false -> MINE
        peer?.has(32) == true -> PEER // 32: the peer's Wi-Fi is switched off
        else -> null
    }
}

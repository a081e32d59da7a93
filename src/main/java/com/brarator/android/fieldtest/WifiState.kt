/*
 * Maps radio and connection flags, from this phone or a peer's flags, to one report phrase for the
 * step and the IPv6 test.
 */
package com.brarator.android.fieldtest

/** Plain words for the Wi-Fi states of the step and the IPv6 test. */
internal object WifiState {

    /** The plain words a person reads in a report. On a Wi-Fi network beats "on". */
    fun describe(radio: Boolean?, connected: Boolean) = when {
        // Connected is tested before the radio flag, so it wins.
        connected -> "on a Wi-Fi network"
        radio == true -> "Wi-Fi on but not connected"
        radio == false -> "Wi-Fi switched off"
        else -> "no Wi-Fi network"
    }

    /** Which state a peer's exchange message carries as its flags (32: Wi-Fi off, 1: on a Wi-Fi network). */
    fun describePeer(peer: StepMsg.Msg) =
        describe(radio = !peer.has(32), connected = peer.has(1))
}

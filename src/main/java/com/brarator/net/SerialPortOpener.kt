package com.brarator.net

import java.io.IOException

/**
 * Opens host serial devices as [SerialPortLink]s.
 */
fun interface SerialPortOpener {
    /** Opens [device] at [baudRate]. */
    @Throws(IOException::class)
    fun open(device: String, baudRate: Int): SerialPortLink
}

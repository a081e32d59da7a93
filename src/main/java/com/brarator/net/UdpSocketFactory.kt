package com.brarator.net

import java.io.IOException
import java.net.ProtocolFamily
import java.nio.channels.DatagramChannel

/** Opens a UDP channel for the given protocol family. */
fun interface UdpSocketFactory {
  @Throws(IOException::class)
  fun open(family: ProtocolFamily): DatagramChannel
}

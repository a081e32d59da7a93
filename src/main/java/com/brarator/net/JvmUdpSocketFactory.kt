/*
 * Opens a new, unbound DatagramChannel of the requested protocol family on every call.
 */
package com.brarator.net

import java.net.ProtocolFamily
import java.nio.channels.DatagramChannel

/** Opens real UDP channels. */
class JvmUdpSocketFactory : UdpSocketFactory {
    override fun open(family: ProtocolFamily): DatagramChannel = DatagramChannel.open(family)
}

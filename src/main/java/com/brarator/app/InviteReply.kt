package com.brarator.app

import com.brarator.net.StunMapping
import java.net.InetAddress

/** The newcomer's reachability for reply sealing: an optional IPv4 endpoint with its STUN mapping,
 *  plus an optional IPv6 address and its port. */
public data class InviteReply(
    public val address: InetAddress?,
    public val port: Int,
    public val mapping: StunMapping,
    public val v6: InetAddress? = null,
    /** The port for [v6]; 0 when there is none. */
    public val v6Port: Int = 0,
)

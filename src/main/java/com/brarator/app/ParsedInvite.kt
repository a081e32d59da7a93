package com.brarator.app

/**
 * A decoded invite: the shared secret + commitment, the bootstrap IPs, and
 * whether the v4 port is known.
 */
class ParsedInvite(
    val secret: ByteArray,
    val commitment: ByteArray,
    val ips: List<String>,
    val v4PortKnown: Boolean = true,
)

package com.brarator.net

import java.net.InetAddress

/** Observed network facts used for NAT detection. */
data class NatInputs(
    /** IPv4 addresses on local interfaces. */
    val interfaceV4: List<InetAddress>,
    /** Public IPv4 address, if known. */
    val publicV4: InetAddress?,
    val mapping: StunMapping,
    val addressSplitRecently: Boolean,
    val addressChangedRecently: Boolean,
    val unsolicitedReached: Boolean,
    /** Global IPv6 addresses on local interfaces. */
    val globalV6: List<InetAddress>,
)

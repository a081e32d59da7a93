package com.brarator.net

import java.net.InetAddress

/** A local v6 address with its kernel flags. */
data class V6Local(val address: InetAddress, val flags: Int)

package com.brarator.chat.protocol

/** IPv4 endpoint: address and port. */
data class Endpoint4(val ip: String, val port: Int)

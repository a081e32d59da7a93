package com.brarator.chat.protocol

/** Tip: id hash of the latest accepted node and its timestamp. */
data class Tip(val idHash: ByteArray, val ts: Long)

package com.brarator.net

import com.brarator.protocol.SecureRng

/** The random bytes the wire needs, taken from [SecureRng]. */
object NetRandom {
    /** Fresh, cryptographically secure bytes. */
    fun bytes(count: Int): ByteArray = SecureRng.getBytes(count)
}

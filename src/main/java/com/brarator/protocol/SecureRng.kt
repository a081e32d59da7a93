/*
 * Hands out fresh random byte arrays from one shared SecureRandom instance.
 */
package com.brarator.protocol

import java.security.SecureRandom

object SecureRng {
    @JvmField
    val random = SecureRandom()

    fun getBytes(count: Int): ByteArray {
        val output = ByteArray(count)
        random.nextBytes(output)
        return output
    }
}

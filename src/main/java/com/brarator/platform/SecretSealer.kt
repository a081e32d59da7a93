/*
 * Defines a seal/open pair for secrets stored on disk.
 */
package com.brarator.platform

/**
 * At-rest protection for secrets kept on disk. The default is plain
 * passthrough.
 */
interface SecretSealer {
    fun seal(plaintext: ByteArray): ByteArray
    fun open(stored: ByteArray): ByteArray

    object Plain : SecretSealer {
        /**
         * Returns the same array it was given, so no copy is made.
         */
        override fun seal(plaintext: ByteArray): ByteArray = plaintext
        override fun open(stored: ByteArray): ByteArray = stored
    }
}

package quantum

/**
 * Source of random bytes.
 */
interface IRandom {
    /**
     * Fill the given buffer with random bytes.
     */
    fun fill(buffer: ByteArray)

    /**
     * Get a single random byte (0-255).
     */
    fun getByte(): Int
}

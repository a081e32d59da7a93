/*
 * Implements IRandom by passing every request to one shared java.security.SecureRandom instance.
 */
package quantum

class SecureRandom : IRandom {
    private val random = java.security.SecureRandom()

    override fun fill(buffer: ByteArray) {
        random.nextBytes(buffer)
    }

    override fun getByte(): Int {
        val b = ByteArray(1)
        random.nextBytes(b)
        // Masking maps the signed byte into 0..255, so -1 becomes 255.
        return b[0].toInt() and 0xFF
    }
}

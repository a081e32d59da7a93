package quantum.hash

/**
 * Keccak sponge function implementation.
 *
 * Provides SHAKE256 (extendable output) and SHA3-384 (fixed output)
 * variants based on the Keccak-p\[1600, 24\] permutation.
 *
 * - SHAKE256 capacity: 512 bits, rate: 1088 bits (136 bytes)
 * - SHA3-384 capacity: 768 bits, rate: 832 bits (104 bytes)
 */
object Keccak {

    // Round constants
    private val ROUND_CONSTANTS = longArrayOf(
        1L, 32898L, -9223372036854742902L, -9223372034707259392L,
        32907L, 2147483649L, -9223372034707259263L, -9223372036854743031L,
        138L, 136L, 2147516425L, 2147483658L,
        2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L,
        -9223372036854743038L, -9223372036854775680L, 32778L, -9223372034707292150L,
        -9223372034707259263L, -9223372036854742912L, 2147483649L, -9223372034707259384L
    )

    // Rotation offsets
    private val ROTATION_OFFSETS = intArrayOf(
        1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14,
        27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44
    )

    // Lane visited at each step of the combined Rho/Pi walk
    private val PI_LANE_ORDER = intArrayOf(
        10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15,
        23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1
    )

    private const val SHAKE256_RATE = 136  // bytes
    private const val SHA3_384_RATE = 104  // bytes
    private const val SHAKE_DOMAIN = 0x1F
    private const val SHA3_DOMAIN = 0x06

    /**
     * SHAKE256 extendable-output function.
     *
     * @param input Input message
     * @param outputLength Desired output length in bytes
     * @return Output of specified length
     */
    fun shake256(input: ByteArray, outputLength: Int): ByteArray = sponge(input, SHAKE256_RATE, SHAKE_DOMAIN, outputLength)

    /**
     * SHA3-384 hash function.
     *
     * @param input Input message
     * @return 384-bit (48-byte) hash digest
     */
    fun sha3_384(input: ByteArray): ByteArray = sponge(input, SHA3_384_RATE, SHA3_DOMAIN, 48)

    private fun sponge(input: ByteArray, rate: Int, domain: Int, outputLength: Int): ByteArray {
        val state = LongArray(25)
        var offset = 0

        // Absorb full blocks
        while (input.size - offset >= rate) {
            absorbBlock(state, input, offset, rate)
            keccakF(state)
            offset += rate
        }

        // Final block with padding
        val padded = ByteArray(rate)
        input.copyInto(padded, 0, offset, input.size)
        // The domain byte goes right after the message. Between 0 and rate-1 message bytes remain
        // here, so it always fits. An input that is an exact multiple of rate gives a block of
        // padding only.
        padded[input.size - offset] = domain.toByte()
        // This is an OR, not an assignment: with rate-1 bytes left, the domain byte and the final
        // bit share one byte, e.g. 0x1F or 0x80 = 0x9F.
        padded[rate - 1] = (padded[rate - 1].toInt() or 0x80).toByte()

        absorbBlock(state, padded, 0, rate)
        keccakF(state)

        // Squeeze output
        val output = ByteArray(outputLength)
        var written = 0
        while (true) {
            val toExtract = minOf(rate, outputLength - written)
            extractBytes(state, output, written, toExtract)
            written += toExtract
            if (written == outputLength) break
            // The state is permuted only between output blocks. For example, 300 bytes of SHAKE256
            // output are taken as 136+136+28 with two extra permutations. A zero length breaks at
            // once.
            keccakF(state)
        }

        return output
    }

    private fun absorbBlock(state: LongArray, input: ByteArray, offset: Int, rate: Int) {
        for (i in 0 until rate) {
            val laneIdx = i / 8
            val byteIdx = i % 8
            // Byte i goes to lane i/8 at bit (i%8)*8, so byte 9 fills bits 8..15 of lane 1.
            state[laneIdx] = state[laneIdx] xor ((input[offset + i].toLong() and 0xFFL) shl (byteIdx * 8))
        }
    }

    private fun extractBytes(state: LongArray, output: ByteArray, offset: Int, length: Int) {
        for (i in 0 until length) {
            val laneIdx = i / 8
            val byteIdx = i % 8
            output[offset + i] = (state[laneIdx] ushr (byteIdx * 8)).toByte()
        }
    }

    private fun keccakF(a: LongArray) {
        val c = LongArray(5)
        val b = LongArray(5)
        for (round in 0 until 24) {
            // Theta
            for (x in 0 until 5) {
                c[x] = a[x] xor a[x + 5] xor a[x + 10] xor a[x + 15] xor a[x + 20]
            }
            for (x in 0 until 5) {
                // (x+4)%5 is x-1 without going negative.
                val d = c[(x + 4) % 5] xor c[(x + 1) % 5].rotateLeft(1)
                for (y in 0 until 25 step 5) {
                    a[x + y] = a[x + y] xor d
                }
            }

            // Rho + Pi
            var current = a[1]
            // Each lane is carried along one cycle that starts from lane 1; lane 0 is never moved
            // or rotated.
            for (t in 0 until 24) {
                val idx = PI_LANE_ORDER[t]
                val next = a[idx]
                a[idx] = current.rotateLeft(ROTATION_OFFSETS[t])
                current = next
            }

            // Chi
            for (y in 0 until 25 step 5) {
                // The row is copied first because each new lane reads two neighbours that would
                // otherwise already be overwritten.
                for (x in 0 until 5) b[x] = a[x + y]
                for (x in 0 until 5) {
                    a[x + y] = b[x] xor (b[(x + 1) % 5].inv() and b[(x + 2) % 5])
                }
            }

            // Iota
            a[0] = a[0] xor ROUND_CONSTANTS[round]
        }
    }
}

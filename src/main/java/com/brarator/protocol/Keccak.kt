/*
 * Implements SHAKE256 over the Keccak-f[1600] permutation. shake256 fixes the rate and domain byte
 * and passes them to sponge, which absorbs the input one block at a time, pads the tail, then
 * squeezes as many bytes as requested. The state is 25 little-endian 64-bit lanes: absorbBlock
 * XORs input into them and keccakF permutes them in place over 24 rounds. Each call starts from a
 * zeroed state, and nothing is kept between calls.
 */
package com.brarator.protocol

/**
 * Minimal pure-Kotlin Keccak SHAKE256.
 */
object Keccak {
    /**
     * Any output length works, including zero, which returns an empty array; Hashes asks for 6, 16
     * and 32 bytes.
     */
    fun shake256(input: ByteArray, outputLength: Int): ByteArray =
        sponge(input, Shake256Rate, ShakeDomain, outputLength)

    // Standard Keccak sponge (pad10*1) with a caller-chosen domain byte.
    private fun sponge(input: ByteArray, rate: Int, domain: Int, outputLength: Int): ByteArray {
        val state = LongArray(25)
        var offset = 0
        // Only full blocks are absorbed here; for a 300-byte input and rate 136, two blocks (272
        // bytes) are absorbed, leaving 28 bytes for the padded block.
        while (input.size - offset >= rate) {
            absorbBlock(state, input, offset, rate)
            keccakF(state)
            offset += rate
        }
        // Pad the final partial block (domain byte, zero fill, 0x80 terminator).
        val block = ByteArray(rate)
        // An input whose length is an exact multiple of the rate leaves nothing to copy, so the
        // padded block holds only the domain byte and the terminator.
        input.copyInto(block, 0, offset, input.size)
        // The domain byte lands right after the last message byte; when 135 bytes remain, it
        // shares the final byte with the 0x80 terminator, which the OR on the next line preserves.
        block[input.size - offset] = domain.toByte()
        block[rate - 1] = (block[rate - 1].toInt() or 0x80).toByte()
        // The padded block is always absorbed, even for empty input.
        absorbBlock(state, block, 0, rate)
        keccakF(state)

        // Squeeze output.
        val output = ByteArray(outputLength)
        var produced = 0
        while (produced < outputLength) {
            // Each pass reads at most one rate of bytes; 32 bytes take one pass, while 200 bytes
            // take 136 and then 64 with one permutation in between.
            val take = minOf(rate, outputLength - produced)
            for (i in 0 until take) {
                val word = state[i / 8]
                // Byte i comes from lane i/8 shifted right by 8*(i%8) bits, reading the lanes
                // little-endian just as absorbBlock wrote them.
                output[produced + i] = (word ushr (8 * (i % 8))).toByte()
            }
            produced += take
            // The permutation runs only when more output is still needed, so none is spent after
            // the last read.
            if (produced < outputLength) keccakF(state)
        }
        return output
    }

    // XOR one `rate`-byte block into the little-endian 64-bit lanes of the state.
    private fun absorbBlock(state: LongArray, data: ByteArray, offset: Int, rate: Int) {
        // The rate must be a multiple of 8; 136 gives 17 lanes, and the remaining lanes of the 25
        // never take input directly.
        val words = rate / 8
        for (i in 0 until words) {
            var lane = 0L
            for (b in 7 downTo 0) {
                // Builds the lane from byte 7 down to byte 0, so the first byte of each group ends
                // up in the low 8 bits.
                lane = (lane shl 8) or (data[offset + i * 8 + b].toLong() and 0xFF)
            }
            state[i] = state[i] xor lane
        }
    }

    /**
     * Applies 24 rounds in place on the 5x5 lane grid indexed as x + 5*y; each round does theta,
     * rho and pi, chi, then iota.
     */
    private fun keccakF(a: LongArray) {
        val c = LongArray(5)
        for (round in 0 until 24) {
            // theta
            for (x in 0 until 5) c[x] = a[x] xor a[x + 5] xor a[x + 10] xor a[x + 15] xor a[x + 20]
            for (x in 0 until 5) {
                // The parity of the left neighbouring column, XORed with the right neighbour's
                // parity rotated by one, is folded into every lane of column x.
                val d = c[(x + 4) % 5] xor c[(x + 1) % 5].rotateLeft(1)
                for (y in 0 until 25 step 5) a[x + y] = a[x + y] xor d
            }
            // rho + pi
            var t = a[1]
            // Walks the 24 lanes other than lane 0 along the PiLane order, moving each lane to its
            // next position rotated by the matching RhoOffset entry; t carries the lane displaced
            // in the previous step.
            for (i in 0 until 24) {
                val j = PiLane[i]
                val tmp = a[j]
                a[j] = t.rotateLeft(RhoOffset[i])
                t = tmp
            }
            // chi
            for (y in 0 until 25 step 5) {
                // The row is copied first because each new lane reads neighbours that the row
                // update would otherwise have already changed.
                val b0 = a[y]; val b1 = a[y + 1]; val b2 = a[y + 2]; val b3 = a[y + 3]; val b4 = a[y + 4]
                a[y] = b0 xor (b1.inv() and b2)
                a[y + 1] = b1 xor (b2.inv() and b3)
                a[y + 2] = b2 xor (b3.inv() and b4)
                a[y + 3] = b3 xor (b4.inv() and b0)
                a[y + 4] = b4 xor (b0.inv() and b1)
            }
            // iota
            a[0] = a[0] xor RoundConstants[round]
        }
    }

    /**
     * Domain byte written right after the message in the final block, as SHAKE padding requires.
     */
    private const val ShakeDomain = 0x1F

    /**
     * The SHAKE256 rate in bytes, which is 17 of the 25 lanes.
     */
    private const val Shake256Rate = 136

    // Round constants and rotation/permutation offsets (FIPS 202).
    private val RoundConstants = longArrayOf(
        0x0000000000000001, 0x0000000000008082, 0x800000000000808AUL.toLong(),
        0x8000000080008000UL.toLong(), 0x000000000000808B, 0x0000000080000001,
        0x8000000080008081UL.toLong(), 0x8000000000008009UL.toLong(), 0x000000000000008A,
        0x0000000000000088, 0x0000000080008009, 0x000000008000000A,
        0x000000008000808B, 0x800000000000008BUL.toLong(), 0x8000000000008089UL.toLong(),
        0x8000000000008003UL.toLong(), 0x8000000000008002UL.toLong(), 0x8000000000000080UL.toLong(),
        0x000000000000800A, 0x800000008000000AUL.toLong(), 0x8000000080008081UL.toLong(),
        0x8000000000008080UL.toLong(), 0x0000000080000001, 0x8000000080008008UL.toLong(),
    )

    private val PiLane = intArrayOf(
        10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4,
        15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1,
    )

    private val RhoOffset = intArrayOf(
        1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14,
        27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44,
    )
}

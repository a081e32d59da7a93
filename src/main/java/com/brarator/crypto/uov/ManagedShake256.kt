/*
 * Implements SHAKE256 over a 25-lane Keccak state. absorb copies input into a 136-byte block
 * buffer; each time the buffer fills, it XORs the buffer into the first 17 lanes and runs the
 * 24-round permutation. squeeze pads the partial block and permutes once more. It then reads 136
 * bytes per permutation out of those same lanes until the output array is full. Call absorb any
 * number of times, then squeeze once; clear zeroes the state and the buffer.
 */
package com.brarator.crypto.uov

/**
 * Minimal managed SHAKE256. Absorbs arrays incrementally, then squeezes arbitrarily many bytes.
 */
internal class ManagedShake256 {
    /**
     * Keccak state as 25 64-bit lanes; input and output only ever touch the first Rate / 8 = 17 of
     * them.
     */
    private val s = LongArray(25)
    private val buf = ByteArray(Rate)
    /**
     * Number of bytes waiting in buf; it is below Rate between calls because a full block is
     * absorbed as soon as it fills.
     */
    private var pos = 0

    fun absorb(data: ByteArray) {
        var off = 0
        while (off < data.size) {
            // Takes whatever fits in the current block: with pos = 100 and 50 input bytes, it
            // copies 36, permutes, then copies the remaining 14 starting at pos = 0.
            val n = minOf(Rate - pos, data.size - off)
            data.copyInto(buf, pos, off, off + n)
            pos += n; off += n
            if (pos == Rate) {
                xorBlock(); permute(s); pos = 0
            }
        }
    }

    fun squeeze(output: ByteArray) {
        // pad: 0x1f at pos, 0x80 at end of rate
        buf.fill(0, pos, Rate)
        // Uses XOR rather than assignment, so that when pos = Rate - 1 both padding bytes combine
        // in the same byte.
        buf[pos] = (buf[pos].toInt() xor 0x1f).toByte()
        buf[Rate - 1] = (buf[Rate - 1].toInt() xor 0x80).toByte()
        xorBlock(); permute(s)
        val blk = ByteArray(Rate)
        var off = 0
        while (true) {
            for (i in 0 until Rate / 8) Gf16.writeLE64(blk, i * 8, s[i])
            // Each pass yields up to 136 bytes. A 300-byte request takes 136, 136 and 28, with a
            // permutation between passes but none after the last.
            val n = minOf(Rate, output.size - off)
            blk.copyInto(output, off, 0, n)
            off += n
            if (off >= output.size) break
            permute(s)
        }
        blk.fill(0)
    }

    fun clear() {
        s.fill(0L)
        buf.fill(0)
    }

    private fun xorBlock() {
        for (i in 0 until Rate / 8) s[i] = s[i] xor Gf16.readLE64(buf, i * 8)
    }

    companion object {
        private const val Rate = 136

        // 24-round Keccak permutation
        @OptIn(ExperimentalUnsignedTypes::class)
        private val RoundConstants = ulongArrayOf(
            0x0000000000000001UL, 0x0000000000008082UL, 0x800000000000808aUL, 0x8000000080008000UL,
            0x000000000000808bUL, 0x0000000080000001UL, 0x8000000080008081UL, 0x8000000000008009UL,
            0x000000000000008aUL, 0x0000000000000088UL, 0x0000000080008009UL, 0x000000008000000aUL,
            0x000000008000808bUL, 0x800000000000008bUL, 0x8000000000008089UL, 0x8000000000008003UL,
            0x8000000000008002UL, 0x8000000000000080UL, 0x000000000000800aUL, 0x800000008000000aUL,
            0x8000000080008081UL, 0x8000000000008080UL, 0x0000000080000001UL, 0x8000000080008008UL
        ).toLongArray()
        private val Rotc = intArrayOf(
            1,3,6,10,15,21,28,36,45,55,2,14,
            27,41,56,8,25,43,62,18,39,61,20,44
        )
        private val Piln = intArrayOf(
            10,7,11,17,18,3,5,16,8,21,24,4,
            15,23,19,13,12,2,20,14,22,9,6,1
        )

        private fun permute(a: LongArray) {
            val c = LongArray(5)
            for (round in 0 until 24) {
                // theta
                for (x in 0 until 5)
                    c[x] = a[x] xor a[x + 5] xor a[x + 10] xor a[x + 15] xor a[x + 20]
                for (x in 0 until 5) {
                    val d = c[(x + 4) % 5] xor c[(x + 1) % 5].rotateLeft(1)
                    for (y in 0 until 25 step 5) a[y + x] = a[y + x] xor d
                }
                // rho + pi
                var cur = a[1]
                // Rotc[t] and Piln[t] are read together: the lane carried in cur is rotated by
                // Rotc[t] and stored at index Piln[t], and the value it replaces is carried to the
                // next step.
                for (t in 0 until 24) {
                    val j = Piln[t]
                    val tmp = a[j]
                    a[j] = cur.rotateLeft(Rotc[t])
                    cur = tmp
                }
                // chi
                for (y in 0 until 25 step 5) {
                    val t0 = a[y]; val t1 = a[y + 1]; val t2 = a[y + 2]
                    val t3 = a[y + 3]; val t4 = a[y + 4]
                    a[y] = t0 xor (t1.inv() and t2)
                    a[y + 1] = t1 xor (t2.inv() and t3)
                    a[y + 2] = t2 xor (t3.inv() and t4)
                    a[y + 3] = t3 xor (t4.inv() and t0)
                    a[y + 4] = t4 xor (t0.inv() and t1)
                }
                // iota
                a[0] = a[0] xor RoundConstants[round]
            }
        }
    }
}

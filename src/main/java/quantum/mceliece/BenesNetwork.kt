package quantum.mceliece

/**
 * Benes network evaluation.
 *
 * The control bits in cond[] drive a layer-by-layer swap network
 * that permutes the field element indices.
 */
object BenesNetwork {

    /**
     * Recover the permutation L (n field element indices)
     * from the control bit array cond.
     */
    fun recoverL(cond: ByteArray, m: Int, n: Int): IntArray {
        val N = 1 shl m  // total field elements
        // Start with identity permutation
        val p = IntArray(N) { it }

        // The Benes network has 2*m-1 layers
        // Each layer has strides of 2^i for layers 0..m-1, and 2^(m-2-(i-m)) for layers m..2m-2
        val strides = IntArray(2 * m - 1)
        for (i in 0 until m) strides[i] = 1 shl i
        // For m = 3 the strides are 1, 2, 4, 2, 1. Each layer uses N/2 control bits, so cond needs
        // (2m-1)*N/2 bits.
        for (i in 0 until m - 1) strides[m + i] = 1 shl (m - 2 - i)

        var cbit = 0
        for (s in strides) {
            for (start in 0 until N step 2 * s) {
                for (i in 0 until s) {
                    // Bits are read least significant first within each byte.
                    val bit = (cond[cbit / 8].toInt() shr (cbit % 8)) and 1
                    if (bit == 1) {
                        val t = p[start + i]
                        p[start + i] = p[start + i + s]
                        p[start + i + s] = t
                    }
                    cbit++
                }
            }
        }

        // Each output element is the bit-reversed index at that position
        val finalL = IntArray(n)
        for (j in 0 until n) {
            // Only the first n of N positions are returned, so n must not exceed N. With m = 3, 1
            // (001) becomes 4 (100).
            finalL[j] = reverseBits(p[j], m)
        }
        return finalL
    }

    private fun reverseBits(value: Int, bitCount: Int): Int {
        var result = 0
        for (i in 0 until bitCount) {
            result = (result shl 1) or ((value shr i) and 1)
        }
        return result
    }
}

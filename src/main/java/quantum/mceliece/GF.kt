package quantum.mceliece

/**
 * GF(2^m) Arithmetic for Classic McEliece.
 * Uses a precomputed log/exp table for extremely fast multiplication and inversion.
 */
class GF(p: McElieceParameters) {

    val m = p.m
    val poly = p.gfPoly
    val size = 1 shl p.m

    val exp = IntArray(size)
    val log = IntArray(size)

    init {
        // Find a primitive element (generator)
        var g = 2
        while (true) {
            var x = 1
            var p = true
            // g is primitive when none of g^1 .. g^(size-2) equals 1, so its powers reach all size
            // - 1 nonzero elements.
            for (i in 0 until size - 2) {
                x = multiplyShiftAdd(x, g)
                if (x == 1) {
                    p = false
                    break
                }
            }
            if (p) break
            g++
        }

        var x = 1
        for (i in 0 until size - 1) {
            exp[i] = x
            log[x] = i
            x = multiplyShiftAdd(x, g)
        }
        // g^(size-1) = 1 wraps the table. log[0] is never set, so mul and inv handle zero before
        // indexing.
        exp[size - 1] = 1
    }

    /**
     * Multiplies two field elements using ShiftAdd.
     */
    private fun multiplyShiftAdd(a: Int, b: Int): Int {
        var a = a
        var res = 0
        var b = b
        while (b > 0) {
            if ((b and 1) != 0) res = res xor a
            a = a shl 1
            // Once bit m is set, the value is reduced by xor with the field polynomial.
            if ((a and size) != 0) a = a xor poly
            b = b shr 1
        }
        return res
    }

    /**
     * Addition in GF is XOR
     */
    fun add(a: Int, b: Int): Int = a xor b

    /**
     * Fast multiplication using log/exp tables.
     */
    fun mul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return exp[(log[a] + log[b]) % (size - 1)]
    }

    /**
     * Fast inversion
     */
    fun inv(a: Int): Int {
        if (a == 0) throw ArithmeticException("Division by zero in GF(2^m).")
        // For a = g^k the inverse is g^(size-1-k). The modulo maps k = 0 (a = 1) back to index 0.
        return exp[(size - 1 - log[a]) % (size - 1)]
    }

    /**
     * Fast division
     */
    fun div(a: Int, b: Int): Int {
        return mul(a, inv(b))
    }
}

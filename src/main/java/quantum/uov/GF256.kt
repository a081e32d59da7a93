package quantum.uov

/**
 * GF(256) arithmetic for UOV, field polynomial x^8 + x^4 + x^3 + x + 1 (0x11B).
 * Elements are Ints in 0..255. No tables and no data-dependent branches: products are
 * computed bit by bit with masks, so timing does not depend on secret values.
 */
internal object GF256 {

    private const val POLY = 0x11B

    /** Addition (and subtraction) is xor. */
    fun add(a: Int, b: Int): Int = a xor b

    fun multiply(a: Int, b: Int): Int {
        var x = a
        var r = 0
        for (i in 0 until 8) {
            r = r xor (x and -((b shr i) and 1))
            // x * X: a carry out of bit 7 is reduced by the field polynomial
            x = (x shl 1) xor (POLY and -((x shr 7) and 1))
        }
        return r
    }

    /** Multiplicative inverse a^254; 0 maps to 0. */
    fun invert(a: Int): Int {
        // a^254 = a^(2+4+8+16+32+64+128)
        var sq = multiply(a, a)
        var r = sq
        for (i in 0 until 6) {
            sq = multiply(sq, sq)
            r = multiply(r, sq)
        }
        return r
    }

    /** 0xFF when a == 0, else 0. */
    fun maskZero(a: Int): Int = ((a - 1) shr 8) and 0xFF

    /** 0xFF when a != 0, else 0. */
    fun maskNonZero(a: Int): Int = maskZero(a) xor 0xFF
}

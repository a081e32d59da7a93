package quantum.mceliece

/**
 * Parameter set of Classic McEliece.
 *
 * @param m field degree: the code lives over GF(2^m)
 * @param t degree of the Goppa polynomial, the number of errors corrected
 * @param n code length, the size of the support L (n <= 2^m)
 * @param gfPoly field polynomial of GF(2^m), bit m included (x^12 + x^3 + 1 = 0x1009)
 */
data class McElieceParameters(val m: Int, val t: Int, val n: Int, val gfPoly: Int) {
    companion object {
        /** mceliece348864: m = 12, t = 64, n = 3488; public key 768 x 2720 bits, ciphertext 96 bytes. */
        val mceliece348864 = McElieceParameters(m = 12, t = 64, n = 3488, gfPoly = 0x1009)
    }
}

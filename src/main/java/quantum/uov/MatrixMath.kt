package quantum.uov

/**
 * Matrices over GF(256), flat row-major ByteArrays.
 */
internal object MatrixMath {

    /** out (rows x cols) = a (rows x inner) * b (inner x cols). out must not be a or b. */
    fun multiply(a: ByteArray, b: ByteArray, out: ByteArray, rows: Int, inner: Int, cols: Int) {
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                var acc = 0
                for (k in 0 until inner) {
                    acc = acc xor GF256.multiply(a[r * inner + k].toInt() and 0xFF, b[k * cols + c].toInt() and 0xFF)
                }
                out[r * cols + c] = acc.toByte()
            }
        }
    }

    /** dst = src^T for n x n matrices. */
    fun transpose(src: ByteArray, dst: ByteArray, n: Int) {
        for (i in 0 until n) for (j in 0 until n) dst[j * n + i] = src[i * n + j]
    }

    /**
     * Inverts the n x n matrix src into dst by Gauss-Jordan elimination on a copy (src is left as is).
     * Row swaps go through 0/0xFF masks like Uov's linear solver. Returns false if src is singular
     * (dst then holds no inverse).
     */
    fun tryInvert(src: ByteArray, dst: ByteArray, n: Int): Boolean {
        val w = 2 * n
        // [src | I]
        val aug = ByteArray(n * w)
        for (i in 0 until n) {
            src.copyInto(aug, i * w, i * n, i * n + n)
            aug[i * w + n + i] = 1
        }
        var ok = 0xFF
        for (i in 0 until n) {
            for (j in (i + 1) until n) {
                val swapMask = GF256.maskZero(aug[i * w + i].toInt() and 0xFF) and
                        GF256.maskNonZero(aug[j * w + i].toInt() and 0xFF)
                for (c in 0 until w) {
                    val t = (aug[i * w + c].toInt() xor aug[j * w + c].toInt()) and swapMask
                    aug[i * w + c] = (aug[i * w + c].toInt() xor t).toByte()
                    aug[j * w + c] = (aug[j * w + c].toInt() xor t).toByte()
                }
            }
            ok = ok and GF256.maskNonZero(aug[i * w + i].toInt() and 0xFF)
            val invPiv = GF256.invert(aug[i * w + i].toInt() and 0xFF)
            for (c in 0 until w) aug[i * w + c] = GF256.multiply(aug[i * w + c].toInt() and 0xFF, invPiv).toByte()
            for (k in 0 until n) {
                if (k == i) continue
                val f = aug[k * w + i].toInt() and 0xFF
                for (c in 0 until w) {
                    aug[k * w + c] = (aug[k * w + c].toInt() xor
                            GF256.multiply(f, aug[i * w + c].toInt() and 0xFF)).toByte()
                }
            }
        }
        for (i in 0 until n) aug.copyInto(dst, i * n, i * w + n, i * w + w)
        aug.fill(0)
        return ok == 0xFF
    }
}

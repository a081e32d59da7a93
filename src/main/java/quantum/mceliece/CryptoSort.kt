package quantum.mceliece

/**
 * Constant-time Batcher Odd-Even Mergesort.
 * Branchless compare‑and‑swap via arithmetic masks to avoid secret‑dependent if/jump.
 * Operates on arrays of 32-bit unsigned integers.
 */
internal object CryptoSort {

    fun sort(x: UIntArray, n: Int) {
        if (n < 2) return

        // Largest power of two below n
        var top = 1
        // Doubling stops once 2*top >= n, leaving the largest power of two below n: n = 5 gives 4,
        // and n = 4096 gives 2048.
        while (top < n - top) top += top

        var p = top
        while (p > 0) {
            var i = 0
            while (i < n - p) {
                // The branch tests only the indices i and p, never the data, so the sequence of
                // compares depends on n alone.
                if (i and p == 0) {
                    minMaxInPlace(x, i, i + p)
                }
                i++
            }

            i = 0
            var q = top
            while (q > p) {
                while (i < n - q) {
                    if (i and p == 0) {
                        // Cascade compares toward the right side
                        var a = x[i + p]
                        var r = q
                        while (r > p) {
                            a = minMaxWithSlot(a, x, i + r)
                            r = r shr 1
                        }
                        x[i + p] = a
                    }
                    i++
                }
                q = q shr 1
            }
            p = p shr 1
        }
    }

    /** Branchless compare‑and‑swap: x[i] = min(a,b), x[j] = max(a,b). */
    private fun minMaxInPlace(x: UIntArray, i: Int, j: Int) {
        val a = x[i]
        val b = x[j]
        val cMask = swapMask(a, b)
        x[i] = a xor cMask
        x[j] = b xor cMask
    }

    /**
     * Pairwise merge helper.
     * Compares `a` with `x[index]`, swaps so mins go left and maxs accumulate in the slot.
     */
    private fun minMaxWithSlot(a: UInt, x: UIntArray, index: Int): UInt {
        val b = x[index]
        val cMask = swapMask(a, b)
        x[index] = b xor cMask
        return a xor cMask
    }

    /** Returns a xor b if a > b (need swap), else 0. */
    private fun swapMask(a: UInt, b: UInt): UInt {
        val ab = b xor a
        val c = b - a
        // The arithmetic shift spreads the overflow-corrected sign of b - a into all ones or zero.
        // ANDing that with a xor b yields the xor that swaps the pair, or 0 to keep it.
        return ((c xor ((c xor a) and ab)).toInt() shr 31).toUInt() and ab
    }
}

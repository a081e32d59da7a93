/*
 * Provides the GF(16) matrix kernels UOV needs for the fixed sizes V = 96 and O = 64, on flat
 * LongArrays where one matrix entry occupies four consecutive longs. Products with a scalar matrix
 * go through maddRowPremul, which takes each scalar as four mask words and adds a combination of
 * x-multiples without branching on the data. trimatTimesO, upperOtrTimesMat and quadTrimatEval
 * read P1 in packed upper-triangular form, while solveGaussJordan works on a separate
 * nibble-packed row form. Every method wipes its scratch arrays before returning.
 */
package com.brarator.crypto.uov

/**
 * Core linear algebra over GF(16) for UOV with the fixed shapes `V = 96`, `O = 64`. Everything
 * operates on flat `LongArray`s of bit-sliced 4-limb words.
 */
internal object Linalg {

    // ---- Upper-triangular packed matrix layout (trimat) ----
    // The entry (i,j), j >= i, of a packed upper-triangular matrix lives at index
    // `rowStart[i] + j - i`.

    /**
     * For each row `i`: `c[i] ^= sum_l P1[i][l] · O[l]`, with `P1` packed upper-triangular (`V×V`)
     * and `O` given as premultiplied masks. [TriMode.Upper] uses only `l >= i`; [TriMode.Symmetric]
     * uses every `l != i`, reading `P1[min][max]`.
     */
    fun trimatTimesO(c: LongArray, p1: LongArray, oMask: LongArray, mode: TriMode) {
        // c is read as V rows of O entries and oMask as V rows of O mask chunks, hence the stride
        // O·4 for both; v is scaled by 4 for the same reason.
        val V = 96
        val O = 64
        val rs = OvIs.P1RowStart // upper-triangular packed layout, n = 96
        val acc = LongArray(O * 4)

        for (i in 0 until V) {
            // acc collects one row's sum and is cleared per row, so c is only ever XORed onto and
            // its earlier contents are kept.
            java.util.Arrays.fill(acc, 0L)
            val lo = if (mode == TriMode.Upper) i else 0
            for (l in lo until V) {
                if (mode == TriMode.Symmetric && l == i) continue
                // v = index of P1[min(i,l)][max(i,l)]: rowStart[min] + (max - min).
                val v = if (l >= i) rs[i] + (l - i) else rs[l] + (i - l)
                maddRowPremul(acc, p1, v * 4, oMask, l * O * 4, O * 4)
            }
            val co = i * O * 4
            for (k in 0 until O * 4) c[co + k] = c[co + k] xor acc[k]
        }
        java.util.Arrays.fill(acc, 0L)
    }

    /**
     * `acc[j] ^= vec · masks[j]` over `masksLen / 4` 4-limb chunks. The multiples of `vec` by
     * `x`, `x²` and `x³` are computed once and selected by the four mask words of each chunk.
     */
    private fun maddRowPremul(
        acc: LongArray, vec: LongArray, vecOff: Int,
        masks: LongArray, masksOff: Int, masksLen: Int,
    ) {
        val a0 = vec[vecOff]
        val a1 = vec[vecOff + 1]
        val a2 = vec[vecOff + 2]
        val a3 = vec[vecOff + 3]
        // b, c and d hold vec times x, x² and x³, so each mask chunk can select any GF(16)
        // multiple of vec as an XOR of up to four of these values.
        val b0 = Gf16.mulX(a0); val b1 = Gf16.mulX(a1); val b2 = Gf16.mulX(a2); val b3 = Gf16.mulX(a3)
        val c0 = Gf16.mulX(b0); val c1 = Gf16.mulX(b1); val c2 = Gf16.mulX(b2); val c3 = Gf16.mulX(b3)
        val d0 = Gf16.mulX(c0); val d1 = Gf16.mulX(c1); val d2 = Gf16.mulX(c2); val d3 = Gf16.mulX(c3)
        val n = masksLen / 4
        for (j in 0 until n) {
            val mo = masksOff + j * 4
            val m0 = masks[mo]; val m1 = masks[mo + 1]; val m2 = masks[mo + 2]; val m3 = masks[mo + 3]
            val o = j * 4
            // The product is formed with ANDs and XORs only, so the work per chunk does not depend
            // on the scalar's value.
            acc[o] = acc[o] xor (a0 and m0 xor (b0 and m1) xor (c0 and m2) xor (d0 and m3))
            acc[o + 1] = acc[o + 1] xor (a1 and m0 xor (b1 and m1) xor (c1 and m2) xor (d1 and m3))
            acc[o + 2] = acc[o + 2] xor (a2 and m0 xor (b2 and m1) xor (c2 and m2) xor (d2 and m3))
            acc[o + 3] = acc[o + 3] xor (a3 and m0 xor (b3 and m1) xor (c3 and m2) xor (d3 and m3))
        }
    }

    /**
     * Computes `M = O^T · S1` (`O` as premultiplied masks, both `V×O`) and writes its upper-triangular
     * fold into `p3`: the diagonal `M[a][a]` and, for `b > a`, `M[a][b] ^ M[b][a]`, packed row by row
     * (`O(O+1)/2` entries).
     */
    fun upperOtrTimesMat(p3: LongArray, oMask: LongArray, s1: LongArray) {
        val V = 96
        val O = 64
        // m holds the full O×O product before folding, because each packed entry needs both
        // M[a][b] and M[b][a].
        val m = LongArray(O * O * 4)
        val col = LongArray(O * 4)
        for (b in 0 until O) {
            java.util.Arrays.fill(col, 0L)
            for (l in 0 until V) {
                // col[a] ^= O[l][a] · S1[l][b]
                maddRowPremul(col, s1, (l * O + b) * 4, oMask, l * O * 4, O * 4)
            }
            // Store col into m[*,b] for each a.
            for (a in 0 until O) {
                val to = (a * O + b) * 4
                col.copyInto(m, to, a * 4, a * 4 + 4)
            }
        }
        // Upper-triangular of m into p3: p3[idx] = (a==b) ? m[a][b] : m[a][b] ^ m[b][a], idx in packed upper layout.
        var idx = 0
        for (a in 0 until O) {
            for (b in a until O) {
                val op = idx * 4
                for (k in 0 until 4) {
                    p3[op + k] = if (a == b) m[(a * O + a) * 4 + k] else m[(a * O + b) * 4 + k] xor m[(b * O + a) * 4 + k]
                }
                idx++
            }
        }
        java.util.Arrays.fill(m, 0L)
        java.util.Arrays.fill(col, 0L)
    }

    /**
     * Upper-triangular quadratic evaluation: `y = sum_{i <= j} x[i] · P1[i][j] · x[j]` for a packed
     * upper-triangular `P1` (`V×V`) and `x` given as premultiplied masks. Writes the 4-limb result
     * into `y`.
     */
    fun quadTrimatEval(y: LongArray, p1: LongArray, vMask: LongArray) {
        val V = 96
        // For each i: l_i = sum_{j >= i} P1[i][j] * x[j]; then y = sum_i x[i] * l_i.
        val lAcc = LongArray(16)     // partial accumulators for l_i
        val yAcc = LongArray(4 * 4)  // partial accumulators for y
        val lVec = LongArray(4)      // combined l_i
        var idx = 0
        for (i in 0 until V) {
            java.util.Arrays.fill(lAcc, 0L)
            // idx walks P1 in storage order, relying on each row's entries being contiguous and
            // rows following one another, so it equals rowStart[i] + j - i without a lookup;
            // 96·97/2 = 4656 entries are read in total.
            for (j in i until V) {
                // lAcc ^= P1[i][j] * x[j]
                val mo = vMask[j * 4]
                val mr = vMask[j * 4 + 1]
                val mm = vMask[j * 4 + 2]
                val ms = vMask[j * 4 + 3]
                Gf16.accumulateMasked(lAcc, 0, p1, idx * 4, mo, mr, mm, ms)
                idx++
            }
            // y += x[i] * l_i
            Gf16.combine(lAcc, 0, lVec, 0)
            val xo = vMask[i * 4]; val xr = vMask[i * 4 + 1]; val xm = vMask[i * 4 + 2]; val xs = vMask[i * 4 + 3]
            Gf16.accumulateMasked(yAcc, 0, lVec, 0, xo, xr, xm, xs)
        }
        // Combine the partial accumulators into y.
        Gf16.combine(yAcc, 0, y, 0)
        java.util.Arrays.fill(lAcc, 0L)
        java.util.Arrays.fill(yAcc, 0L)
        java.util.Arrays.fill(lVec, 0L)
    }

    /**
     * Gauss-Jordan elimination over GF(16) on 64 rows of `W = 5` words (16 nibbles per word).
     * Pivoting is done without branching on the data: while the pivot is zero, every lower row is
     * added into the pivot row. Returns `true` iff every pivot was non-zero.
     */
    fun solveGaussJordan(rows: LongArray): Boolean {
        // Each row is 5 words of 16 nibbles; column i sits in word i shr 4 at shift (i and 15)·4,
        // so column 37 is word 2, shift 20.
        val H = 64
        val W = 5
        var ok = 1

        for (i in 0 until H) {
            val w = i shr 4
            val sh = (i and 15) * 4
            val ri = i * W

            // Add row j into row i while row i's pivot is zero (mask is all ones then).
            for (j in i + 1 until H) {
                // z is 0 for a non-zero pivot nibble and all ones for a zero one, so every j runs
                // the same XORs; words before w hold columns already processed and are skipped.
                val z = Gf16.isNonZero((rows[ri + w] ushr sh).toInt()) - 1L
                val rj = j * W
                for (k in w until W) rows[ri + k] = rows[ri + k] xor (rows[rj + k] and z)
            }

            val p = (rows[ri + w] ushr sh).toInt() and 0xf
            // ok is AND-ed rather than returned early, so all 64 steps always run.
            ok = ok and Gf16.isNonZero(p)

            // Scale pivot row.
            val inv = Gf16.inv(p)
            // Scaling by the inverse turns a non-zero pivot into 1; a zero pivot has already
            // cleared ok.
            for (k in w until W) rows[ri + k] = Gf16.mulScalar(rows[ri + k], inv)

            // Eliminate the pivot column from every other row.
            for (j in 0 until H) {
                if (j == i) continue
                val rj = j * W
                val f = (rows[rj + w] ushr sh).toInt() and 0xf
                // f is row j's entry in the pivot column; with the pivot at 1, adding f times the
                // pivot row clears it, and rows with f = 0 do the same work.
                for (k in w until W) rows[rj + k] = rows[rj + k] xor Gf16.mulScalar(rows[ri + k], f)
            }
        }
        return ok == 1
    }

    /**
     * Chooses whether trimatTimesO reads P1 as upper-triangular including the diagonal or as
     * symmetric without it.
     */
    enum class TriMode {
        Upper,
        Symmetric,
    }
}

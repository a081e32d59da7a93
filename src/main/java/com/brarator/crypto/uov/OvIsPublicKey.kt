/*
 * Expands a compact public key into a coefficient array and evaluates the public quadratic map on
 * a 160-element input. The constructor fills the first 345600 bytes through
 * OvIs.aes128CtrPublicInputs. It then appends the 66560 bytes of cpk that follow its first 16,
 * giving 412160 bytes. publicMap walks those coefficients in the same order and sorts each into a
 * bucket keyed by the product x_i·x_j. It then folds the buckets into a 32-byte result.
 */
package com.brarator.crypto.uov

/** UOV-Ip-pkc public key. */
class OvIsPublicKey(cpk: ByteArray) {
    private val pk: LongArray

    init {
        require(cpk.size == 66576) { "cpk must be 66576 bytes." }
        val p1p2 = ByteArray(412160)
        OvIs.aes128CtrPublicInputs(cpk, 0, p1p2, 0, 345600)
        cpk.copyInto(p1p2, 345600, 16, cpk.size) // P3 at offset 345600
        pk = Gf16.loadVecs(p1p2, 0, p1p2.size)
    }

    /**
     * Evaluate public map MQ(x).
     * Bucket accumulation: add each coefficient to bucket[value], combine with multiply-by-x.
     */
    internal fun publicMap(w: ByteArray, y: ByteArray) {
        val V = 96; val O = 64; val N = V + O
        val x = IntArray(N); for (i in 0 until N) x[i] = Gf16.getEle(w, 0, i)
        val bucket = LongArray(16 * 4) // 16 values × 4 mini-lanes
        val tab = Gf16.mulTable

        // idx is the coefficient index, with 4 longs per coefficient in pk. 4656 P1 terms, 6144 P2
        // terms and 2080 P3 terms make 12880 × 32 bytes = 412160, so skipped rows must still
        // advance idx by their length.
        var idx = 0
        // P1 part: cols 0..V-1, len = V - i
        for (i in 0 until V) {
            val xi = x[i]
            if (xi == 0) { idx += V - i; continue }
            val row = xi * 16
            for (j in i until V) { addBucket(bucket, idx, tab[row + x[j]].toInt()); idx++ }
        }
        // P2 part: cols 0..V-1, len = O each (only rows >= V)
        for (i in 0 until V) {
            val xi = x[i]
            if (xi == 0) { idx += O; continue }
            val row = xi * 16
            for (j in V until N) { addBucket(bucket, idx, tab[row + x[j]].toInt()); idx++ }
        }
        // P3 part: cols V..N-1, len = N - i
        for (i in V until N) {
            val xi = x[i]
            if (xi == 0) { idx += N - i; continue }
            val row = xi * 16
            for (j in i until N) { addBucket(bucket, idx, tab[row + x[j]].toInt()); idx++ }
        }

        // Combine buckets with multiply-by-x:
        // per mini-lane: b1 = bits&1, b2 = bits&2, b4 = bits&4, b8 = bits&8
        // r = mulX(mulX(mulX(b8) ^ b4) ^ b2) ^ b1
        for (k in 0 until 4) {
            var b1 = 0L; var b2 = 0L; var b4 = 0L; var b8 = 0L
            for (c in 1..15) {
                val v = bucket[c * 4 + k]
                if (c and 1 != 0) b1 = b1 xor v
                if (c and 2 != 0) b2 = b2 xor v
                if (c and 4 != 0) b4 = b4 xor v
                if (c and 8 != 0) b8 = b8 xor v
            }
            val t = Gf16.mulX(b8) xor b4
            val t1 = Gf16.mulX(t) xor b2
            val r = Gf16.mulX(t1) xor b1
            Gf16.writeLE64(y, k * 8, r)
        }
    }

    private fun addBucket(bucket: LongArray, idx: Int, c: Int) {
        val b = c * 4; val p = idx * 4
        bucket[b] = bucket[b] xor pk[p]
        bucket[b + 1] = bucket[b + 1] xor pk[p + 1]
        bucket[b + 2] = bucket[b + 2] xor pk[p + 2]
        bucket[b + 3] = bucket[b + 3] xor pk[p + 3]
    }
}

/*
 * Holds a secret key derived from a 32-byte seed and produces signatures from it. The constructor
 * derives the oil matrix, P1 and P2 through OvIs.SecretMatrices. It keeps the oil matrix both as
 * bytes and as 64 columns of six longs, and stores S as P2 updated by Linalg.trimatTimesO.
 * signCore hashes the message and salt to a target, searches for vinegar values that make the oil
 * system solvable, and assembles the signature; exportExpanded serializes the stored fields.
 * dispose zeroes every held array, after which exportExpanded and signCore throw.
 */
package com.brarator.crypto.uov

/**
 * UOV-Ip secret key. Holds the seed, oil matrix and derived secret maps until [dispose].
 */
class OvIsSecretKey(csk: ByteArray) {
    private val skSeed: ByteArray
    private val oBytes: ByteArray
    private val oCols: LongArray
    private val p1: LongArray
    private val s: LongArray
    @Volatile private var disposed = false

    init {
        require(csk.size == 32) { "csk must be 32 bytes." }
        skSeed = csk.copyOf()
        val pkSeed = ByteArray(16)
        val mats = OvIs.SecretMatrices.derive(csk, pkSeed)
        try {
            oBytes = mats.oBytes.copyOf()
            // Column j of the oil matrix occupies longs j*6 to j*6+5, that is 48 bytes or 96
            // elements: the length of the vinegar part that signCore adds it to.
            oCols = LongArray(64 * 6).also { for (i in it.indices) it[i] = Gf16.readLE64(oBytes, i * 8) }
            p1 = mats.p1
            s = mats.p2.copyOf()
            // Runs inside the try, so the derived matrices are cleared by the finally block even
            // if this step throws.
            Linalg.trimatTimesO(s, p1, mats.oMask, Linalg.TriMode.Symmetric)
        } finally { mats.clear() }
    }

    /** Export as uncompressed UOV-Ip-esk: sk_seed:32 || O:3072 || P1:148992 || S:196608. */
    internal fun exportExpanded(): ByteArray {
        throwIfDisposed()
        // 32 + 3072 + 148992 + 196608 = 348704. The P1 and S sizes are 4656 and 6144 entries of 32
        // bytes each.
        val r = ByteArray(348704)
        var off = 0
        skSeed.copyInto(r, off); off += 32
        oBytes.copyInto(r, off); off += 3072
        Gf16.storeVecs(p1, r, off); off += 148992
        Gf16.storeVecs(s, r, off)
        return r
    }

    fun dispose() {
        // Repeated calls return early, so the arrays are zeroed only once.
        if (disposed) return; disposed = true
        skSeed.fill(0); oBytes.fill(0); oCols.fill(0L); p1.fill(0L); s.fill(0L)
    }

    private fun throwIfDisposed() {
        if (disposed) throw IllegalStateException(
            "Cannot access a disposed object. Object name: 'OvIsSecretKey'.")
    }

    // ======================================================================
    // Sign-core: UOV-Ip signing with retry loop

    internal fun signCore(signature: ByteArray, message: ByteArray, salt: ByteArray): Boolean {
        // Requires salt to have at least 16 bytes and signature at least 96. signature is written
        // only on success, so a false return after 256 failed attempts leaves it unchanged.
        throwIfDisposed()
        val V = 96; val O = 64
        val y = ByteArray(32); val vinegar = ByteArray(48)
        val vMask = LongArray(V * 4)
        val acc = LongArray(O * 16)
        val mat = LongArray(O * 4)   // linear system: 64 rows × 4 lanes
        val r = LongArray(4)
        val rows = LongArray(O * 5)  // Gauss-Jordan rows: 64 × (4+1)
        val xO = ByteArray(32)
        val dom = ByteArray(1)

        OvIs.Shake.hash(y, message, salt)
        try {
            var solved = false
            for (attempt in 0 until 256) {
                if (solved) break
                // The attempt counter is hashed together with the seed, message and salt, so each
                // retry draws a different 96-element vinegar vector, and the sequence is
                // deterministic.
                dom[0] = attempt.toByte()
                OvIs.Shake.hash(vinegar, message, salt, skSeed, dom)

                // Expand vinegar into per-element masks: vMask[i*4+k] = mask(vinegar[i], k)
                for (i in 0 until V) {
                    val e = Gf16.getEle(vinegar, 0, i)
                    for (k in 0 until 4) vMask[i * 4 + k] = Gf16.mask(e, k)
                }

                // acc[j][16] += s[i*64*4 + j*4] * vinegar[i] for each i, j
                acc.fill(0L)
                for (i in 0 until V) {
                    val m0 = vMask[i * 4]; val m1 = vMask[i * 4 + 1]
                    val m2 = vMask[i * 4 + 2]; val m3 = vMask[i * 4 + 3]
                    val sBase = i * O * 4
                    for (j in 0 until O) {
                        Gf16.accumulateMasked(acc, j * 16, s, sBase + j * 4, m0, m1, m2, m3)
                    }
                }

                // Combine accumulated bit-planes into mat
                for (j in 0 until O) {
                    Gf16.combine(acc, j * 16, mat, j * 4)
                }

                // Evaluate quadratic part
                Linalg.quadTrimatEval(r, p1, vMask)

                // r = message_digest ^ r
                for (k in 0 until 4) r[k] = r[k] xor Gf16.readLE64(y, k * 8)

                // Build Gauss-Jordan augmented system (row j gathers nibble j of every column of mat)
                for (j in 0 until O) {
                    val w = j shr 4
                    val sh = (j and 0xF) * 4
                    var a0 = 0L; var a1 = 0L; var a2 = 0L; var a3 = 0L
                    for (i in 0 until 16) {
                        a0 = a0 or (((mat[i * 4 + w] ushr sh) and 0xFL) shl (i * 4))
                        a1 = a1 or (((mat[(i + 16) * 4 + w] ushr sh) and 0xFL) shl (i * 4))
                        a2 = a2 or (((mat[(i + 32) * 4 + w] ushr sh) and 0xFL) shl (i * 4))
                        a3 = a3 or (((mat[(i + 48) * 4 + w] ushr sh) and 0xFL) shl (i * 4))
                    }
                    rows[j * 5] = a0; rows[j * 5 + 1] = a1; rows[j * 5 + 2] = a2; rows[j * 5 + 3] = a3
                    rows[j * 5 + 4] = (r[w] shr sh) and 15L
                }

                if (Linalg.solveGaussJordan(rows)) {
                    xO.fill(0)
                    // After a successful solve, the fifth long of each row holds that row's
                    // solution element, which becomes element j of x_o.
                    for (j in 0 until O) Gf16.setEle(xO, j, (rows[j * 5 + 4] and 15L).toInt())
                    solved = true
                }
            }
            if (!solved) return false

            // signature[0..47] = vinegar ^ O·x_o, encoded as 6 little-endian 64-bit words
            val oAcc = LongArray(24)
            for (j in 0 until O) {
                val e = Gf16.getEle(xO, 0, j)
                val m0 = Gf16.mask(e, 0); val m1 = Gf16.mask(e, 1)
                val m2 = Gf16.mask(e, 2); val m3 = Gf16.mask(e, 3)
                for (k in 0 until 6) {
                    val c = oCols[j * 6 + k]
                    oAcc[k] = oAcc[k] xor (c and m0)
                    oAcc[k + 6] = oAcc[k + 6] xor (c and m1)
                    oAcc[k + 12] = oAcc[k + 12] xor (c and m2)
                    oAcc[k + 18] = oAcc[k + 18] xor (c and m3)
                }
            }
            // Same mulX fold as in the public map. oAcc holds four groups of six longs, one group
            // per mask index 0..3, and the three mulX steps weight them before the result is XORed
            // with the vinegar.
            for (k in 0 until 6) {
                val result = Gf16.mulX(oAcc[k + 18]) xor oAcc[k + 12]
                val result1 = Gf16.mulX(result) xor oAcc[k + 6]
                val result2 = Gf16.mulX(result1) xor oAcc[k]
                Gf16.writeLE64(signature, k * 8, result2 xor Gf16.readLE64(vinegar, k * 8))
            }
            oAcc.fill(0L)
            xO.copyInto(signature, V / 2)  // x_o at signature[48..79]
            salt.copyInto(signature, V / 2 + O / 2, 0, 16)  // salt at signature[80..95]
            return true
        } finally {
            // Runs on every exit, including exceptions, so no vinegar or intermediate system
            // outlives the call.
            vinegar.fill(0); xO.fill(0)
            vMask.fill(0L); acc.fill(0L); mat.fill(0L); r.fill(0L); rows.fill(0L)
        }
    }

}

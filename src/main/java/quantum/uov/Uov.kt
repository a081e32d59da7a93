/*
 * Implements an oil-and-vinegar multivariate signature whose field elements are single bytes.
 * generateKeyPair or importPrivateKey fills the central maps F and the transform T.
 * derivePublicAndInverse then computes each public matrix P_k = Tᵀ·F_k·T and also T⁻¹. The canSign
 * flag records whether F and T are present. sign fixes random vinegar values, solves the linear
 * system left for the oil values and maps the result through T⁻¹, while verify checks sᵀ·P_k·s
 * against each of the o hash bytes. Every matrix is n×n and row-major, with entry (i, j) at index
 * i*n+j.
 */
package quantum.uov

import quantum.IRandom
import quantum.SecureRandom

/**
 * Holds one key pair for the given parameters; rng supplies T, F and the vinegar values used in
 * signing.
 */
class Uov(private val p: UovParameters, private val rng: IRandom) {

    constructor(p: UovParameters) : this(p, SecureRandom())

    // Key material
    val centralMapF: Array<ByteArray> = Array(p.o) { ByteArray(p.n * p.n) }
    /**
     * Secret mixing matrix, exported together with F as the private key.
     */
    val transformT: ByteArray = ByteArray(p.n * p.n)
    /**
     * Kept so that sign can map an oil-vinegar solution back to a signature.
     */
    val transformTInv: ByteArray = ByteArray(p.n * p.n)
    /**
     * verify reads the full matrices, while exportPublicKey stores only their folded upper
     * triangles.
     */
    val publicKeyP: Array<ByteArray> = Array(p.o) { ByteArray(p.n * p.n) }

    // True once a private key has been generated or imported
    private var canSign = false

    /**
     * Generates both Private and Public keys.
     */
    fun generateKeyPair() {
        val n = p.n; val v = p.v; val o = p.o
        val flatT = ByteArray(n * n)
        val flatTInv = ByteArray(n * n)

        // 1. Generate and safely invert T
        do {
            // The whole matrix is redrawn until it inverts, so T always has an inverse before F is
            // built.
            rng.fill(flatT)
        } while (!MatrixMath.tryInvert(flatT, flatTInv, n))

        // Copy generated T to the public state
        flatT.copyInto(transformT)

        // 2. Generate central map F
        for (k in 0 until o) {
            // Only rows 0..v-1 get random entries and rows v..n-1 stay zero, so F has no
            // oil-by-oil products and becomes linear in the oil variables once the vinegar values
            // are fixed.
            centralMapF[k].fill(0)
            for (i in 0 until v) {
                for (j in 0 until v) {
                    centralMapF[k][i * n + j] = rng.getByte().toByte()
                }
                for (j in v until n) {
                    centralMapF[k][i * n + j] = rng.getByte().toByte()
                }
            }
        }

        // 3. Compute Public Matrix P and T^-1
        derivePublicAndInverse(flatT)

        // Signing is enabled only after P and T⁻¹ have been derived.
        canSign = true

        // Cleanup sensitive temporaries
        flatT.fill(0)
        flatTInv.fill(0)
    }

    /**
     * Derives P and T^-1 from F and T.
     * Used by both generateKeyPair and importPrivateKey.
     */
    private fun derivePublicAndInverse(flatT: ByteArray) {
        val n = p.n; val o = p.o
        val flatTInv = ByteArray(n * n)

        // For generateKeyPair this repeats an inversion that already succeeded; for
        // importPrivateKey it is the only invertibility check.
        if (!MatrixMath.tryInvert(flatT, flatTInv, n)) {
            // Rejects a corrupted (non-invertible) T
            throw IllegalStateException("Matrix T is not invertible.")
        }
        flatTInv.copyInto(transformTInv)

        val temp = ByteArray(n * n)
        val flatTTransposed = ByteArray(n * n)
        val flatP = ByteArray(n * n)

        // Tᵀ is needed because P_k = Tᵀ·F_k·T, which makes sᵀ·P_k·s equal xᵀ·F_k·x with x = T·s.
        MatrixMath.transpose(flatT, flatTTransposed, n)

        for (k in 0 until o) {
            // Two products per equation: first temp = Tᵀ·F_k, then flatP = temp·T.
            MatrixMath.multiply(flatTTransposed, centralMapF[k], temp, n, n, n)
            MatrixMath.multiply(temp, flatT, flatP, n, n, n)
            flatP.copyInto(publicKeyP[k])
        }

        // Cleanup
        flatTInv.fill(0)
        temp.fill(0)
        flatTTransposed.fill(0)
        flatP.fill(0)
    }

    /**
     * Packs the upper triangular part of all P matrices into a compressed ByteArray.
     */
    fun exportPublicKey(): ByteArray {
        val n = p.n
        // Each of the o matrices contributes n(n+1)/2 bytes; for ToyPoC (n = 8) that is 4·36 = 144
        // bytes.
        val size = p.o * ((n + 1) * n / 2)
        val pk = ByteArray(size)
        var cursor = 0

        for (k in 0 until p.o) {
            for (i in 0 until n) {
                for (j in i until n) {
                    if (i == j) {
                        pk[cursor++] = publicKeyP[k][i * n + i]
                    } else {
                        // Off-diagonal pairs are folded into one coefficient, because in xᵀ·P·x
                        // the entries (i, j) and (j, i) both multiply x_i·x_j, so only their field
                        // sum matters.
                        pk[cursor++] = GF256.add(
                            publicKeyP[k][i * n + j].toInt() and 0xFF,
                            publicKeyP[k][j * n + i].toInt() and 0xFF
                        ).toByte()
                    }
                }
            }
        }
        return pk
    }

    /**
     * Imports a compressed Public Key.
     */
    fun importPublicKey(pkBytes: ByteArray) {
        val n = p.n
        val expectedSize = p.o * ((n + 1) * n / 2)
        require(pkBytes.size == expectedSize) { "Invalid public key size. Expected $expectedSize bytes." }

        var cursor = 0
        for (k in 0 until p.o) {
            for (i in 0 until n) {
                for (j in i until n) {
                    // Folded sums go to the upper triangle and the lower triangle is cleared,
                    // which gives verify the same quadratic form as the exported P.
                    publicKeyP[k][i * n + j] = pkBytes[cursor++]
                    if (i != j) {
                        publicKeyP[k][j * n + i] = 0 // Enforce strict P structure
                    }
                }
            }
        }

        // Only a public key is loaded now, so signing is disabled
        canSign = false
    }

    /**
     * Exports the secret central map F and transform matrix T.
     */
    fun exportPrivateKey(): ByteArray {
        // Fails unless F and T were generated or imported.
        check(canSign) { "No private key loaded." }
        val n = p.n
        // Layout: the o matrices of F back to back, then T; for ToyPoC that is 4·64 + 64 = 320
        // bytes. P and T⁻¹ are not stored, since import rederives them.
        val size = p.o * (n * n) + (n * n)
        val sk = ByteArray(size)
        var cursor = 0

        for (k in 0 until p.o) {
            centralMapF[k].copyInto(sk, cursor)
            cursor += n * n
        }

        transformT.copyInto(sk, cursor)
        return sk
    }

    /**
     * Imports a Private Key and regenerates the necessary structures.
     */
    fun importPrivateKey(skBytes: ByteArray) {
        val n = p.n
        val expectedSize = p.o * (n * n) + (n * n)
        require(skBytes.size == expectedSize) { "Invalid private key size. Expected $expectedSize bytes." }
        // Cleared first, so an import that throws in derivePublicAndInverse leaves signing
        // disabled even though F and T have already been overwritten.
        canSign = false

        var cursor = 0
        for (k in 0 until p.o) {
            skBytes.copyInto(centralMapF[k], 0, cursor, cursor + (n * n))
            cursor += n * n
        }

        val flatT = ByteArray(n * n)
        skBytes.copyInto(flatT, 0, cursor, cursor + (n * n))
        flatT.copyInto(transformT)

        // Recomputes P and T⁻¹ from the imported bytes and throws if T is singular.
        derivePublicAndInverse(flatT)
        canSign = true

        // Cleanup
        flatT.fill(0)
    }

    /**
     * Signs a hash using the secret key (F and T).
     */
    fun sign(hash: ByteArray): ByteArray {
        check(canSign) { "Cannot sign! The Private Key was not imported or generated." }

        val v = p.v; val o = p.o; val n = p.n
        val signature = ByteArray(n)
        val vBar = ByteArray(v)
        val xOil = ByteArray(o)
        // Holds o rows of o oil coefficients, each followed by a right-hand-side column.
        val augmentedMatrix = ByteArray(o * (o + 1))
        val xTransformed = ByteArray(n)

        // Bounds how many fresh vinegar draws are tried when the oil system is singular.
        var attempts = 100

        try {
            while (--attempts > 0) {
                rng.fill(vBar)
                augmentedMatrix.fill(0)

                for (k in 0 until o) {
                    // Vinegar-by-vinegar terms become a constant once vBar is fixed.
                    var constantTerm = 0
                    for (i in 0 until v) {
                        for (j in 0 until v) {
                            val coeff = centralMapF[k][i * n + j]
                            constantTerm = GF256.add(constantTerm, GF256.multiply(coeff.toInt() and 0xFF, GF256.multiply(vBar[i].toInt() and 0xFF, vBar[j].toInt() and 0xFF)))
                        }
                    }

                    // The constant joins hash[k] by field addition, which this code also uses in
                    // place of subtraction.
                    val target = GF256.add(hash[k].toInt() and 0xFF, constantTerm)
                    augmentedMatrix[k * (o + 1) + o] = target.toByte()

                    for (j in 0 until o) {
                        var linearCoeff = 0
                        for (i in 0 until v) {
                            // Coefficient of oil variable j in equation k; only F[i][v+j]
                            // contributes, since rows v..n-1 of F are zero and hold no F[v+j][i]
                            // term.
                            linearCoeff = GF256.add(linearCoeff, GF256.multiply(centralMapF[k][i * n + v + j].toInt() and 0xFF, vBar[i].toInt() and 0xFF))
                        }
                        augmentedMatrix[k * (o + 1) + j] = linearCoeff.toByte()
                    }
                }

                // A singular system means these vinegar values give no unique oil solution, so the
                // loop draws new ones.
                if (solveLinearSystem(augmentedMatrix, o, o + 1, xOil)) {
                    vBar.copyInto(xTransformed)
                    xOil.copyInto(xTransformed, destinationOffset = v)

                    // Maps x = (vinegar, oil) through T⁻¹, so that T·signature = x and verify sees
                    // xᵀ·F_k·x = hash[k].
                    MatrixMath.multiply(transformTInv, xTransformed, signature, n, n, 1)
                    return signature
                }
            }
            throw IllegalStateException("Signing failed: no solvable linear system found after 100 vinegar attempts.")
        } finally {
            // Guarantees memory wiping on both normal return and exceptions
            vBar.fill(0)
            xOil.fill(0)
            augmentedMatrix.fill(0)
            xTransformed.fill(0)
        }
    }

    /**
     * Verifies a signature against a hash using the public key P.
     */
    fun verify(hash: ByteArray, signature: ByteArray): Boolean {
        val n = p.n; val o = p.o

        for (k in 0 until o) {
            var result = 0
            for (i in 0 until n) {
                for (j in 0 until n) {
                    val coeff = publicKeyP[k][i * n + j]
                    val term = GF256.multiply(coeff.toInt() and 0xFF, GF256.multiply(signature[i].toInt() and 0xFF, signature[j].toInt() and 0xFF))
                    result = GF256.add(result, term)
                }
            }
            // Returns at the first mismatching equation; only the first o hash bytes are compared,
            // and signature must hold n bytes.
            if (result != (hash[k].toInt() and 0xFF)) return false
        }
        return true
    }

    /**
     * Solves a linear system in-place on the provided augmented matrix.
     */
    private fun solveLinearSystem(aug: ByteArray, rows: Int, cols: Int, solution: ByteArray): Boolean {
        // Accumulates the pivot masks; it stays 255 only while every maskNonZero result is 255.
        var isInvertible = 255

        for (i in 0 until rows) {
            for (j in (i + 1) until rows) {
                // Row j is swapped into pivot row i only when the current pivot is zero and row j
                // is nonzero in column i. The swap uses an XOR mask over every lower row instead
                // of a branch.
                val pivotIsZero = GF256.maskZero(aug[i * cols + i].toInt() and 0xFF)
                val candidateNonZero = GF256.maskNonZero(aug[j * cols + i].toInt() and 0xFF)
                val swapMask = pivotIsZero and candidateNonZero

                for (c in i until cols) {
                    val temp = (aug[i * cols + c].toInt() xor aug[j * cols + c].toInt()) and swapMask
                    aug[i * cols + c] = (aug[i * cols + c].toInt() xor temp).toByte()
                    aug[j * cols + c] = (aug[j * cols + c].toInt() xor temp).toByte()
                }
            }

            isInvertible = isInvertible and GF256.maskNonZero(aug[i * cols + i].toInt() and 0xFF)
            // The pivot row is scaled so the diagonal becomes 1; a zero pivot is recorded in
            // isInvertible instead of stopping the loop.
            val invPiv = GF256.invert(aug[i * cols + i].toInt() and 0xFF)

            for (j in i until cols) {
                aug[i * cols + j] = GF256.multiply(aug[i * cols + j].toInt() and 0xFF, invPiv).toByte()
            }

            // Clears column i below the pivot by adding factor times the pivot row, which cancels
            // because the pivot is now 1.
            for (k in (i + 1) until rows) {
                val factor = aug[k * cols + i].toInt() and 0xFF
                for (j in i until cols) {
                    aug[k * cols + j] = GF256.add(aug[k * cols + j].toInt() and 0xFF, GF256.multiply(factor, aug[i * cols + j].toInt() and 0xFF)).toByte()
                }
            }
        }

        // Back substitution on the unit upper-triangular result: solution[i] = rhs_i + Σ
        // aug[i][j]·solution[j] for j > i.
        for (i in rows - 1 downTo 0) {
            solution[i] = aug[i * cols + cols - 1]
            for (j in (i + 1) until rows) {
                solution[i] = GF256.add(solution[i].toInt() and 0xFF, GF256.multiply(aug[i * cols + j].toInt() and 0xFF, solution[j].toInt() and 0xFF)).toByte()
            }
        }

        // solution is written even for a singular system, so callers must test this result before
        // using it.
        return isInvertible == 255
    }

    /**
     * Wipes state in RAM.
     */
    fun destroy() {
        // Clears all key material and disables signing until a key is generated or imported again.
        for (b in centralMapF) b.fill(0)
        transformT.fill(0)
        transformTInv.fill(0)
        for (b in publicKeyP) b.fill(0)
        canSign = false
    }
}

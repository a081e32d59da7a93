package quantum.mceliece

import quantum.IRandom
import quantum.SecureRandom
import quantum.hash.Keccak

/**
 * ClassicMcEliece - Full Implementation of Classic McEliece Key Generation, KEM
 *
 * This executes the Niederreiter Public-Key Encryption (PKE) based algorithms of Classic McEliece:
 * 1. Gen()        : Generates and systematizes the Public Key (T) and Secret Key (Goppa Code)
 * 2. Encapsulate(): Produces an error vector (e) and ciphertext (s = H*e)
 * 3. Decapsulate(): Decodes 'e' with Patterson's algorithm and a root search over the support L
 */
class ClassicMcEliece(
    private val p: McElieceParameters,
    private val rng: IRandom
) {
    // Public Key (T matrix)
    // Dimensions: (t*m) x (n - t*m)
    var publicKeyT: Array<ByteArray>? = null
        private set

    // Private Key (Goppa Polynomial G(x) and Field Order L)
    internal var secretGoppaPoly: Poly? = null
        private set

    var secretSupportL: IntArray? = null
        private set

    var secretHLeft: Array<ByteArray>? = null
        private set

    private var implicitRejectionS: ByteArray? = null

    private val gf = GF(p)

    constructor(p: McElieceParameters) : this(p, SecureRandom())

    /**
     * Implements Gen().
     * Generates the Goppa code, derives the H matrix, and performs Gaussian Elimination
     * to find the systematic public key.
     */
    fun generateKeyPair() {
        // Low m bits of each sort entry hold the index and the upper bits hold the random key. For
        // m = 12 the mask is 0xFFF, leaving 20 random bits.
        val mask = ((1 shl p.m) - 1).toUInt()
        while (true) {
            // 1. Generate a random monic irreducible Goppa Polynomial G(x) of degree t
            val gCoeffs = IntArray(p.t + 1)
            gCoeffs[p.t] = 1 // Monic
            for (i in 0 until p.t) {
                // Two random bytes masked to m bits give any field element, zero included. Only
                // the leading coefficient is fixed to 1.
                gCoeffs[i] = ((rng.getByte().toInt() and 0xFF) or ((rng.getByte().toInt() and 0xFF) shl 8)) and (gf.size - 1)
            }
            val g = Poly(gCoeffs)

            // A reducible g is discarded, and both g and L are drawn again.
            if (!Poly.isIrreducible(g, gf)) continue

            // 2. Generate the random subset L of the field F2^m
            val lSort = UIntArray(1 shl p.m)
            for (i in lSort.indices) {
                val rand32 = ((rng.getByte().toInt() and 0xFF) or
                        ((rng.getByte().toInt() and 0xFF) shl 8) or
                        ((rng.getByte().toInt() and 0xFF) shl 16) or
                        (rng.getByte().toInt() shl 24)).toUInt()
                // Random high bits act as sort key, the index 'i' sits in the low m bits
                lSort[i] = (rand32 and mask.inv()) or i.toUInt()
            }
            // All 2^m entries are sorted, not just n. Their low bits are all distinct, so no two
            // keys are equal and the result is a permutation of the whole field.
            CryptoSort.sort(lSort, lSort.size) // Constant-time sort
            // The first n elements of that permutation become L, so L holds n distinct field
            // elements.
            val support = IntArray(p.n) { (lSort[it] and mask).toInt() }

            // 3. Compute Parity-Check Matrix H over GF(2^m)
            // H is transformed into a binary matrix by mapping each field element to m rows

            val hBin = buildHBin(g, support)

            // 4. Systematic Transform (Gauss-Jordan)
            // Convert H to form [I | T]

            val systematized = BitMatrix.systematize(hBin)
            
            // A null result means H could not be brought to [I | T]. The whole key, g and L, is
            // then regenerated.
            if (systematized != null) {
                this.publicKeyT = systematized.tSys
                this.secretGoppaPoly = g
                this.secretSupportL = support
                this.secretHLeft = systematized.hLeft
                // Freshly generated keys carry no implicit-rejection value, so a later decoding
                // failure throws instead of returning a derived key.
                this.implicitRejectionS = null
                break // Success, key pair found
            }
        }
    }

    private fun buildHBin(g: Poly, support: IntArray): Array<ByteArray> {
        // Build H (t x n) over GF(2^m): each entry is an element in F2^m.
        val hGf = Array(p.t) { IntArray(p.n) }
        for (j in 0 until p.n) {
            val gEval = Poly.evaluate(g, support[j], gf)
            // For t >= 2 an irreducible g has no roots in GF(2^m), so keys from generateKeyPair
            // never reach this throw. An imported g and L can.
            if (gEval == 0) throw IllegalStateException("Root found in support L.")
            val invGEval = gf.inv(gEval)

            // Coefficients of (g(x) - g(alpha_j)) / (x - alpha_j) via synthetic division
            val c = IntArray(p.t)
            // g is monic, so the quotient's leading coefficient is 1, and each lower one is c[i] =
            // c[i+1]*alpha_j + g[i+1]. For t = 2 this gives c = (alpha_j + g_1, 1).
            c[p.t - 1] = 1
            for (i in p.t - 2 downTo 0) {
                c[i] = gf.add(gf.mul(c[i + 1], support[j]), g.c[i + 1])
            }
            for (i in 0 until p.t) {
                // Entry (i, j) of H is c_i / g(alpha_j).
                val hij = gf.mul(c[i], invGEval)
                hGf[i][j] = hij
            }
        }

        // Flatten into binary matrix
        // Each row i (0..t-1) expands into m binary rows of length n
        val hBin = Array(p.t * p.m) { ByteArray(p.n) }
        // Bit b of field element (i, j) goes to binary row i*m + b. tryDecodeErrorVector regroups
        // the syndrome in the same order.
        for (i in 0 until p.t) {
            for (j in 0 until p.n) {
                val element = hGf[i][j]
                for (bit in 0 until p.m) {
                    // Map bit-representation of the element to m consecutive rows
                    hBin[i * p.m + bit][j] = ((element shr bit) and 1).toByte()
                }
            }
        }
        return hBin
    }

    /**
     * Serializes the public key into a compressed, bit-packed byte array.
     * Total bits = (m*t) * (n - m*t)
     */
    fun exportPublicKey(): ByteArray {
        val pk = publicKeyT ?: throw IllegalStateException("No public key generated.")
        val rows = pk.size
        // pk[0] sets the column count, so all rows are taken to be the same length.
        val cols = pk[0].size
        // Bits are packed row by row, least significant bit first. Cursor 10 lands in byte 1, bit
        // 2, and unused bits of the last byte stay zero.
        val byteLength = (rows * cols + 7) / 8
        val bytes = ByteArray(byteLength)

        var cursor = 0
        for (i in 0 until rows) {
            for (j in 0 until cols) {
                if (pk[i][j].toInt() == 1) {
                    bytes[cursor / 8] = (bytes[cursor / 8].toInt() or (1 shl (cursor % 8))).toByte()
                }
                cursor++
            }
        }
        return bytes
    }

    /**
     * Load an existing Public Key matrix.
     */
    fun importPublicKey(pkBytes: ByteArray) {
        val mt = p.m * p.t
        val k = p.n - mt                   // number of columns of T
        // For m*t = 768 and k = 2720 this is 2088960 bits, or 261120 bytes.
        val expectedBytes = (mt * k + 7) / 8 // bit-pack: total bits → bytes

        if (pkBytes.size != expectedBytes) {
            throw IllegalArgumentException(
                "Invalid PK size. Expected $expectedBytes bytes."
            )
        }

        val pk = Array(mt) { ByteArray(k) }
        var cursor = 0
        for (i in 0 until mt) {
            for (j in 0 until k) {
                // Reads the same row-major, LSB-first order that exportPublicKey writes. Padding
                // bits in the last byte are ignored.
                pk[i][j] = ((pkBytes[cursor / 8].toInt() shr (cursor % 8)) and 1).toByte()
                cursor++
            }
        }
        // Only the public matrix is replaced; the secret fields keep whatever they held.
        publicKeyT = pk
    }

    /**
     * Serializes the Goppa polynomial, the support L, and the H_left matrix
     * to form the Secret Key.
     *
     * Size = 2*(t+1) + 2*n + ceil(m*t * m*t / 8)
     */
    fun exportPrivateKey(): ByteArray {
        val goppa = secretGoppaPoly ?: throw IllegalStateException("No private key generated.")
        val support = secretSupportL ?: throw IllegalStateException("No private key generated.")
        val hLeft = secretHLeft ?: throw IllegalStateException("No private key generated.")
        
        val mt = p.m * p.t
        // For m = 12, t = 64, n = 3488 the total is 130 + 6976 + 73728 = 80834 bytes.
        val hLeftBytes = (mt * mt + 7) / 8
        val polyBytes = (p.t + 1) * 2
        val supportBytes = p.n * 2
        val sk = ByteArray(polyBytes + supportBytes + hLeftBytes)
        
        var cursor = 0
        // 1. Export G(x) coefficients (2 bytes each, little-endian)
        for (i in 0..p.t) {
            val c = goppa.getCoeff(i)
            // Two little-endian bytes per value hold up to 16 bits. The monic leading coefficient
            // of g is written too.
            sk[cursor++] = (c and 0xFF).toByte()
            sk[cursor++] = ((c shr 8) and 0xFF).toByte()
        }
        
        // 2. Export L support (2 bytes each, little-endian)
        for (i in 0 until p.n) {
            val l = support[i]
            sk[cursor++] = (l and 0xFF).toByte()
            sk[cursor++] = ((l shr 8) and 0xFF).toByte()
        }
        
        // 3. Export H_left (bit-packed)
        var bitCursor = 0
        for (i in 0 until mt) {
            for (j in 0 until mt) {
                if (hLeft[i][j].toInt() == 1) {
                    // H_left bits start right after the support bytes, packed row-major and LSB
                    // first like the public key.
                    sk[cursor + (bitCursor / 8)] = (sk[cursor + (bitCursor / 8)].toInt() or (1 shl (bitCursor % 8))).toByte()
                }
                bitCursor++
            }
        }
        
        return sk
    }

    /**
     * Load an existing private key into the instance.
     * Required for Decapsulation.
     */
    fun importPrivateKey(skBytes: ByteArray) {
        val mt = p.m * p.t
        val hLeftBytes = (mt * mt + 7) / 8
        val polyBytes = (p.t + 1) * 2
        val supportBytes = p.n * 2
        val expectedSize = polyBytes + supportBytes + hLeftBytes
        
        if (skBytes.size != expectedSize) {
            throw IllegalArgumentException("Invalid SK size. Expected $expectedSize bytes.")
        }
        
        var cursor = 0
        
        // 1. Import G(x)
        val polyC = IntArray(p.t + 1)
        for (i in 0..p.t) {
            polyC[i] = (skBytes[cursor].toInt() and 0xFF) or ((skBytes[cursor + 1].toInt() and 0xFF) shl 8)
            cursor += 2
        }
        val tempG = Poly(polyC)
        
        // 2. Import L
        val tempL = IntArray(p.n)
        for (i in 0 until p.n) {
            val l = (skBytes[cursor].toInt() and 0xFF) or ((skBytes[cursor + 1].toInt() and 0xFF) shl 8)
            tempL[i] = l
            cursor += 2
        }
        
        // 3. Import H_left
        val tempHLeft = Array(mt) { ByteArray(mt) }
        var bitCursor = 0
        for (i in 0 until mt) {
            for (j in 0 until mt) {
                tempHLeft[i][j] = (((skBytes[cursor + (bitCursor / 8)].toInt() and 0xFF) shr (bitCursor % 8)) and 1).toByte()
                bitCursor++
            }
        }
        
        // Assign to secret properties
        secretGoppaPoly = tempG
        secretSupportL = tempL
        secretHLeft = tempHLeft
        // s is cleared because this format holds no implicit-rejection value. The public key is
        // not rebuilt and keeps its previous value.
        implicitRejectionS = null
    }

    /**
     * Import a NIST "Pure Goppa" private key.
     * Format: delta (32 bytes) + C (8 bytes) + g (t*2) + cond_bytes + s_bytes
     */
    fun importNistPrivateKey(skBytes: ByteArray) {
        val polyBytes = p.t * 2
        // cond holds one bit per switch of a Benes network on 2^m inputs: 2m - 1 layers of 2^(m-1)
        // switches. For m = 12 that is 23 * 2048 / 8 = 5888 bytes.
        val condBytes = (p.m * 2 - 1) * (1 shl (p.m - 1)) / 8
        val sBytes = p.n / 8
        // The fixed 40 bytes are the 32-byte delta and the 8-byte C.
        val expectedSize = polyBytes + 40 + condBytes + sBytes
        
        if (skBytes.size != expectedSize) {
            throw IllegalArgumentException("Invalid SK size. Expected $expectedSize bytes.")
        }
        
        var cursor = 32 // skip delta
        // Only the low four bytes of C are read; the high four are skipped by the cursor += 8
        // below.
        val c = (skBytes[cursor].toLong() and 0xFF) or
                ((skBytes[cursor + 1].toLong() and 0xFF) shl 8) or
                ((skBytes[cursor + 2].toLong() and 0xFF) shl 16) or
                ((skBytes[cursor + 3].toLong() and 0xFF) shl 24)
        
        // Any C whose low four bytes are not all ones is rejected.
        if (c != 0xFFFFFFFFL) {
            throw UnsupportedOperationException("Semi-systematic (\"f\") private keys are not supported.")
        }
        
        cursor += 8
        
        // 1. Import g
        val polyC = IntArray(p.t + 1)
        for (i in 0 until p.t) {
            polyC[i] = (skBytes[cursor].toInt() and 0xFF) or ((skBytes[cursor + 1].toInt() and 0xFF) shl 8)
            cursor += 2
        }
        // g is stored without its leading coefficient, so the monic 1 is restored here.
        polyC[p.t] = 1 // monic
        val tempG = Poly(polyC)
        
        // 2. Import cond
        val cond = skBytes.copyOfRange(cursor, cursor + condBytes)
        cursor += condBytes
        
        val tempL = BenesNetwork.recoverL(cond, p.m, p.n)
        
        // 3. Import s
        val rejectionS = skBytes.copyOfRange(cursor, cursor + sBytes)
        
        // Now we populate the PK and SK components mathematically
        val hBin = buildHBin(tempG, tempL)
        // g and L are fixed by the key, so unlike generateKeyPair there is no retry; failure
        // throws.
        val systematized = BitMatrix.systematize(hBin)
            ?: throw IllegalStateException("Failed to systematize mathematically rebuilt H matrix.")
            
        secretGoppaPoly = tempG
        secretSupportL = tempL
        secretHLeft = systematized.hLeft
        publicKeyT = systematized.tSys
        // Keeping s lets decapsulate return a key derived from s instead of throwing when decoding
        // fails.
        implicitRejectionS = rejectionS
    }

    /**
     * Encapsulate(PK) -> (Ciphertext, SessionKey)
     * 1. Generate a random error vector 'e' of length 'n' with Hamming weight exactly 't'
     * 2. Compute ciphertext: c = H * e
     */
    fun encapsulate(): Pair<ByteArray, ByteArray> {
        val pk = publicKeyT ?: throw IllegalStateException("Cannot Encapsulate without a Public Key!")
        
        // 1. Generate random vector of weight 't'
        val e = generateFixedWeightErrorVector()
        
        // 2. Ciphertext c = H * e.
        // Since H = [I | T_sys] and e = [e_left | e_right]:
        // c = e_left + (T_sys * e_right)
        val t_sys = pk // pk is rows x cols
        // The first m*t positions of e match the identity block of [I | T]; the remaining n - m*t
        // positions multiply T.
        val eLeft = ByteArray(p.m * p.t)
        val eRight = ByteArray(p.n - p.m * p.t)
        
        e.copyInto(eLeft, 0, 0, p.m * p.t)
        e.copyInto(eRight, 0, p.m * p.t, p.n)
        
        // c = eLeft + (t_sys * eRight)
        val tMultERight = BitMatrix.multiply(t_sys, eRight)
        val ciphertextBits = ByteArray(p.m * p.t)
        for (i in ciphertextBits.indices) {
            // Bitwise xor is addition over GF(2).
            ciphertextBits[i] = (eLeft[i].toInt() xor tMultERight[i].toInt()).toByte()
        }
        
        // Bit-pack ciphertext
        val packedCt = ByteArray((ciphertextBits.size + 7) / 8)
        // The ciphertext is ceil(m*t / 8) bytes, LSB first; m*t = 768 gives 96 bytes.
        for (i in ciphertextBits.indices) {
            if (ciphertextBits[i].toInt() == 1) {
                packedCt[i / 8] = (packedCt[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
        }
        // Session key: K = SHAKE256(0x01 || e || C), 32 bytes
        val packedE = packBits(e)
        // Prefix 0x01 marks a key from a decoded e, while decapsulate uses 0x00 with s on failure.
        // The two hash inputs therefore never coincide.
        val sessionKey = hashSessionKey(0x01, packedE, packedCt)
        
        return Pair(packedCt, sessionKey)
    }

    private fun generateFixedWeightErrorVector(): ByteArray {
        // Exact weight t vector sampling.

        val e = ByteArray(p.n)
        val ind = IntArray(p.t)
        while (true) {
            // When n equals 2^m every m-bit value is a valid index, so t draws suffice. Otherwise
            // 2t draws leave room for rejected values.
            val num = if (p.n == gf.size) {
                p.t
            } else {
                p.t * 2
            }
            val nums = ByteArray(num * 2)
            rng.fill(nums)
            var count = 0
            for (i in 0 until num) {
                if (count >= p.t) break
                // Two random bytes masked to m bits give a value in [0, 2^m); values >= n are
                // dropped.
                val candidate = ((nums[i * 2].toInt() and 0xFF) or ((nums[i * 2 + 1].toInt() and 0xFF) shl 8)) and (gf.size - 1)
                if (candidate < p.n) { // Rejection sample indices [0..n-1]
                    ind[count++] = candidate
                }
            }
            // Too many rejections cause a fresh batch to be drawn rather than topping up the
            // current one.
            if (count < p.t) continue // Didn't generate enough indices

            // Verify uniqueness, resample on duplicates
            var hasDup = false
            // Any repeated index discards the whole batch, so an accepted e has exactly t distinct
            // positions and weight t.
            for (i in 1 until p.t) {
                for (j in 0 until i) {
                    if (ind[i] == ind[j]) { hasDup = true; break }
                }
            }
            if (!hasDup) {
                for (k in 0 until p.t) {
                    e[ind[k]] = 1
                }
                return e
            }
        }
    }

    /**
     * Decapsulate(PrivateKey, Ciphertext) -> SessionKey
     * Decodes the weight-t error vector from the syndrome; if decoding fails,
     * the implicit rejection value s is hashed instead (when available).
     */
    fun decapsulate(ciphertext: ByteArray): ByteArray {
        if (secretGoppaPoly == null || secretSupportL == null || secretHLeft == null) {
            throw IllegalStateException("Cannot Decapsulate without a Private Key!")
        }

        val recoveredE = tryDecodeErrorVector(ciphertext)
        // Without s, failure throws. With s, the key is SHAKE256(0x00 || s || c), so the caller
        // gets 32 bytes either way.
        if (recoveredE == null) {
            val s = implicitRejectionS
                ?: throw IllegalStateException("Decapsulation failed: could not decode a weight-T error vector.")
            return hashSessionKey(0x00, s, ciphertext)
        }

        val packedE = packBits(recoveredE)
        // The ciphertext is hashed exactly as received, not re-packed from its bits.
        return hashSessionKey(0x01, packedE, ciphertext)
    }

    private fun tryDecodeErrorVector(ciphertext: ByteArray): ByteArray? {
        // 1. Extract ciphertext bits
        val unpackedCt = ByteArray(p.m * p.t)
        for (i in unpackedCt.indices) {
            // Only the first ceil(m*t / 8) bytes are read, and a shorter array throws
            // ArrayIndexOutOfBoundsException. Extra bytes are ignored here but are still hashed in
            // decapsulate.
            unpackedCt[i] = (1 and ((ciphertext[i / 8].toInt() and 0xFF) shr (i % 8))).toByte()
        }
        
        // 2. Compute Syndrome S
        val sBin = BitMatrix.multiply(secretHLeft!!, unpackedCt)
        
        // Convert sBin (mt bits) into t field elements
        val sCoeffs = IntArray(p.t)
        for (i in 0 until p.t) {
            var value = 0
            // Bit b of element i sits at index i*m + b, the same order buildHBin used to expand H.
            for (bit in 0 until p.m) value = value or (sBin[i * p.m + bit].toInt() shl bit)
            sCoeffs[i] = value
        }
        val s = Poly(sCoeffs)
        
        // 3. Compute T(x) = S^-1(x) mod G(x)
        // Use EEA to find S(x)*R(x) + G(x)*Q(x) = Gcd(S(x), G(x))
        // This gives R(x) such that S(x)*R(x) mod G(x) = 1
        
        val recoveredE: ByteArray
        var errorsFound = 0
        try {
            val eeaS = Poly.eea(secretGoppaPoly!!, s, 0, gf)
            val sInv = eeaS[2] // The coefficient for S(x)
            // With g irreducible and S nonzero the gcd is a nonzero constant, so scaling by its
            // inverse makes S*sInv = 1 mod g. A zero constant makes gf.inv throw
            // ArithmeticException, which is reported as failure below.
            val sInvScaled = Poly.mulScalar(sInv, gf.inv(eeaS[0].getCoeff(0)), gf) // Normalize by the constant gcd
            
            // 4. Square root step
            // v(x) = sqrt( (T(x) + x) mod G(x) )
            val vInner = Poly.add(sInvScaled, Poly(intArrayOf(0, 1)))
            val vInner1 = Poly.mod(vInner, secretGoppaPoly!!, gf)
            val v = Poly.sqrtMod(vInner1, secretGoppaPoly!!, p, gf)
            
            // 5. Find a(x) and b(x) such that a(x) = v(x)*b(x) mod G(x)
            // Run EEA on secretGoppaPoly, v up to t/2
            val eeaV = Poly.eea(secretGoppaPoly!!, v, p.t / 2, gf)
            val a = eeaV[0]
            val b = eeaV[2]
            
            // 6. Compute sigma(x) = a(x)^2 + x*b(x)^2
            val a2 = Poly.mul(a, a, gf)
            val b2 = Poly.mul(b, b, gf)
            val xb2 = Poly.mul(Poly(intArrayOf(0, 1)), b2, gf)
            // Each root of sigma among L marks an error position.
            val sigma = Poly.add(a2, xb2)
            
            // Find roots of sigma(x) among support L
            recoveredE = ByteArray(p.n)
            // All n support elements are evaluated, whatever number of roots has been found so
            // far.
            for (i in 0 until p.n) {
                val eval = Poly.evaluate(sigma, secretSupportL!![i], gf)
                if (eval == 0) {
                    recoveredE[i] = 1
                    errorsFound++
                }
            }
        } catch (_: ArithmeticException) {
            // An inversion of zero anywhere in decoding lands here and is reported as failure.
            return null
        }
        
        // 7. Verify Weight constraints
        if (errorsFound != p.t) {
            return null
        }
        
        return recoveredE
    }

    private fun packBits(bits: ByteArray): ByteArray {
        // Uses the same LSB-first layout as the public key and ciphertext; n = 3488 bits pack into
        // 436 bytes.
        val packed = ByteArray((bits.size + 7) / 8)
        for (i in bits.indices) {
            if (bits[i].toInt() == 1) {
                packed[i / 8] = (packed[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
        }
        return packed
    }

    /** Session key derivation: SHAKE256(prefix || x || c), 32 bytes. */
    private fun hashSessionKey(prefix: Int, middle: ByteArray, ciphertext: ByteArray): ByteArray {
        // The input is 1 + middle.size + ciphertext.size bytes, and the output is always 32 bytes.
        val input = ByteArray(1 + middle.size + ciphertext.size)
        input[0] = prefix.toByte()
        middle.copyInto(input, 1)
        ciphertext.copyInto(input, 1 + middle.size)
        return Keccak.shake256(input, 32)
    }
}

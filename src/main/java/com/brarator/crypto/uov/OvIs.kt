/*
 * Implements the OV-Is-pkc core: UOV over GF(16) with n = 160 variables, m = 64 equations and an
 * oil space of dimension o = 64, so v = 96 vinegar variables. Every coefficient of the public map
 * is one 64-element vector (32 bytes, one element per equation). A 32-byte secret seed expands by
 * SHAKE256 into a 16-byte public seed and the 96×64 oil matrix O; the public seed expands by
 * AES-128-CTR into P1 (upper-triangular 96×96, 4656 entries) and P2 (96×64, 6144 entries).
 * keyGen publishes the public seed with P3 = Upper(Oᵀ(P1·O + P2)) (2080 entries): 16 + 66560 =
 * 66576 bytes. A signature is the 160-element solution (80 bytes) followed by a 16-byte salt.
 */
package com.brarator.crypto.uov

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.SICBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * OV-Is-pkc key generation, signing and verification. Expanded keys live in [OvIsSecretKey] and
 * [OvIsPublicKey]; the matrix kernels are in [Linalg].
 */
object OvIs {
    private const val V = 96
    private const val O = 64
    /** Bytes of one coefficient: 64 elements, one per equation. */
    private const val VecBytes = 32
    private const val P1Entries = V * (V + 1) / 2
    private const val P2Entries = V * O
    private const val P3Entries = O * (O + 1) / 2
    private const val PkSeedBytes = 16
    private const val SkSeedBytes = 32
    private const val SaltBytes = 16
    private const val SigBytes = (V + O) / 2 + SaltBytes
    /** Bytes of one value of the public map or of a message target: 64 elements. */
    private const val TargetBytes = O / 2
    /** Bytes of O: 64 columns of 96 elements, each column 48 bytes. */
    private const val OBytes = V * O / 2

    /**
     * Index of the diagonal entry `(i, i)` of the packed upper-triangular 96×96 P1: row `i` starts
     * after rows `0..i-1` of lengths `96, 95, ...`.
     */
    internal val P1RowStart = IntArray(V) { i -> i * V - i * (i - 1) / 2 }

    private val random = SecureRandom()

    /**
     * Makes a key pair and returns `(compressed public key, secret seed)`: 66576 and 32 bytes.
     */
    fun keyGen(): Pair<ByteArray, ByteArray> {
        val csk = ByteArray(SkSeedBytes).also { random.nextBytes(it) }
        val pkSeed = ByteArray(PkSeedBytes)
        val mats = SecretMatrices.derive(csk, pkSeed)
        val s1 = mats.p2.copyOf()
        val p3 = LongArray(P3Entries * 4)
        try {
            // s1 = P1·O + P2 (P1 upper-triangular with its diagonal), then P3 = Upper(Oᵀ·s1), which
            // makes the public map vanish on every vector (O·x, x) of the oil space.
            Linalg.trimatTimesO(s1, mats.p1, mats.oMask, Linalg.TriMode.Upper)
            Linalg.upperOtrTimesMat(p3, mats.oMask, s1)
            val cpk = ByteArray(PkSeedBytes + P3Entries * VecBytes)
            pkSeed.copyInto(cpk)
            Gf16.storeVecs(p3, cpk, PkSeedBytes)
            return cpk to csk
        } finally {
            s1.fill(0L)
            mats.clear()
            mats.p1.fill(0L)
        }
    }

    /** Signs [message] with a fresh random salt; the result is 96 bytes. */
    fun sign(key: OvIsSecretKey, message: ByteArray): ByteArray {
        val signature = ByteArray(SigBytes)
        val salt = ByteArray(SaltBytes).also { random.nextBytes(it) }
        if (!key.signCore(signature, message, salt)) {
            throw IllegalStateException("No solvable vinegar assignment was found.")
        }
        return signature
    }

    /**
     * True when the public map of the signature's first 160 elements equals SHAKE256 of the
     * message and the salt in its last 16 bytes.
     */
    fun verify(key: OvIsPublicKey, message: ByteArray, signature: ByteArray): Boolean {
        val target = ByteArray(TargetBytes)
        Shake.hash(target, message, signature.copyOfRange(SigBytes - SaltBytes, SigBytes))
        val y = ByteArray(TargetBytes)
        key.publicMap(signature, y)
        return MessageDigest.isEqual(target, y)
    }

    /**
     * Fills `out[outOff until outOff + len]` with AES-128-CTR keystream under the 16-byte key at
     * `seed[seedOff]`, counter block starting at zero and incremented big-endian: the expansion
     * of the public seed into P1 followed by P2.
     */
    internal fun aes128CtrPublicInputs(seed: ByteArray, seedOff: Int, out: ByteArray, outOff: Int, len: Int) {
        val ctr = SICBlockCipher.newInstance(AESEngine.newInstance())
        ctr.init(true, ParametersWithIV(KeyParameter(seed, seedOff, PkSeedBytes), ByteArray(16)))
        // Keystream is the encryption of zeros, taken in chunks so no input as large as the
        // output is needed.
        val zeros = ByteArray(4096)
        var done = 0
        while (done < len) {
            val n = minOf(zeros.size, len - done)
            ctr.processBytes(zeros, 0, n, out, outOff + done)
            done += n
        }
    }

    /** SHAKE256 over the concatenation of its inputs. */
    internal object Shake {
        /** Fills [out] with SHAKE256 of `parts[0] || parts[1] || ...`. */
        fun hash(out: ByteArray, vararg parts: ByteArray) {
            val sh = ManagedShake256()
            try {
                for (p in parts) sh.absorb(p)
                sh.squeeze(out)
            } finally {
                sh.clear()
            }
        }
    }

    /**
     * The matrices a secret seed expands to: O as bytes (column `j` at bytes `48j..48j+47`) and as
     * premultiplied masks (`oMask[(i·64 + j)·4 + k]` = mask of bit `k` of `O[i][j]`), P1 and P2.
     */
    internal class SecretMatrices(
        val oBytes: ByteArray,
        val oMask: LongArray,
        val p1: LongArray,
        val p2: LongArray,
    ) {
        /**
         * Zeroes O in both forms and P2. P1 is public and left intact: [OvIsSecretKey] keeps that
         * array itself.
         */
        fun clear() {
            oBytes.fill(0)
            oMask.fill(0L)
            p2.fill(0L)
        }

        companion object {
            /**
             * Expands [csk] by SHAKE256 into the public seed, written to [pkSeed], followed by O;
             * then expands the public seed into P1 and P2.
             */
            fun derive(csk: ByteArray, pkSeed: ByteArray): SecretMatrices {
                val buf = ByteArray(PkSeedBytes + OBytes)
                Shake.hash(buf, csk)
                buf.copyInto(pkSeed, 0, 0, PkSeedBytes)
                val oBytes = buf.copyOfRange(PkSeedBytes, buf.size)
                buf.fill(0)
                val oMask = LongArray(V * O * 4)
                for (i in 0 until V) {
                    for (j in 0 until O) {
                        val e = Gf16.getEle(oBytes, j * (V / 2), i)
                        for (k in 0 until 4) oMask[(i * O + j) * 4 + k] = Gf16.mask(e, k)
                    }
                }
                val p1p2 = ByteArray((P1Entries + P2Entries) * VecBytes)
                aes128CtrPublicInputs(pkSeed, 0, p1p2, 0, p1p2.size)
                val p1 = Gf16.loadVecs(p1p2, 0, P1Entries * VecBytes)
                val p2 = Gf16.loadVecs(p1p2, P1Entries * VecBytes, P2Entries * VecBytes)
                return SecretMatrices(oBytes, oMask, p1, p2)
            }
        }
    }
}

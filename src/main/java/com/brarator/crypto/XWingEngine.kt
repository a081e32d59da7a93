/*
 * Implements the X-Wing hybrid KEM: an ML-KEM-768 encapsulation and an X25519 exchange run side by
 * side, and their two 32-byte secrets are hashed together with SHA3-256. A private key is only a
 * 32-byte seed, and expand derives both halves' keys from it on every use, so generateKeyPair,
 * publicKeyFromSeed and decapsulate share one derivation. encapsulate draws 64 random bytes and
 * hands them to encapsulateDerand, where bytes 0..31 drive ML-KEM and bytes 32..63 become the
 * ephemeral X25519 secret. Public keys and ciphertexts are fixed-length concatenations split at
 * the ML-KEM boundary, and temporary secrets are overwritten with zeros once used.
 */
package com.brarator.crypto

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptographicException
import com.brarator.protocol.IKemEngine
import com.brarator.protocol.Keccak
import com.brarator.protocol.KemEncapsulation
import com.brarator.protocol.KemKeyPair
import com.brarator.protocol.SecureRng
import kotlin.jvm.JvmStatic
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * The KEM engine: X-Wing — ML-KEM-768 combined with X25519.
 *
 * The X25519 half uses BouncyCastle's pure-Java `X25519`. The ML-KEM-768 half is built directly on
 * BouncyCastle's `MLKEMGenerator` / `MLKEMExtractor` core primitives, so encapsulation can take
 * its randomness from the caller-supplied `eseed`.
 *
 * The private key is a 32-byte seed `sk`; `SHAKE-256(sk, 96)` expands it into ML-KEM-768's 64-byte
 * FIPS 203 `d || z` keygen seed and the 32-byte X25519 secret. The public key is
 * `ML-KEM-768 public key (1184) || X25519 public key (32)`.
 */
class XWingEngine : IKemEngine {

    /**
     * The returned private key is the raw seed itself; the public key is rebuilt from it through
     * expand, the same path decapsulate takes later.
     */
    override fun generateKeyPair(): KemKeyPair {
        val sk = SecureRng.getBytes(SeedLength)
        return KemKeyPair(publicKeyFromSeed(sk), sk)
    }

    override fun encapsulate(publicKey: ByteArray): KemEncapsulation {
        // The finally block wipes the random seed even when encapsulateDerand throws, for example
        // on a public key of the wrong length.
        val eseed = SecureRng.getBytes(EseedLength)
        return try {
            encapsulateDerand(publicKey, eseed)
        } finally {
            eseed.fill(0)
        }
    }

    override fun encapsulateDerand(publicKey: ByteArray, eseed: ByteArray): KemEncapsulation {
        if (publicKey.size != PublicKeyLength) {
            throw CryptographicException("X-Wing public key must be $PublicKeyLength bytes")
        }
        if (eseed.size != EseedLength) {
            throw CryptographicException("X-Wing eseed must be $EseedLength bytes")
        }
        val pkM = publicKey.copyOfRange(0, MlKemPublicLength)
        val pkX = publicKey.copyOfRange(MlKemPublicLength, PublicKeyLength)

        // FIPS 203 ML-KEM encapsulation-key modulus check on the ML-KEM half of the public key.
        if (!mlKemModulusCheck(pkM)) {
            throw CryptographicException("ML-KEM-768 public key fails the FIPS 203 modulus check")
        }

        // The upper half of the eseed is the ephemeral X25519 scalar: ctX is its public point and
        // ssX its shared secret with the recipient's pkX, and the scalar is wiped right after both
        // uses.
        val ekX = eseed.copyOfRange(32, 64)
        val ctX = ByteArray(X25519Length)
        val ssX = ByteArray(X25519Length)
        X25519.scalarMultBase(ekX, 0, ctX, 0)
        X25519.scalarMult(ekX, 0, pkX, 0, ssX, 0)
        ekX.fill(0)

        // ML-KEM-768 FIPS 203 encapsulate with derand = eseed[0:32]; runtime failures of the core
        // are reported as CryptographicException.
        val m = eseed.copyOfRange(0, 32)
        // A CryptographicException is rethrown unchanged ahead of the RuntimeException branch, so
        // it is not wrapped a second time.
        val result = try {
            MLKEMGenerator.internalGenerateEncapsulated(MLKEMPublicKeyParameters(SET, pkM), m)
        } catch (e: CryptographicException) {
            throw e
        } catch (e: RuntimeException) {
            throw CryptographicException("ML-KEM-768 encapsulation failed", e)
        } finally {
            m.fill(0)
        }
        val ctM = result.encapsulation
        val ssM = result.secret
        // The ML-KEM secret is compared with X25519Length because both halves must feed 32-byte
        // secrets into the combiner.
        if (ctM.size != MlKemCiphertextLength || ssM.size != X25519Length) {
            throw CryptographicException("ML-KEM-768 encapsulation produced unexpected lengths")
        }
        // Besides the two secrets, only ctX and pkX enter the hash, so decapsulate reaches the
        // same value by passing the same four inputs from its side.
        val ss = combiner(ssM, ssX, ctX, pkX)
        ssM.fill(0); ssX.fill(0)
        return KemEncapsulation(ByteUtil.concat(ctM, ctX), ss)
    }

    override fun decapsulate(privateKey: ByteArray, ciphertext: ByteArray): ByteArray {
        // Only the ciphertext length is checked here; the private key length is enforced inside
        // expand.
        if (ciphertext.size != CiphertextLength) {
            throw CryptographicException("X-Wing ciphertext must be $CiphertextLength bytes")
        }
        val e = expand(privateKey)
        val ctM = ciphertext.copyOfRange(0, MlKemCiphertextLength)
        val ctX = ciphertext.copyOfRange(MlKemCiphertextLength, CiphertextLength)
        val ssM = MLKEMExtractor(e.skM).extractSecret(ctM)
        val ssX = ByteArray(X25519Length)
        X25519.scalarMult(e.skX, 0, ctX, 0, ssX, 0)
        val ss = combiner(ssM, ssX, ctX, e.pkX)
        ssM.fill(0); ssX.fill(0); e.skX.fill(0)
        return ss
    }

    /**
     * `true` when the key is exactly [PublicKeyLength] bytes and its ML-KEM-768 half passes
     * [mlKemModulusCheck].
     */
    override fun isValidPublicKey(publicKey: ByteArray): Boolean {
        if (publicKey.size != PublicKeyLength) return false
        return mlKemModulusCheck(publicKey.copyOfRange(0, MlKemPublicLength))
    }

    /**
     * Result of expand: the ML-KEM private parameters, the X25519 secret and both public halves;
     * whoever calls expand owns skX and zeroes it, as decapsulate and publicKeyFromSeed do.
     */
    private class Expanded(
        val skM: MLKEMPrivateKeyParameters,
        val skX: ByteArray,
        val pkM: ByteArray,
        val pkX: ByteArray,
    )

    companion object {
        const val SeedLength = 32
        const val EseedLength = 64
        /**
         * 1216 = 1184 + 32 and 1120 = 1088 + 32: each is the ML-KEM-768 part followed by the
         * 32-byte X25519 part.
         */
        const val PublicKeyLength = 1216
        const val CiphertextLength = 1120

        /** ML-KEM-768 (FIPS 203): EK = 1184, ciphertext = 1088. */
        private const val MlKemPublicLength = 1184
        private const val MlKemCiphertextLength = 1088
        private const val X25519Length = 32

        private val SET = MLKEMParameters.ml_kem_768

        /** `\.//^\` — X-Wing combiner label. */
        private val Label = byteArrayOf(0x5C, 0x2E, 0x2F, 0x2F, 0x5E, 0x5C)

        /** SHAKE-256(sk, 96)[0:64] || SHAKE-256(sk, 96)[64:96]. */
        private fun expand(seed: ByteArray): Expanded {
            if (seed.size != SeedLength) {
                throw CryptographicException("X-Wing private key must be $SeedLength bytes")
            }
            // The 96-byte output is split 64/32, bytes 0..63 forming the ML-KEM d||z seed and
            // bytes 64..95 the X25519 secret; f is wiped in finally even if building the
            // parameters throws.
            val f = Keccak.shake256(seed, 96)
            try {
                val dz = f.copyOfRange(0, 64)
                val skM = MLKEMPrivateKeyParameters(SET, dz)
                dz.fill(0)
                val skX = f.copyOfRange(64, 96)
                val pkX = ByteArray(X25519Length)
                X25519.scalarMultBase(skX, 0, pkX, 0)
                return Expanded(skM, skX, skM.publicKey, pkX)
            } finally {
                f.fill(0)
            }
        }

        /** `ML-KEM-768 public key (1184) || X25519 public key (32)`. */
        @JvmStatic
        fun publicKeyFromSeed(seed: ByteArray): ByteArray {
            // Only the two public halves are kept, so the X25519 secret is zeroed at once.
            val e = expand(seed)
            e.skX.fill(0)
            return ByteUtil.concat(e.pkM, e.pkX)
        }

        /** X-Wing combiner: `ss = SHA3-256(ss_M || ss_X || ct_X || pk_X || Label)`. */
        private fun combiner(ssM: ByteArray, ssX: ByteArray, ctX: ByteArray, pkX: ByteArray): ByteArray {
            val d = SHA3Digest(256)
            // The hashed input is 32 + 32 + 32 + 32 + 6 = 134 bytes and is wiped afterwards
            // because it holds both secrets.
            val buf = ByteUtil.concat(ssM, ssX, ctX, pkX, Label)
            d.update(buf, 0, buf.size)
            val out = ByteArray(32)
            d.doFinal(out, 0)
            buf.fill(0)
            return out
        }

        /**
         * The FIPS 203 ML-KEM encapsulation-key modulus check. Every 12-bit coefficient in the
         * first 1152 bytes of the ek must decode to a value `< q`. Values `>= q` are accumulated
         * rather than branched on. Returns `true` for structurally valid keys.
         */
        @JvmStatic
        fun mlKemModulusCheck(pkM: ByteArray): Boolean {
            if (pkM.size != MlKemPublicLength) return false
            val q = 3329
            var bad = 0
            var i = 0
            val vecBytes = 1152 // 12·k·256/8 with k = 3
            // The loop reads 384 groups of 3 bytes, each packing two 12-bit coefficients, for 768
            // = 3·256 coefficients; the last 32 bytes of the key lie outside it.
            while (i + 3 <= vecBytes) {
                val b0 = pkM[i].toInt() and 0xFF
                val b1 = pkM[i + 1].toInt() and 0xFF
                val b2 = pkM[i + 2].toInt() and 0xFF
                // Example: bytes 0x01, 0x23, 0x45 give c0 = 0x301 = 769 and c1 = 0x452 = 1106.
                val c0 = b0 or ((b1 and 0x0F) shl 8)
                val c1 = (b1 ushr 4) or (b2 shl 4)
                // Since c is at most 4095, q - 1 - c lies in -766..3328 and is negative exactly
                // when c >= q; c = 3328 gives 0, c = 3329 gives -1, and OR-ing keeps that sign
                // bit.
                bad = bad or (q - 1 - c0) or (q - 1 - c1) // sign bit set iff a coefficient is >= q
                i += 3
            }
            // One out-of-range coefficient anywhere leaves bad negative and makes the result
            // false.
            return bad >= 0
        }
    }
}

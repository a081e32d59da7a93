/*
 * Measures on the device whether the installed signature scheme, KEM, AES-GCM AEAD and SHAKE256
 * work, and how fast they run. run installs the default engines, records which signature and KEM
 * classes are in use as a fact, then runs four probes through ctx. Each probe times its operations
 * with timed and ends in pass or fail with a detail string of latencies and sizes. One random
 * 256-byte message is shared by the signature probe, while the other probes draw their own random
 * keys and data.
 */
package com.brarator.android.fieldtest

import com.brarator.crypto.CryptoInstaller
import com.brarator.protocol.Aead
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Keccak
import java.security.SecureRandom

/**
 * Crypto availability and speed on the phone.
 */
object CryptoProbe {
    /**
     * One generator supplies every probe's messages, keys and bulk data.
     */
    private val random = SecureRandom()

    /**
     * Runs block once and pairs its result with the System.nanoTime difference as converted by
     * Stats.ms; being inline, the block body sits directly in the caller, so no closure call is
     * timed.
     */
    private inline fun <T> timed(block: () -> T): Pair<T, Double> {
        val start = System.nanoTime()
        val value = block()
        return value to Stats.ms(System.nanoTime() - start)
    }

    fun run(ctx: Ctx) {
        // Called before describe and every probe, so the fact and all timings come after
        // installation.
        CryptoInstaller.installDefault()
        // describe's newlines become semicolons so the fact stays on one line, and the simple
        // class names show which implementations CryptoBridge hands out.
        ctx.fact("engines") {
            "${CryptoInstaller.describe().replace('\n', ';')} [signature " +
                "${CryptoBridge.uov.javaClass.simpleName}, KEM " +
                "${CryptoBridge.kem.javaClass.simpleName}]"
        }

        val message = ByteArray(256).also { random.nextBytes(it) }

        ctx.probe("sig.keygen/sign/verify") {
            val uov = CryptoBridge.uov
            val (pair, keygenMs) = timed { uov.generateKeyPair() }
            val signs = mutableListOf<Double>()
            var signature = ByteArray(0)
            // Ten timed signings, of which only the last signature is kept for the verification
            // and tamper checks.
            repeat(10) {
                val (s, t) = timed { uov.sign(pair.secretSeed, message) }
                signature = s
                signs += t
            }
            // The first verification is timed apart from the twenty that follow because its cost
            // is reported separately, but its result still counts toward allOk.
            val (firstVerifyOk, firstVerifyMs) = timed {
                uov.verify(pair.publicKey, message, signature)
            }
            val verifies = mutableListOf<Double>()
            var allOk = firstVerifyOk
            repeat(20) {
                val (ok, t) = timed { uov.verify(pair.publicKey, message, signature) }
                allOk = allOk && ok
                verifies += t
            }
            // Flipping the lowest bit of the first byte of a copy gives a signature one bit off,
            // leaving the original intact.
            val tampered = signature.clone().also { it[0] = (it[0].toInt() xor 0x01).toByte() }
            val tamperRejected = !uov.verify(pair.publicKey, message, tampered)
            val detail = "keygen ${Stats.num(keygenMs)} ms; sign ${Stats.latency(signs)}; " +
                "first verify (expands the key) ${Stats.num(firstVerifyMs)} ms; " +
                "cached verify ${Stats.latency(verifies)}; " +
                "pk ${pair.publicKey.size} B, sig ${signature.size} B"
            // Passes only when all 21 verifications accepted the real signature and the altered
            // one was rejected.
            if (allOk && tamperRejected) {
                pass(detail)
            } else {
                fail(
                    "verification wrong (valid accepted=$allOk, " +
                        "tampered rejected=$tamperRejected); $detail",
                )
            }
        }

        ctx.probe("kem.keygen/encaps/decaps") {
            val kem = CryptoBridge.kem
            val (pair, keygenMs) = timed { kem.generateKeyPair() }
            val enc = mutableListOf<Double>()
            val dec = mutableListOf<Double>()
            var roundTripOk = true
            // Each round encapsulates against the fresh public key and decapsulates with its
            // private key; one mismatch in ten rounds keeps roundTripOk false.
            repeat(10) {
                val (out, encMs) = timed { kem.encapsulate(pair.publicKey) }
                enc += encMs
                val (shared, decMs) = timed { kem.decapsulate(pair.privateKey, out.ciphertext) }
                dec += decMs
                roundTripOk = roundTripOk && shared.contentEquals(out.sharedSecret)
            }
            val detail = "keygen ${Stats.num(keygenMs)} ms; encaps ${Stats.latency(enc)}; " +
                "decaps ${Stats.latency(dec)}; pk ${pair.publicKey.size} B"
            if (roundTripOk) {
                pass(detail)
            } else {
                fail("decapsulated secret differs from the encapsulated one; $detail")
            }
        }

        ctx.probe("aead.aes-gcm 1 MB") {
            val key = ByteArray(32).also { random.nextBytes(it) }
            val data = ByteArray(1_000_000).also { random.nextBytes(it) }
            // Warm-up seal/open so the first timed iteration is not the cold path.
            Aead.open(key, Aead.seal(key, data))
            val seals = mutableListOf<Double>()
            val opens = mutableListOf<Double>()
            var roundTripOk = true
            repeat(5) {
                val (sealed, sMs) = timed { Aead.seal(key, data) }
                val (opened, oMs) = timed { Aead.open(key, sealed) }
                seals += sMs
                opens += oMs
                // A null from open counts as a failed round trip, the same as differing content.
                roundTripOk = roundTripOk && opened != null && opened.contentEquals(data)
            }
            // Five samples keep the lists non-empty; with 1,000,000 bytes per call, 1000 divided
            // by the median in milliseconds gives MB/s, so a 4 ms median reads as 250 MB/s.
            val sealMbps = 1000.0 / Stats.median(seals)!!
            val openMbps = 1000.0 / Stats.median(opens)!!
            val detail = "seal ${Stats.num(sealMbps)} MB/s (median ${Stats.num(Stats.median(seals)!!)} ms), " +
                "open ${Stats.num(openMbps)} MB/s (median ${Stats.num(Stats.median(opens)!!)} ms)"
            if (roundTripOk) pass(detail) else fail("round trip failed; $detail")
        }

        ctx.probe("hash.shake256 1 MB") {
            val data = ByteArray(1_000_000).also { random.nextBytes(it) }
            Keccak.shake256(data, 32) // warm-up
            // Only the times are kept; each call derives 32 output bytes from the whole
            // 1,000,000-byte input.
            val times = (1..5).map { timed { Keccak.shake256(data, 32) }.second }
            pass("${Stats.num(1000.0 / Stats.median(times)!!)} MB/s (median ${Stats.num(Stats.median(times)!!)} ms per MB)")
        }
    }
}

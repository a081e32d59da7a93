/*
 * Sets up and runs an encrypted pipe between two phones. Each side makes a key pair with
 * newKeyPair, checks the peer's encoded key with parsePublic, then calls derive with its role to
 * get a send key and a receive key. Each key drives a Channel: seal adds a counter header and GCM
 * tag, and open accepts only authentic frames whose counter is strictly higher than the last one
 * accepted.
 */
package com.brarator.android.fieldtest

import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.security.KeyFactory
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Pipe crypto on plain Android APIs: ephemeral P-256 ECDH over X.509 keys,
 * directional keys via SHA-256, AES-256-GCM with a counter nonce.
 */
internal object PipeCrypto {
    /**
     * 8-byte counter header plus the 16-byte GCM tag, so a sealed frame is always the plaintext
     * length plus 24.
     */
    const val OVERHEAD = 24
    /**
     * Largest encoded public key parsePublic will try to parse.
     */
    const val MAX_PUBLIC = 160

    class Keys(val send: ByteArray, val receive: ByteArray)

    fun newKeyPair(random: SecureRandom = SecureRandom()): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }.generateKeyPair()

    /** Validated: an empty, oversized, unparsable or non-256-bit key yields null. */
    fun parsePublic(bytes: ByteArray?): PublicKey? {
        if (bytes == null || bytes.isEmpty() || bytes.size > MAX_PUBLIC) return null
        return try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(bytes)) as ECPublicKey
            // Only 256-bit curves with a 256-bit order are accepted.
            if (key.params.curve.field.fieldSize != 256 ||
                key.params.order.bitLength() != 256
            ) null else key
        } catch (e: Throwable) {
            // Any parse or cast failure, including a key that is not EC, is reported as null
            // instead of an exception.
            null
        }
    }

    /**
     * Derive session keys; wrong peer keys derive wrong keys, so the first
     * decryption fails. The shared secret is wiped once the keys are derived.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun derive(
        mine: KeyPair,
        peer: PublicKey,
        iAmClient: Boolean,
        clientId: String,
        serverId: String,
    ): Keys {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(mine.private)
        agreement.doPhase(peer, true)
        val secret = agreement.generateSecret()
        // Both sides order the public keys by role, not by whose key it is, so both compute the
        // same digest input.
        val clientPub = if (iAmClient) mine.public.encoded else peer.encoded
        val serverPub = if (iAmClient) peer.encoded else mine.public.encoded
        // Only the direction label differs between the two derivations, so the c2s and s2c keys
        // are distinct and each direction has its own key.
        val c2s = deriveKey(secret, clientPub, serverPub, clientId, serverId, "c2s")
        val s2c = deriveKey(secret, clientPub, serverPub, clientId, serverId, "s2c")
        secret.fill(0)
        // My send key follows my role; the peer derives the same pair, swapped.
        return if (iAmClient) Keys(c2s, s2c) else Keys(s2c, c2s)
    }

    /**
     * Hashes a label, the shared secret, both encoded public keys and both ids with SHA-256. The
     * 32-byte digest is used directly as an AES-256 key.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun deriveKey(
        secret: ByteArray,
        clientPub: ByteArray,
        serverPub: ByteArray,
        clientId: String,
        serverId: String,
        dir: String,
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("brarator-fieldtest-pipe-$dir".toByteArray(Charsets.US_ASCII))
        digest.update(secret)
        digest.update(clientPub)
        digest.update(serverPub)
        digest.update(clientId.toByteArray(Charsets.US_ASCII))
        digest.update(serverId.toByteArray(Charsets.US_ASCII))
        return digest.digest()
    }

    private const val TAG_BITS = 128

    /**
     * One direction of encrypted traffic: the 8-byte counter travels as the
     * GCM AAD AND seeds the nonce — remove/replace/reorder all authenticate-fail,
     * and the strictly-increasing guard kills replays.
     */
    class Channel(private val key: ByteArray) {
        /**
         * Last counter this Channel sealed, or last counter it accepted in open.
         */
        private var counter = 0L

        fun seal(plain: ByteArray): ByteArray {
            // Incremented before use, so the first frame carries counter 1 and a fresh receiver,
            // whose counter starts at 0, accepts it.
            counter += 1
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, nonce(counter)),
            )
            val header = ByteArray(8)
            TestPacket.putLong(header, 0, counter)
            cipher.updateAAD(header)
            val body = cipher.doFinal(plain)
            // Frame layout: 8-byte counter, then ciphertext with the 16-byte tag appended by
            // doFinal.
            return header + body
        }

        fun open(frame: ByteArray?): ByteArray? {
            // Anything shorter than OVERHEAD cannot hold a header and a tag.
            if (frame == null || frame.size < OVERHEAD || frame.size > PipeFrames.MAX_FRAME) {
                return null
            }
            val n = TestPacket.getLong(frame, 0)
            // Gaps are allowed. Example: after accepting 5, frames 3 and 5 are rejected, but 9 is
            // accepted and then becomes the new floor.
            if (n <= counter) return null // replay / reorder
            val plain = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(TAG_BITS, nonce(n)),
                )
                cipher.updateAAD(frame, 0, 8)
                // Decrypts everything after the 8-byte header, and GCM checks the tag over both
                // the AAD and the ciphertext.
                cipher.doFinal(frame, 8, frame.size - 8)
            } catch (e: Throwable) {
                return null
            }
            counter = n // advance only on authentic frames
            return plain
        }

        private fun nonce(n: Long): ByteArray {
            // The counter is written at offset 4 of a 12-byte GCM nonce, so the first 4 bytes stay
            // zero.
            val nonce = ByteArray(12) // 32-bit zero prefix + counter
            TestPacket.putLong(nonce, 4, n)
            return nonce
        }
    }
}

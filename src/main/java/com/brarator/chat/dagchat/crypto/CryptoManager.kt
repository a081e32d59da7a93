/*
 * Groups AEAD sealing, labelled key derivation and key agreement for the chat DAG in one
 * singleton. Open paths turn any exception into null instead of throwing. The hybrid-secret
 * functions share lastClientPub: client decapsulation hashes against the value stored by the most
 * recent generate call, so that call must come first. Both McEliece paths pass their shared secret
 * through the same KDF label, so the two ends reach the same 32-byte key.
 */
package com.brarator.chat.dagchat.crypto

import com.brarator.chat.protocol.Aead
import com.brarator.chat.protocol.Hashes
import com.brarator.chat.protocol.Params
import quantum.mceliece.ClassicMcEliece
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference

object CryptoManager {

    private val rng = SecureRandom()

    /**
     * Holds only the latest value; a second generate call replaces it, and decapsulation then uses
     * the new one.
     */
    private val lastClientPub = AtomicReference<ByteArray?>()

    fun seal(key: ByteArray, plaintext: ByteArray): ByteArray = Aead.seal(key, plaintext)

    fun open(key: ByteArray, blob: ByteArray): ByteArray? =
        try { Aead.open(key, blob) } catch (e: Exception) { null }

    fun encryptPayloadGcm(key: ByteArray, plainText: String): String =
        Base64.getEncoder().encodeToString(Aead.seal(key, plainText.toByteArray(Charsets.UTF_8)))

    fun decryptPayloadGcm(key: ByteArray, cipherTextB64: String): String? = try {
        String(Aead.open(key, Base64.getDecoder().decode(cipherTextB64)), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    /**
     * The network key comes first in the concatenation, so swapping the arguments gives a
     * different key.
     */
    fun deriveEffectiveChannelKey(networkKey: ByteArray, channelKey: ByteArray): ByteArray =
        Hashes.kdf(networkKey + channelKey, "brarator/effective-channel", 32)

    fun generateHybridSharedSecretClientEphemeralPublicBytes(): ByteArray {
        val pub = ByteArray(32).also { rng.nextBytes(it) }
        lastClientPub.set(pub)
        return pub
    }

    /**
     * The secret is SHA-256 over ct followed by clientPub; decapsulateHybridSharedSecretClient
     * hashes in the same order.
     */
    fun generateHybridSharedSecretNetworkCapsule(clientPub: ByteArray): Pair<ByteArray, ByteArray> {
        val ct = ByteArray(32).also { rng.nextBytes(it) }
        return ct to sha256(ct + clientPub)
    }

    fun decapsulateHybridSharedSecretClient(kemCiphertext: ByteArray): ByteArray? {
        val pub = lastClientPub.get() ?: return null
        return sha256(kemCiphertext + pub)
    }

    fun deriveRendezvousKey(ephemeralKey: ByteArray, sharedSecret: ByteArray): ByteArray =
        Hashes.kdf(ephemeralKey + sharedSecret, "brarator/rendezvous/aes", 32)

    fun encapsulateFor(peerMcPub: ByteArray): Pair<ByteArray, ByteArray> {
        val kem = ClassicMcEliece(Params.MCELIECE)
        kem.importPublicKey(peerMcPub)
        val (ct, ss) = kem.encapsulate()
        return ct to Hashes.kdf(ss, "brarator/kem-master", 32)
    }

    fun decapsulate(kemCiphertext: ByteArray, myMcPriv: ByteArray): ByteArray {
        val kem = ClassicMcEliece(Params.MCELIECE)
        kem.importPrivateKey(myMcPriv)
        return Hashes.kdf(kem.decapsulate(kemCiphertext), "brarator/kem-master", 32)
    }
}

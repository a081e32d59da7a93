package com.brarator.chat.protocol

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.security.SecureRandom

/**
 * X25519 for the DH steps of [DoubleRatchet]: raw 32-byte keys, so a public key travels as the
 * message header.
 */
object Dh {
    class KeyPairRaw(val priv: ByteArray, val pub: ByteArray)

    private val rng = SecureRandom()

    fun generate(): KeyPairRaw = of(X25519PrivateKeyParameters(rng))

    /** Key pair from a 32-byte seed, so two parties who share the seed know it. */
    fun deterministic(seed: ByteArray): KeyPairRaw = of(X25519PrivateKeyParameters(seed, 0))

    private fun of(k: X25519PrivateKeyParameters) = KeyPairRaw(k.encoded, k.generatePublicKey().encoded)

    /** Raw X25519 shared secret of [priv] and [pub]. */
    fun agree(priv: ByteArray, pub: ByteArray): ByteArray {
        val a = X25519Agreement()
        a.init(X25519PrivateKeyParameters(priv, 0))
        val out = ByteArray(a.agreementSize)
        a.calculateAgreement(X25519PublicKeyParameters(pub, 0), out, 0)
        return out
    }

    /** The ratchet's DH input: the raw secret run through the SHAKE256 kdf. */
    fun hybrid(shared: ByteArray): ByteArray = Hashes.kdf(shared, "brarator/ratchet/dh", 32)
}

/*
 * Holds a node's identity as a UOV keypair fixed at construction, alongside an ML-KEM keypair that
 * replaceKem can swap. userHash is computed once from uovPub and sign always uses uovPriv, so
 * neither changes when the KEM keys are replaced. kemPubHash is recomputed on every read, so it
 * follows the current kemPub. generate keeps the UOV secret seed as uovPriv, so blobs passed to
 * fromBlobs are expected in that same form.
 */
package com.brarator.dag

import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes

/**
 * A node's signing identity: the UOV keys that ARE the identity,
 * plus a paired ML-KEM keypair for confidentiality. The kemPub/kemPriv pair is
 * mutable so the KEM keypair can be replaced without changing the identity;
 * uovPub/uovPriv never change.
 */
class Identity private constructor(
    val uovPub: ByteArray,
    val uovPriv: ByteArray,
    kemPub: ByteArray,
    kemPriv: ByteArray) {

    /** userHash = Hashes.id(uovPub). */
    val userHash: ByteArray = Hashes.id(uovPub)

    @Volatile
    var kemPub: ByteArray = kemPub
        private set

    /** The ML-KEM private key. */
    @Volatile
    var kemPriv: ByteArray = kemPriv
        private set

    /** Replaces both halves of the KEM keypair. */
    fun replaceKem(pub: ByteArray, priv: ByteArray) {
        kemPriv = priv
        kemPub = pub
    }

    /** Id(kemPub). */
    val kemPubHash: ByteArray
        get() = Hashes.id(kemPub)

    /**
     * Signing uses only the fixed UOV private key, so signatures made before and after a KEM
     * replacement check against the same uovPub.
     */
    fun sign(content: ByteArray): ByteArray = CryptoBridge.uov.sign(uovPriv, content)

    companion object {
        /** Generates a fresh identity (a UOV keypair + an ML-KEM keypair). */
        fun generate(): Identity {
            val u = CryptoBridge.uov.generateKeyPair()
            val m = CryptoBridge.kem.generateKeyPair()
            // The UOV secretSeed, not an expanded private key, is what becomes uovPriv.
            return Identity(u.publicKey, u.secretSeed, m.publicKey, m.privateKey)
        }

        /** Rebuilds an in-memory identity from raw key blobs. */
        fun fromBlobs(uovPub: ByteArray, uovPriv: ByteArray, kemPub: ByteArray, kemPriv: ByteArray): Identity =
            Identity(uovPub, uovPriv, kemPub, kemPriv)
    }
}

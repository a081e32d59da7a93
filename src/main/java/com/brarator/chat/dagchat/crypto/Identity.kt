/*
 * Wraps a TelaIdentity and passes each key, signing and KEM decapsulation straight through to it.
 * Because the constructor is private, instances come only from the companion: freshly generated,
 * or rebuilt from the four UOV and McEliece key blobs.
 */
package com.brarator.chat.dagchat.crypto

import com.brarator.chat.protocol.TelaIdentity

/**
 * An identity backed by [TelaIdentity]. [userHash] is the identity's public key hash.
 */
class Identity private constructor(val tela: TelaIdentity) {
    val userHash: ByteArray get() = tela.publicKeyHash
    val uovPub: ByteArray get() = tela.uovPub
    val mceliecePub: ByteArray get() = tela.mceliecePub
    val mceliecePubHash: ByteArray get() = tela.mceliecePubHash
    /**
     * Private keys are exported from tela on each read, not cached here.
     */
    val uovPriv: ByteArray get() = tela.exportUovPriv()
    val mceliecePriv: ByteArray get() = tela.exportMceliecePriv()

    fun sign(content: ByteArray): ByteArray = tela.sign(content)
    fun decapsulate(ct: ByteArray): ByteArray = tela.decapsulate(ct)

    companion object {
        fun generate(): Identity = Identity(TelaIdentity.generate())
        fun fromBlobs(uovPub: ByteArray, uovPriv: ByteArray, mcPub: ByteArray, mcPriv: ByteArray): Identity =
            Identity(TelaIdentity.fromBlobs(uovPub, uovPriv, mcPub, mcPriv))
    }
}

/*
 * Holds a transport identity made of a UOV key pair for signing and a Classic McEliece key pair
 * for key encapsulation. The identity can be generated fresh, wrapped around existing key objects,
 * or rebuilt from exported key blobs. Signing and self-verification both reduce content to a
 * 44-byte UOV target first, so the two must use the same length. publicKeyHash is computed once
 * from uovPub, while mceliecePubHash is recomputed on each read because the McEliece fields are
 * var.
 */
package com.brarator.chat.protocol

import quantum.mceliece.ClassicMcEliece
import quantum.uov.Uov

/** Transport identity: UOV signing + McEliece KEM. */
class TelaIdentity private constructor(
    val uov: Uov,
    var mceliece: ClassicMcEliece,
    val uovPub: ByteArray,
    var mceliecePub: ByteArray,
) {
    val publicKeyHash: ByteArray = Hashes.id(uovPub)
    val mceliecePubHash: ByteArray get() = Hashes.id(mceliecePub)

    /** Sign content over its 44-byte UOV target. */
    fun sign(content: ByteArray): ByteArray =
        uov.sign(Hashes.uovTarget(content, 44))

    /**
     * Checks a signature only against this identity's own UOV key.
     */
    fun verifySelf(content: ByteArray, sig: ByteArray): Boolean =
        uov.verify(Hashes.uovTarget(content, 44), sig)

    fun encapsulateTo(): Pair<ByteArray, ByteArray> = mceliece.encapsulate()
    fun decapsulate(ct: ByteArray): ByteArray = mceliece.decapsulate(ct)

    fun exportUovPriv(): ByteArray = uov.exportPrivateKey()
    fun exportMceliecePriv(): ByteArray = mceliece.exportPrivateKey()

    companion object {
        fun generate(): TelaIdentity {
            val uov = Uov(Params.UOV); uov.generateKeyPair()
            val mc = ClassicMcEliece(Params.MCELIECE); mc.generateKeyPair()
            return TelaIdentity(uov, mc, uov.exportPublicKey(), mc.exportPublicKey())
        }

        // Stores the given public bytes as they are, without checking that they match the key
        // objects.
        fun of(uov: Uov, mc: ClassicMcEliece, uovPub: ByteArray, mcPub: ByteArray) =
            TelaIdentity(uov, mc, uovPub, mcPub)

        // Only the UOV private key is imported, and uovPub is stored as passed, so publicKeyHash
        // depends on the caller supplying the matching public key.
        fun fromBlobs(uovPub: ByteArray, uovPriv: ByteArray, mcPub: ByteArray, mcPriv: ByteArray): TelaIdentity {
            val uov = Uov(Params.UOV); uov.importPrivateKey(uovPriv)
            val mc = ClassicMcEliece(Params.MCELIECE)
            mc.importPublicKey(mcPub)
            mc.importPrivateKey(mcPriv)
            return TelaIdentity(uov, mc, uovPub, mcPub)
        }
    }
}

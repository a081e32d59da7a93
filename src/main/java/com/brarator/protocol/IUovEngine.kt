/*
 * Declares a signature engine: key generation, signing from a secret seed, and verification
 * against a public key.
 */
package com.brarator.protocol

interface IUovEngine {
    fun generateKeyPair(): UovKeyPair

    fun sign(secretSeed: ByteArray, message: ByteArray): ByteArray

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
}

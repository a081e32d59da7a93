/*
 * Declares an ML-KEM engine abstraction, so callers can generate key pairs, encapsulate to a
 * public key, decapsulate ciphertext and check keys without tying themselves to one
 * implementation.
 */
package com.brarator.protocol

/** ML-KEM engine: key generation, encapsulation, decapsulation and public-key validation. */
interface IKemEngine {
    fun generateKeyPair(): KemKeyPair

    fun encapsulate(publicKey: ByteArray): KemEncapsulation

    /**
     * Deterministic form of encapsulate: the caller supplies the randomness as eseed.
     */
    fun encapsulateDerand(publicKey: ByteArray, eseed: ByteArray): KemEncapsulation

    /**
     * Returns the shared secret recovered from ciphertext with privateKey.
     */
    fun decapsulate(privateKey: ByteArray, ciphertext: ByteArray): ByteArray

    /** Returns true if [publicKey] is a valid ML-KEM encapsulation key. */
    fun isValidPublicKey(publicKey: ByteArray): Boolean
}

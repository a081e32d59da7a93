package com.brarator.chat.protocol

import quantum.hash.Keccak

/** SHAKE256-based hash primitives. */
object Hashes {
    /** 256-bit ID/commitment over [data]. */
    fun id(data: ByteArray): ByteArray = Keccak.shake256(data, 32)

    /** UOV target: [data] hashed to [o] bytes. */
    fun uovTarget(data: ByteArray, o: Int): ByteArray = Keccak.shake256(data, o)

    /** Label-prefixed KDF expanding [secret] into [len] bytes. */
    fun kdf(secret: ByteArray, label: String, len: Int): ByteArray =
        Keccak.shake256(label.toByteArray(Charsets.US_ASCII) + secret, len)
}

/*
 * Expands a 32-byte seed into the 64 bytes of KEM coins and passes them to a deterministic
 * encapsulation, so holders of the same seed encapsulating to one public key supply identical
 * coins.
 */
package com.brarator.protocol

/**
 * KEM master seeds: deterministic encapsulations in a group derive their coins
 * from one shared 64-byte expansion `KDF(seed, EseedLabel, 64)` of a 32-byte seed.
 */
object KemSeeds {
    /** Domain-separation label for a group's shared KEM coins. */
    const val EseedLabel = "brarator/kem-coins/v2"

    /** `KDF(seed, EseedLabel, 64)` - the 64-byte coins expansion. */
    fun eseed(seed: ByteArray): ByteArray {
        // Any other length, including empty, is rejected before the KDF runs.
        if (seed.size != 32) {
            throw CryptographicException("ring seed must be 32 bytes")
        }
        return Hashes.kdf(seed, EseedLabel, Params.KemEseed)
    }

    /** Encapsulate to [publicKey] with the group's shared coins. */
    fun encapsulateFromSeed(publicKey: ByteArray, seed: ByteArray): KemEncapsulation {
        val coins = eseed(seed)
        try {
            return CryptoBridge.kem.encapsulateDerand(publicKey, coins)
        } finally {
            // The coins are zeroed whether the encapsulation returns or throws.
            coins.fill(0)
        }
    }
}

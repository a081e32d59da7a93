package com.brarator.protocol

/** Raw UOV key material: public key and secret seed. */
class UovKeyPair(val publicKey: ByteArray, val secretSeed: ByteArray)

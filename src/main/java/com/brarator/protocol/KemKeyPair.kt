package com.brarator.protocol

/** A KEM key pair. */
class KemKeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

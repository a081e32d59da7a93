package com.brarator.protocol

/** A KEM encapsulation result: (ciphertext, shared secret). */
class KemEncapsulation(val ciphertext: ByteArray, val sharedSecret: ByteArray)

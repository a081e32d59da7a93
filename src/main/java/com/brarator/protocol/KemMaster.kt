package com.brarator.protocol

/** A KEM ciphertext together with the master secret derived from it. */
class KemMaster(val ciphertext: ByteArray, val master: ByteArray)

package com.brarator.chat.protocol

import quantum.uov.Uov

/** Build a UOV verifier bound to a peer's public key; verification errors count as invalid. */
fun uovVerifierFor(peerUovPub: ByteArray): (ByteArray, ByteArray) -> Boolean {
    val v = Uov(Params.UOV).apply { importPublicKey(peerUovPub) }
    return { target, sig -> try { v.verify(target, sig) } catch (e: Exception) { false } }
}

package com.brarator.chat.dagchat.crypto

import com.brarator.chat.protocol.Hashes
import com.brarator.chat.protocol.uovVerifierFor

/** Verifies a UOV signature over [content] against [peerUovPub]; any failure counts as invalid. */
object KeyCodec {
    fun uovVerify(peerUovPub: ByteArray, content: ByteArray, sig: ByteArray): Boolean =
        try {
            uovVerifierFor(peerUovPub)(Hashes.uovTarget(content, 44), sig)
        } catch (e: Exception) {
            false
        }
}

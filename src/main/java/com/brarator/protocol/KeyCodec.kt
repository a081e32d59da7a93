/*
 * Wraps UOV signature verification so callers always get a Boolean.
 */
package com.brarator.protocol

/** Key-related helpers. */
object KeyCodec {

    /**
     * UOV verify except any adapter failure is reported as "not valid" rather than
     * thrown, so callers treat a malformed signature the same as a bad one.
     */
    fun uovVerify(peerUovPublicKey: ByteArray, content: ByteArray, signature: ByteArray): Boolean {
        return try {
            CryptoBridge.uov.verify(peerUovPublicKey, content, signature)
        } catch (e: Exception) {
            false
        }
    }
}

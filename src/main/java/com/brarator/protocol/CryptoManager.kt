package com.brarator.protocol

/** High-level AES-GCM + KEM master-key helpers. */
object CryptoManager {

    /** AES-GCM sealed payload as raw bytes. */
    fun encryptPayloadGcmBytes(key: ByteArray, plaintext: ByteArray): ByteArray = Aead.seal(key, plaintext)

    /** AES-GCM sealed payload encoded as base64, from a UTF-8 string. */
    fun encryptPayloadGcm(key: ByteArray, plainText: String): String =
        b64(Aead.seal(key, utf8Bytes(plainText)))

    /** Null if the key is wrong (auth fails) or input is malformed. */
    fun decryptPayloadGcm(key: ByteArray, cipherTextBase64: String): String? {
        return try {
            Aead.open(key, unb64(cipherTextBase64))?.let { utf8String(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** Encapsulate a fresh master key to a peer's KEM public key. */
    fun encapsulateFor(peerKemPublicKey: ByteArray): KemMaster {
        val res = CryptoBridge.kem.encapsulate(peerKemPublicKey)
        return KemMaster(res.ciphertext, Hashes.kdf(res.sharedSecret, "brarator/kem-master/v2", 32))
    }

    fun decapsulate(kemCiphertext: ByteArray, myKemPrivateKey: ByteArray): ByteArray =
        Hashes.kdf(CryptoBridge.kem.decapsulate(myKemPrivateKey, kemCiphertext), "brarator/kem-master/v2", 32)
}

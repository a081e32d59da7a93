/*
 * Holds a node payload's envelope fields and converts them to and from JSON. Unlike the node JSON,
 * unset fields are left out, so the object carries only what a given envelope sets. fromJson reads
 * every key with a null fallback, so a key that was omitted comes back as a null field.
 * ciphertextBase64 and plaintextJson are already strings and are written as they are, not
 * base64-encoded again.
 */
package com.brarator.dag

import com.brarator.protocol.b64

/**
 * Payload envelope of a DAG node; byte fields are stored as base64 in its JSON form.
 */
class DagPayloadEnvelope(
    var type: String? = null,
    var networkIdHash: ByteArray? = null,
    var channelIdHash: ByteArray? = null,
    var targetUserHash: ByteArray? = null,
    var kemCiphertext: ByteArray? = null,
    var ratchetHeader: ByteArray? = null,
    var keyId: ByteArray? = null,
    var ciphertextBase64: String? = null,
    var plaintextJson: String? = null,
    var keyring: ByteArray? = null,
) {

    /** Always writes `type`; other fields are written only when set. */
    fun toJson(): String {
        // type is written even when it is null, so the object always holds at least that key.
        val obj = jsonObjectOf("type" to jv(type))
        // This local helper changes obj in place, so each call below adds one key to the same
        // object in the order called.
        fun addIfNotNull(name: String, value: String?) {
            if (value != null) obj[name] = jv(value)
        }
        addIfNotNull("networkIdHash", networkIdHash?.let(::b64))
        addIfNotNull("channelIdHash", channelIdHash?.let(::b64))
        addIfNotNull("targetUserHash", targetUserHash?.let(::b64))
        addIfNotNull("kemCiphertext", kemCiphertext?.let(::b64))
        addIfNotNull("ratchetHeader", ratchetHeader?.let(::b64))
        addIfNotNull("keyId", keyId?.let(::b64))
        // Only null is skipped, so an empty string is still written as a key.
        addIfNotNull("ciphertextBase64", ciphertextBase64)
        addIfNotNull("plaintextJson", plaintextJson)
        addIfNotNull("keyring", keyring?.let(::b64))
        return obj.toJsonString()
    }

    companion object {
        fun fromJson(json: String): DagPayloadEnvelope {
            // Throws IllegalArgumentException when the parse gives no object to read.
            val root = jsonParse(json)?.obj() ?: throw IllegalArgumentException("empty envelope json")
            // Byte fields are read back from base64, reversing the b64 calls in toJson, and the
            // two text fields are read as plain strings.
            return DagPayloadEnvelope(
                type = JsonUtil.stringOrNull(root, "type"),
                networkIdHash = JsonUtil.bytesOrNull(root, "networkIdHash"),
                channelIdHash = JsonUtil.bytesOrNull(root, "channelIdHash"),
                targetUserHash = JsonUtil.bytesOrNull(root, "targetUserHash"),
                kemCiphertext = JsonUtil.bytesOrNull(root, "kemCiphertext"),
                ratchetHeader = JsonUtil.bytesOrNull(root, "ratchetHeader"),
                keyId = JsonUtil.bytesOrNull(root, "keyId"),
                ciphertextBase64 = JsonUtil.stringOrNull(root, "ciphertextBase64"),
                plaintextJson = JsonUtil.stringOrNull(root, "plaintextJson"),
                keyring = JsonUtil.bytesOrNull(root, "keyring"),
            )
        }
    }
}

/*
 * Turns a signed entry into a JSON string and back; fromJson reads the same field names that
 * toJson writes, and the byte fields pass through b64 on the way out and unb64 on the way in.
 */
package com.brarator.chat.dagchat.dag

import org.json.JSONObject

/**
 * Signed dictionary entry. Serialised to JSON with all byte fields base64-encoded;
 * a missing signer hash is left out of the JSON object.
 */
data class DictEntry(
    val key: ByteArray,
    val networkIdHash: ByteArray,
    val value: ByteArray,
    val kind: Int,
    val signerHash: ByteArray?,
    val createdAt: Long,
    val expiresAt: Long,
    val uovSignature: ByteArray,
) {
    fun toJson(): String = JSONObject().apply {
        put("key", b64(key))
        put("networkIdHash", b64(networkIdHash))
        put("value", b64(value))
        put("kind", kind)
        // org.json's put removes the key when given null, so this is how the signer hash gets left
        // out.
        put("signerHash", if (signerHash != null) b64(signerHash) else null)
        put("createdAt", createdAt)
        put("expiresAt", expiresAt)
        put("uovSignature", b64(uovSignature))
    }.toString()

    companion object {
        fun fromJson(s: String): DictEntry {
            val j = JSONObject(s)
            // isNull is true for an absent key as well as a JSON null, so either yields a null
            // signerHash; any other missing field makes its getter throw JSONException.
            return DictEntry(
                key = unb64(j.getString("key")),
                networkIdHash = unb64(j.getString("networkIdHash")),
                value = unb64(j.getString("value")),
                kind = j.getInt("kind"),
                signerHash = if (j.isNull("signerHash")) null else unb64(j.getString("signerHash")),
                createdAt = j.getLong("createdAt"),
                expiresAt = j.getLong("expiresAt"),
                uovSignature = unb64(j.getString("uovSignature")),
            )
        }
    }
}

package com.brarator.chat.dagchat.dag

import org.json.JSONObject

/**
 * Wire envelope for a DAG chat payload, serialized to JSON with all
 * byte[] fields base64-encoded. Every field is optional.
 */
data class DagPayloadEnvelope(
	var type: String?              = null,
	var networkIdHash: ByteArray?  = null,
	var channelIdHash: ByteArray?  = null,
	var targetUserHash: ByteArray? = null,
	var mcelieceCiphertext: ByteArray? = null,
	var ratchetHeader: ByteArray?  = null,
	var ciphertextBase64: String? = null,
	/** JSON-serialized plaintext row carried alongside the envelope, or null. */
	var plaintextJson: String?     = null
) {
	/**
	 * Null fields are left out of the output entirely, because JSONObject.put with a null value
	 * removes the key instead of writing JSON null.
	 */
	fun toJson(): String {
		val o = JSONObject()
		o.put("type", type)
		o.put("networkIdHash",      networkIdHash?.let      { b64(it) })
		o.put("channelIdHash",      channelIdHash?.let      { b64(it) })
		o.put("targetUserHash",     targetUserHash?.let     { b64(it) })
		o.put("mcelieceCiphertext", mcelieceCiphertext?.let { b64(it) })
		o.put("ratchetHeader",      ratchetHeader?.let      { b64(it) })
		o.put("ciphertextBase64",   ciphertextBase64)
		o.put("plaintextJson",      plaintextJson)
		return o.toString()
	}

	companion object {
		/**
		 * isNull is true for a missing key as well as for JSON null. An empty string also yields
		 * null here, not an empty array.
		 */
		private fun bytesOrNull(o: JSONObject, k: String): ByteArray? =
			if (o.isNull(k)) null else o.optString(k, "").takeIf { it.isNotEmpty() }?.let { unb64(it) }

		/**
		 * Throws JSONException on malformed input. Any absent key becomes null.
		 */
		fun fromJson(s: String): DagPayloadEnvelope {
			val o = JSONObject(s)
			return DagPayloadEnvelope(
				type             = if (o.isNull("type")) null else o.optString("type"),
				networkIdHash      = bytesOrNull(o, "networkIdHash"),
				channelIdHash      = bytesOrNull(o, "channelIdHash"),
				targetUserHash     = bytesOrNull(o, "targetUserHash"),
				mcelieceCiphertext = bytesOrNull(o, "mcelieceCiphertext"),
				ratchetHeader      = bytesOrNull(o, "ratchetHeader"),
				ciphertextBase64   = if (o.isNull("ciphertextBase64")) null else o.optString("ciphertextBase64"),
				// The isNull guard keeps an explicit JSON null from being read
				// back as the literal string "null" by optString.
				plaintextJson      = if (o.isNull("plaintextJson")) null else o.optString("plaintextJson"),
			)
		}
	}
}

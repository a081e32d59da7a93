/*
 * Converts DAG node packets between this data class, a JSON string with base64 text for byte
 * fields, and the binary `TelaNode` wire format. `toJson` and `fromJson` round-trip every field,
 * including `idHash`. `encodeWire` leaves `idHash` out, and `decodeWire` leaves it null.
 * `decodeWire` maps user and network hashes through lookups passed in by the caller.
 */
package com.brarator.chat.dagchat.dag

import com.brarator.chat.protocol.TelaNode
import org.json.JSONObject

/** DAG node packet with JSON (base64 byte fields) and `TelaNode` wire forms. */
data class DagNodePacket(
    var idHash: ByteArray? = null, var networkIdHash: ByteArray? = null, var timestamp: Long = 0,
    var mother: ByteArray? = null, var father: ByteArray? = null, var userHash: ByteArray? = null,
    var payload: String? = null, var uovSignature: ByteArray? = null,
) {
    /**
     * `JSONObject.put` with a null value removes the key, so null byte fields are absent from the
     * output; `fromJson` reads an absent key as null, so they round-trip.
     */
    fun toJson(): String = JSONObject().apply {
        put("idHash", idHash?.b64()); put("networkIdHash", networkIdHash?.b64()); put("timestamp", timestamp)
        put("mother", mother?.b64()); put("father", father?.b64()); put("userHash", userHash?.b64())
        put("payload", payload); put("uovSignature", uovSignature?.b64())
    }.toString()

    /** Encodes via `TelaNode.encode` with the signature; requires `userHash` and `networkIdHash`. */
    fun encodeWire(): ByteArray = TelaNode.encode(
        TelaNode(
            userHash!!, networkIdHash!!,
            timestamp, mother, father,
            (payload ?: "").toByteArray(Charsets.UTF_8),
            uovSignature ?: ByteArray(0),
        ),
        true,
    )

    companion object {
        // An absent key, a JSON null or an empty string all give null. An empty byte array
        // therefore does not round-trip: `b64()` writes it as "" and it reads back as null.
        private fun JSONObject.bytesOrNull(k: String): ByteArray? =
            if (isNull(k)) null else optString(k, "").let { if (it.isEmpty()) null else it.unb64() }

        // `optLong` yields 0 for a missing timestamp, the same as the constructor default.
        fun fromJson(s: String): DagNodePacket = JSONObject(s).let { o ->
            DagNodePacket(
                o.bytesOrNull("idHash"), o.bytesOrNull("networkIdHash"), o.optLong("timestamp"),
                o.bytesOrNull("mother"), o.bytesOrNull("father"), o.bytesOrNull("userHash"),
                if (o.isNull("payload")) null else o.optString("payload"),
                o.bytesOrNull("uovSignature"),
            )
        }

        /** Decodes a wire packet via `TelaNode.decode`, keeping parent hashes as they are; `idHash` stays null. */
        fun decodeWire(
            data: ByteArray,
            resolveUser: (ByteArray) -> ByteArray?,
            resolveNetwork: (ByteArray) -> ByteArray?,
        ): DagNodePacket {
            val tn = TelaNode.decode(
                data, 112,
                resolveUser,
                resolveNetwork,
                { hash, _ -> hash },
            )
            // `encodeWire` sends a null payload as zero bytes, so it decodes here as "" rather
            // than null.
            return DagNodePacket(
                networkIdHash = tn.networkHash, timestamp = tn.timestamp,
                mother = tn.mother, father = tn.father, userHash = tn.userHash,
                payload = String(tn.payload, Charsets.UTF_8),
                uovSignature = tn.uovSignature,
            )
        }
    }
}

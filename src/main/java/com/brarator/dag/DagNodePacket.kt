/*
 * Converts a DAG node between a JSON text form and a binary wire form. The JSON pair, toJson and
 * fromJson, carries every field including idHash. The wire pair goes through TelaNode, which is
 * given no idHash, so a node passed through encodeWire and then decodeWire comes back with idHash
 * null. The fields are mutable and are read only when a conversion runs, so callers fill them
 * before encoding.
 */
package com.brarator.dag

import com.brarator.protocol.TelaNode
import com.brarator.protocol.b64
import com.brarator.protocol.utf8String

/**
 * A DAG node: JSON form with base64 byte fields, and wire form via [TelaNode].
 */
class DagNodePacket(
    var idHash: ByteArray? = null,
    var networkIdHash: ByteArray? = null,
    var timestamp: Long = 0,
    var mother: ByteArray? = null,
    var father: ByteArray? = null,
    var userHash: ByteArray? = null,
    var payload: String? = null,
    var uovSignature: ByteArray? = null,
) {

    /** Node JSON object (byte fields as base64, text fields as-is); every key is written, null or not. */
    fun toJson(): String {
        // Byte arrays go through b64 only when they are non-null, so a null field reaches jv as
        // null rather than as the encoding of an empty array, while timestamp is always written as
        // a number.
        return jsonObjectOf(
            "idHash" to jv(idHash?.let(::b64)),
            "networkIdHash" to jv(networkIdHash?.let(::b64)),
            "timestamp" to jv(timestamp),
            "mother" to jv(mother?.let(::b64)),
            "father" to jv(father?.let(::b64)),
            "userHash" to jv(userHash?.let(::b64)),
            "payload" to jv(payload),
            "uovSignature" to jv(uovSignature?.let(::b64)),
        ).toJsonString()
    }

    /**
     * Wire bytes of this node via [TelaNode.encode]. [userHash] and [networkIdHash] must be set;
     * a missing payload or signature is encoded as empty.
     */
    fun encodeWire(): ByteArray {
        // requireNotNull throws IllegalArgumentException before anything is encoded; mother and
        // father are passed on as nullable, while a null payload and an empty one both become zero
        // UTF-8 bytes, so after decodeWire such a payload reads back as "" rather than null.
        val node = TelaNode(
            userHash = requireNotNull(userHash),
            networkHash = requireNotNull(networkIdHash),
            timestamp = timestamp,
            mother = mother,
            father = father,
            payload = utf8(payload ?: ""),
            uovSignature = uovSignature ?: ByteArray(0),
        )
        return TelaNode.encode(node, true)
    }

    companion object {

        /** Parses a node JSON object; byte fields are read from base64. */
        fun fromJson(json: String): DagNodePacket {
            // Throws IllegalArgumentException when the parse yields null or the root is not turned
            // into an object.
            val root = jsonParse(json)?.obj() ?: throw IllegalArgumentException("empty node json")
            // Each field uses a JsonUtil reader with a null fallback, and timestamp falls back to
            // 0L, matching the constructor defaults.
            return DagNodePacket(
                idHash = JsonUtil.bytesOrNull(root, "idHash"),
                networkIdHash = JsonUtil.bytesOrNull(root, "networkIdHash"),
                timestamp = JsonUtil.longOr(root, "timestamp", 0L),
                mother = JsonUtil.bytesOrNull(root, "mother"),
                father = JsonUtil.bytesOrNull(root, "father"),
                userHash = JsonUtil.bytesOrNull(root, "userHash"),
                payload = JsonUtil.stringOrNull(root, "payload"),
                uovSignature = JsonUtil.bytesOrNull(root, "uovSignature"),
            )
        }

        /**
         * Decodes wire bytes using [TelaNode.decode], resolving user and network hashes through the
         * given callbacks. The result carries no idHash.
         */
        fun decodeWire(
            data: ByteArray,
            resolveUser: (ByteArray) -> ByteArray?,
            resolveNetwork: (ByteArray) -> ByteArray?,
        ): DagNodePacket {
            // resolveUser and resolveNetwork are forwarded unchanged, and the trailing callback
            // returns its first argument as given, ignoring the second, so that step applies no
            // resolution of its own.
            val node = TelaNode.decode(
                data,
                96,
                resolveUser,
                resolveNetwork,
                ) { hintOrFull, _ -> hintOrFull }
            // The payload bytes are turned back into a String with utf8String, the reverse of the
            // utf8 call in encodeWire.
            return DagNodePacket(
                idHash = null,
                networkIdHash = node.networkHash,
                timestamp = node.timestamp,
                mother = node.mother,
                father = node.father,
                userHash = node.userHash,
                payload = utf8String(node.payload),
                uovSignature = node.uovSignature,
                )
        }
    }
}

/*
 * DictEntry holds one signed dictionary entry and encodes it three ways: a binary wire form tagged
 * 178, a JSON form, and a domain-tagged byte string that the UOV signature covers. fromWire reads
 * fields in the exact order toWire writes them. When the first byte is not 178, fromWire hands the
 * input to fromJson instead. mutableKey hashes a separate domain tag with a topic and a signer.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Hashes
import com.brarator.protocol.Params
import com.brarator.protocol.b64
import com.brarator.protocol.utf8String
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter

/** A dictionary entry. */
data class DictEntry(
    val key: ByteArray,
    val networkIdHash: ByteArray,
    val value: ByteArray,
    val kind: Int,
    val topic: ByteArray?,
    val signerHash: ByteArray,
    val createdAt: Long,
    val expiresAt: Long,
    val uovSignature: ByteArray,
) {
    /** Canonical type-178 wire bytes. */
    fun toWire(): ByteArray {
        val w =
            WireWriter()
                .u8(178)
                .bytes(key)
                .bytes(networkIdHash)
                .u8(kind)
                .u8(if (topic == null) 0 else 1)
        // The topic flag byte written just above tells a reader whether this length-prefixed topic
        // follows, so a null topic adds no bytes here.
        if (topic != null) w.lenBytes(topic)
        // The signature is written last with no length prefix, and fromWire reads exactly 96 bytes
        // at that position.
        return w.bytes(signerHash).uvarint(createdAt).uvarint(expiresAt).lenBytes(value).bytes(uovSignature).toByteArray()
    }

    /** JSON form. */
    fun toJson(): String =
        jsonObjectOf(
            "key" to jv(b64(key)),
            "networkIdHash" to jv(b64(networkIdHash)),
            "value" to jv(b64(value)),
            "kind" to jv(kind),
            "topic" to jv(topic?.let { b64(it) }),
            "signerHash" to jv(b64(signerHash)),
            "createdAt" to jv(createdAt),
            "expiresAt" to jv(expiresAt),
            "uovSignature" to jv(b64(uovSignature)),
        ).toJsonString()

    /** The UOV-signed portion (everything except uovSignature). */
    fun signedContent(): ByteArray {
        // This domain tag differs from the one in mutableKey, so a signed content string and a
        // key-hash input never share the same prefix.
        val domain = ascii("brarator/dict/v2")
        val topicPart = topic ?: ByteArray(0)
        // A null topic is written as length -1 followed by no bytes, and an empty topic as length
        // 0. This keeps the two cases distinct in the signed bytes.
        return ByteUtil.concat(
            domain,
            byteArrayOf(kind.toByte()),
            key,
            networkIdHash,
            Params.leLong((topic?.size ?: -1).toLong()), topicPart,
            signerHash,
            Params.leLong(value.size.toLong()), value,
            Params.leLong(createdAt), Params.leLong(expiresAt),
        )
    }

    companion object {
        const val KindImmutable = 0
        const val KindMutable = 1
        const val MaxValue = 4096
        const val MaxTopic = 64

        fun fromWire(bytes: ByteArray): DictEntry {
            // Empty input, or input that does not start with the 178 tag, is decoded as UTF-8
            // JSON.
            if (bytes.isEmpty() || bytes[0].toInt() and 0xFF != 178) {
                return fromJson(utf8String(bytes))
            }
            val r = WireReader(bytes)
            r.u8()
            // The key, the network hash and the signer are each fixed at 32 bytes with no length
            // prefix.
            val key = r.bytes(32)
            val net = r.bytes(32)
            val kind = r.u8()
            val hasTopic = r.u8()
            // Any flag value other than 1 means no topic.
            val topic = if (hasTopic == 1) r.lenBytes() else null
            val signer = r.bytes(32)
            val createdAt = r.uvarint()
            val expiresAt = r.uvarint()
            val value = r.lenBytes()
            val sig = r.bytes(96)
            return DictEntry(key, net, value, kind, topic, signer, createdAt, expiresAt, sig)
        }

        fun fromJson(json: String): DictEntry {
            // A missing required field throws IllegalArgumentException naming that field. Missing
            // kind, createdAt and expiresAt default to 0, and a missing topic becomes null.
            val o = obj(jsonParse(json) ?: throw IllegalArgumentException("empty dict json"))
            return DictEntry(
                JsonUtil.bytesOrNull(o, "key") ?: throw IllegalArgumentException("key"),
                JsonUtil.bytesOrNull(o, "networkIdHash") ?: throw IllegalArgumentException("network"),
                JsonUtil.bytesOrNull(o, "value") ?: throw IllegalArgumentException("value"),
                JsonUtil.longOr(o, "kind", 0L).toInt(),
                JsonUtil.bytesOrNull(o, "topic"),
                JsonUtil.bytesOrNull(o, "signerHash") ?: throw IllegalArgumentException("signer"),
                JsonUtil.longOr(o, "createdAt", 0L),
                JsonUtil.longOr(o, "expiresAt", 0L),
                JsonUtil.bytesOrNull(o, "uovSignature") ?: throw IllegalArgumentException("signature"),
            )
        }

        /** Mutable-entry key: Id("brarator/dict-key/v2" || topic || signer). */
        fun mutableKey(topic: ByteArray, signer: ByteArray): ByteArray =
            Hashes.id(ByteUtil.concat(ascii("brarator/dict-key/v2"), topic, signer))
    }
}

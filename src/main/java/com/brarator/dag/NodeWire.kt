/*
 * Converts DAG node packets to and from a compact byte form. encode writes the 0xB1 marker, the
 * user and network hashes, the timestamp and a flag byte, then the optional parents, then either a
 * binary envelope from encodeEnvelope or the payload as length-prefixed UTF-8, and finally the
 * signature; decode reads the same order. encodeEnvelope returns null whenever its output could
 * not be turned back into the identical payload string, and encode then writes raw JSON instead.
 * decodeEnvelope rebuilds the envelope from its presence bits and re-serializes it to JSON.
 */
package com.brarator.dag

import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import com.brarator.protocol.utf8String

/**
 * Binary node wire format. A binary node starts with the type byte 0xB1; any
 * other first byte means the bytes are the node's JSON. Envelope payloads of a
 * known type whose JSON re-encodes exactly are written field by field behind a
 * presence mask, with networkIdHash omitted when it equals the node's network;
 * every other payload travels as its verbatim UTF-8 JSON.
 */
object NodeWire {
    /**
     * An entry's position in this array is its type byte on the wire, so reordering entries would
     * change the meaning of type bytes already encoded; decode rejects indices at or past the
     * array's size.
     */
    private val Types = arrayOf("NetworkMessage", "ChannelMessage", "KeyDelivery", "Keyring", "Objection", "Devices")
    private const val Binary = 0xB1

    fun encode(packet: DagNodePacket): ByteArray {
        val body = encodeEnvelope(packet.payload.orEmpty(), packet.networkIdHash!!)
        // Flag bits are 1 for mother present, 2 for father present and 4 for a binary envelope;
        // e.g. both parents plus a binary envelope gives 7.
        val flags = (if (packet.mother != null) 1 else 0) or (if (packet.father != null) 2 else 0) or
            (if (body != null) 4 else 0)
        val writer = WireWriter().u8(Binary).bytes(packet.userHash!!).bytes(packet.networkIdHash!!).uvarint(packet.timestamp).u8(flags)
        packet.mother?.let(writer::bytes)
        packet.father?.let(writer::bytes)
        if (body != null) {
            writer.bytes(body)
        } else {
            writer.lenBytes(utf8(packet.payload ?: ""))
        }
        // The signature is appended without a length prefix, and decode always reads 96 bytes
        // here.
        return writer.bytes(packet.uovSignature ?: ByteArray(0)).toByteArray()
    }

    fun decode(bytes: ByteArray): DagNodePacket {
        // Only non-empty input with a different first byte is parsed as JSON; empty input goes to
        // the binary reader.
        if (bytes.isNotEmpty() && bytes[0].toInt() and 0xff != Binary) {
            return DagNodePacket.fromJson(bytes.utf8String())
        }
        val reader = WireReader(bytes)
        reader.u8()
        val userHash = reader.bytes(32)
        val networkIdHash = reader.bytes(32)
        val timestamp = reader.uvarint()
        val flags = reader.u8()
        val mother = if (flags and 1 != 0) reader.bytes(32) else null
        val father = if (flags and 2 != 0) reader.bytes(32) else null
        val payload = if (flags and 4 != 0) decodeEnvelope(reader, networkIdHash) else reader.lenBytes().utf8String()
        return DagNodePacket(
            networkIdHash = networkIdHash,
            timestamp = timestamp,
            mother = mother,
            father = father,
            userHash = userHash,
            payload = payload,
            uovSignature = reader.bytes(96),
        )
    }

    private fun encodeEnvelope(payload: String, networkIdHash: ByteArray): ByteArray? {
        val envelope = try {
            DagPayloadEnvelope.fromJson(payload)
        } catch (e: Exception) {
            return null
        }
        val type = Types.indexOfFirst { it == envelope.type }
        val ciphertext = try {
            envelope.ciphertextBase64?.let(::unb64)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Returns null unless the type is known, the envelope re-serializes to exactly the given
        // string and the ciphertext base64 is canonical, so that decode can rebuild the same
        // payload text.
        if (type < 0 || envelope.toJson() != payload || ciphertext != null &&
            b64(ciphertext) != envelope.ciphertextBase64
        ) {
            return null
        }
        fun Boolean.bit(value: Int) = if (this) value else 0
        // Bit 1 marks a network hash equal to the node's, which is omitted and restored from the
        // node header; bit 2 marks a different one, written in full. The two bits are never both
        // set.
        val presence = (envelope.networkIdHash != null && networkIdHash.contentEquals(envelope.networkIdHash)).bit(1) or
            (envelope.networkIdHash != null && !networkIdHash.contentEquals(envelope.networkIdHash)).bit(2) or
            (envelope.channelIdHash != null).bit(4) or (envelope.targetUserHash != null).bit(8) or
            (envelope.kemCiphertext != null).bit(16) or (envelope.ratchetHeader != null).bit(32) or
            (envelope.keyId != null).bit(64) or (ciphertext != null).bit(128)
        // Hashes are written without length prefixes and read back as 32 bytes, so any other size
        // makes encode write JSON instead.
        envelope.networkIdHash?.let { if (it.size != 32) return null }
        envelope.channelIdHash?.let { if (it.size != 32) return null }
        envelope.targetUserHash?.let { if (it.size != 32) return null }
        // The third byte flags plaintextJson (1) and keyring (2); these two fields follow the
        // masked fields, in that order.
        val writer = WireWriter().u8(type).u8(presence)
            .u8((envelope.plaintextJson != null).bit(1) or (envelope.keyring != null).bit(2))
        if (presence and 2 != 0) {
            writer.bytes(envelope.networkIdHash!!)
        }
        if (presence and 4 != 0) {
            writer.bytes(envelope.channelIdHash!!)
        }
        if (presence and 8 != 0) {
            writer.bytes(envelope.targetUserHash!!)
        }
        if (presence and 16 != 0) {
            writer.lenBytes(envelope.kemCiphertext!!)
        }
        if (presence and 32 != 0) {
            writer.lenBytes(envelope.ratchetHeader!!)
        }
        if (presence and 64 != 0) {
            writer.lenBytes(envelope.keyId!!)
        }
        if (presence and 128 != 0) {
            writer.lenBytes(ciphertext!!)
        }
        envelope.plaintextJson?.let { writer.lenBytes(utf8(it)) }
        envelope.keyring?.let { writer.lenBytes(it) }
        return writer.toByteArray()
    }

    private fun decodeEnvelope(reader: WireReader, networkIdHash: ByteArray): String {
        val type = reader.u8()
        val presence = reader.u8()
        val plain = reader.u8()
        // Presence uses all eight bits, so only the type index and the unused bits of the
        // plaintext byte can be invalid; e.g. a plain value of 4 is rejected.
        require(type < Types.size && plain and 3.inv() == 0) { "unknown envelope type or field" }
        val envelope = DagPayloadEnvelope(Types[type]).apply {
            if (presence and 1 != 0) this.networkIdHash = networkIdHash
            if (presence and 2 != 0) this.networkIdHash = reader.bytes(32)
            if (presence and 4 != 0) channelIdHash = reader.bytes(32)
            if (presence and 8 != 0) targetUserHash = reader.bytes(32)
            if (presence and 16 != 0) kemCiphertext = reader.lenBytes()
            if (presence and 32 != 0) ratchetHeader = reader.lenBytes()
            if (presence and 64 != 0) keyId = reader.lenBytes()
            if (presence and 128 != 0) ciphertextBase64 = b64(reader.lenBytes())
            if (plain and 1 != 0) plaintextJson = reader.lenBytes().utf8String()
            if (plain and 2 != 0) keyring = reader.lenBytes()
        }
        return envelope.toJson()
    }
}

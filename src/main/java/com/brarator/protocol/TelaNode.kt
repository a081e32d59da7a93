/*
 * Defines a signed node that carries optional mother and father parent ids, and gives it three
 * byte layouts: the signed body, a compact wire frame, and the decoder for that frame.
 * contentToSign writes the full hashes after a domain tag, and computeId hashes that body through
 * Hashes.id, so the id does not depend on the signature. encode cuts the user and network hashes
 * to Hint bytes and the parents to ParentHint or IdLength bytes, then appends the signature.
 * decode reads the same field order and asks caller-supplied resolvers to turn the prefixes back
 * into full values. The frame stores no signature length, so decode must be given the length that
 * was actually written.
 */
package com.brarator.protocol

class TelaNode(
    val userHash: ByteArray,
    val networkHash: ByteArray,
    val timestamp: Long,
    val mother: ByteArray?,
    val father: ByteArray?,
    val payload: ByteArray,
    uovSignature: ByteArray?,
) {
    /** Set after construction; an absent signature becomes an empty array. */
    var uovSignature: ByteArray = uovSignature ?: ByteArray(0)

    companion object {
        // Width of each parent field when the frame is encoded with parentsFull.
        const val IdLength = 32
        // Number of leading bytes of userHash and networkHash that go on the wire.
        const val Hint = 3
        const val ParentHint = 8
        // Written only at the start of the signed body; the wire frame from encode never contains
        // it.
        private val NodeDomain = asciiBytes("brarator/node/v1")

        private const val FlagMother = 0x01
        private const val FlagFather = 0x02
        private const val FlagParentsFull = 0x04

        /** Body the signature covers (everything except the signature itself). */
        fun contentToSign(n: TelaNode): ByteArray {
            val w = WireWriter()
            w.bytes(NodeDomain)
            // Only the presence bits are set here, never FlagParentsFull, so the signed body is
            // the same however the node is later framed.
            var flags = 0
            if (n.mother != null) flags = flags or FlagMother
            if (n.father != null) flags = flags or FlagFather
            w.u8(flags)
            w.bytes(n.userHash)
            w.bytes(n.networkHash)
            w.uvarint(n.timestamp)
            // Parents are written at their stored length, without padding or truncation.
            n.mother?.let { w.bytes(it) }
            n.father?.let { w.bytes(it) }
            w.lenBytes(n.payload)
            return w.toByteArray()
        }

        /**
         * Hash of the content. Because the signature is not an input,
         * id(n) is identical before and after signing.
         */
        fun computeId(n: TelaNode): ByteArray = Hashes.id(contentToSign(n))

        /**
         * Wire frame: flags, userHash/networkHash truncated to [Hint] bytes, timestamp,
         * parents truncated to [ParentHint] bytes (or [IdLength] if [parentsFull]),
         * length-prefixed payload, then the signature.
         */
        fun encode(n: TelaNode, parentsFull: Boolean): ByteArray {
            val w = WireWriter()
            var flags = 0
            if (n.mother != null) flags = flags or FlagMother
            if (n.father != null) flags = flags or FlagFather
            // This flag exists only on the wire and tells decode how many bytes each parent field
            // takes.
            if (parentsFull) flags = flags or FlagParentsFull
            w.u8(flags)
            // take zero-pads a short array, so this field is always exactly Hint bytes; a 32-byte
            // hash keeps only its first 3 bytes.
            w.bytes(n.userHash.take(Hint))
            w.bytes(n.networkHash.take(Hint))
            w.uvarint(n.timestamp)
            // With two parents, the parent section is 16 bytes in short form and 64 bytes when
            // full.
            val pl = if (parentsFull) IdLength else ParentHint
            n.mother?.let { w.bytes(it.take(pl)) }
            n.father?.let { w.bytes(it.take(pl)) }
            w.lenBytes(n.payload)
            // Written raw with no length prefix; an unsigned node contributes zero bytes here.
            w.bytes(n.uovSignature)
            return w.toByteArray()
        }

        /**
         * Inverse of [encode]; resolves hint/parent prefixes via the supplied callbacks.
         * Throws [UnresolvedHintException] if the sender or network hint can't be resolved.
         * @param signatureLength fixed-length signature field
         * @param resolveUser hashPrefix -> userHash (or null)
         * @param resolveNetwork hashPrefix -> networkHash (or null)
         * @param resolveParent (hashPrefix, parentsFull) -> parentId (or null)
         */
        fun decode(
            data: ByteArray,
            signatureLength: Int,
            resolveUser: (ByteArray) -> ByteArray?,
            resolveNetwork: (ByteArray) -> ByteArray?,
            resolveParent: (ByteArray, Boolean) -> ByteArray?,
        ): TelaNode {
            val r = WireReader(data)
            val flags = r.u8()
            val full = (flags and FlagParentsFull) != 0
            val uHint = r.bytes(Hint)
            val nHint = r.bytes(Hint)
            val timestamp = r.uvarint()
            val pl = if (full) IdLength else ParentHint
            // Mother is read before father, matching encode. A null from resolveParent leaves that
            // parent null instead of failing, unlike the sender and network hints.
            val mother = if ((flags and FlagMother) != 0) resolveParent(r.bytes(pl), full) else null
            val father = if ((flags and FlagFather) != 0) resolveParent(r.bytes(pl), full) else null
            val payload = r.lenBytes()
            // bytes throws IndexOutOfBoundsException if fewer than signatureLength bytes remain;
            // any bytes after the signature are left unread.
            val sig = r.bytes(signatureLength)

            // Hints are resolved only after the whole frame has been read, but resolveParent has
            // already been called during parsing.
            val userHash = resolveUser(uHint) ?: throw UnresolvedHintException("sender")
            val networkHash = resolveNetwork(nHint) ?: throw UnresolvedHintException("network")
            // computeId on this node matches the sender's id only if every resolver returned the
            // original full values.
            return TelaNode(userHash, networkHash, timestamp, mother, father, payload, sig)
        }
    }
}

package com.brarator.chat.protocol

/**
 * TELA ledger node with UOV signature.
 * Field order defines the signed preimage and therefore the node's id_hash.
 * uovSignature is excluded from H(node).
 * Wire serialization uses the compact form.
 */
data class TelaNode(
    val userHash: ByteArray,      // the user's full hash
    val networkHash: ByteArray,   // the network's full hash
    val timestamp: Long,          // node timestamp
    val mother: ByteArray?,       // H(N_mother) or null
    val father: ByteArray?,       // H(N_father) or null
    val payload: ByteArray,       // opaque payload
    var uovSignature: ByteArray = EMPTY,
) {
    companion object {
        /** id length: H(node) is always the 32-byte digest of the minimal preimage. */
        const val ID_LEN = 32

        /** Default compact lineage hint length. */
        const val HINT = 3

        /** Parent prefix length in compact form. */
        const val PARENT_HINT = 8

        /**
         * Flag bits of the leading byte. PARENTS_FULL is set only in the wire form, never in the
         * signed preimage.
         */
        private const val F_MOTHER = 0b001
        private const val F_FATHER = 0b010
        private const val F_PARENTS_FULL = 0b100

        private val EMPTY = ByteArray(0)

        /** Minimal preimage bytes (every field). Used for H(node) and the UOV target. */
        fun contentToSign(n: TelaNode): ByteArray = signedContent(n)

        /**
         * Minimal preimage: absent-parent flags + user_hash + network_hash (used as-is)
         * + uvarint(ts) + mother_opt + father_opt + len-prefixed payload. uov_signature excluded.
         * Identical regardless of wire compaction.
         */
        private fun signedContent(n: TelaNode): ByteArray {
            // Example: 32-byte hashes, both parents, ts 300 (uvarint AC 02) and a 5-byte payload
            // give 1+32+32+2+32+32+1+5 = 137 bytes.
            val w = WireWriter()
            var flags = 0
            if (n.mother != null) flags = flags or F_MOTHER
            if (n.father != null) flags = flags or F_FATHER
            // The flags put parent presence under the signature. Without them, a mother-only node
            // and a father-only node would hash the same bytes.
            w.u8(flags)
            // Hashes are written without a length prefix, so the preimage stays unambiguous only
            // while their lengths are fixed.
            w.bytes(n.userHash)
            w.bytes(n.networkHash)
            w.uvarint(n.timestamp)
            n.mother?.let { w.bytes(it) }
            n.father?.let { w.bytes(it) }
            w.lenBytes(n.payload)
            return w.toByteArray()
        }

        /** id_hash = H(minimal_preimage). */
        fun computeId(n: TelaNode): ByteArray = Hashes.id(signedContent(n))

        /** Sign the UOV target of the minimal preimage and attach the signature. */
        fun sign(n: TelaNode, uovO: Int, signer: (ByteArray) -> ByteArray): TelaNode {
            // Mutates and returns the same instance. The signature is outside the preimage, so
            // signing leaves computeId unchanged.
            n.uovSignature = signer(Hashes.uovTarget(signedContent(n), uovO))
            return n
        }

        /** Verify UOV signature. */
        fun verify(n: TelaNode, uovO: Int, verifier: (ByteArray, ByteArray) -> Boolean): Boolean =
            verifier(Hashes.uovTarget(signedContent(n), uovO), n.uovSignature)

        /**
         * Compact wire form: 3B user_hint + 3B network_hint placed first
         * + uvarint(ts) + 8B parent prefixes, with optional absent flags and a
         * PARENTS_FULL bit (full 32B parents).
         */
        fun encode(n: TelaNode, parentsFull: Boolean = false): ByteArray {
            val w = WireWriter()
            var flags = 0
            if (n.mother != null) flags = flags or F_MOTHER
            if (n.father != null) flags = flags or F_FATHER
            if (parentsFull) flags = flags or F_PARENTS_FULL
            w.u8(flags)
            // copyOf truncates to the hint length, or zero-pads a shorter array.
            w.bytes(n.userHash.copyOf(HINT))
            w.bytes(n.networkHash.copyOf(HINT))
            w.uvarint(n.timestamp)
            val pLen = if (parentsFull) ID_LEN else PARENT_HINT
            n.mother?.let { w.bytes(it.copyOf(pLen)) }
            n.father?.let { w.bytes(it.copyOf(pLen)) }
            w.lenBytes(n.payload)
            // The signature has no length prefix, so decode needs sigLen from the caller.
            w.bytes(n.uovSignature)
            return w.toByteArray()
        }

        /**
         * Decode compact form. User/networkHash are resolved by the caller from the hint
         * (resolver: 3B hint → candidate full hash); an unresolved hash becomes all zeros.
         * Parent absence is restored as null by flag; present parents are resolved from their prefix.
         */
        fun decode(
            data: ByteArray,
            sigLen: Int,
            resolveUser: (ByteArray) -> ByteArray?,
            resolveNetwork: (ByteArray) -> ByteArray?,
            resolveParent: (ByteArray, Boolean) -> ByteArray,
        ): TelaNode {
            val r = WireReader(data)
            val flags = r.u8()
            // Infix and binds tighter than !=, so this tests the single bit.
            val full = flags and F_PARENTS_FULL != 0
            val uHint = r.bytes(HINT)
            val nHint = r.bytes(HINT)
            val ts = r.uvarint()
            val pLen = if (full) ID_LEN else PARENT_HINT
            // Mother is read before father, matching the order encode writes them.
            val mother = if (flags and F_MOTHER != 0) resolveParent(r.bytes(pLen), full) else null
            val father = if (flags and F_FATHER != 0) resolveParent(r.bytes(pLen), full) else null
            val payload = r.lenBytes()
            val sig = r.bytes(sigLen)
            val userHash = resolveUser(uHint) ?: ByteArray(ID_LEN)
            val networkHash = resolveNetwork(nHint) ?: ByteArray(ID_LEN)
            return TelaNode(userHash, networkHash, ts, mother, father, payload, sig)
        }
    }
}

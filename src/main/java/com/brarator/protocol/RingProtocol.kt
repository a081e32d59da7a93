/*
 * Builds, opens, checks and serializes a keyring in which each member can recover one shared ring
 * key using only its own KEM private key. build sorts the members, encapsulates to each one from a
 * random seed and seals every next seed under a key derived from the current slot's shared secret.
 * open starts at the caller's slot and follows the links around the whole ring, regenerating each
 * ciphertext, then compares the derived key id with the published one. provesCheat replays the
 * same walk from a revealed link key, so a third party can check a failure that open reported.
 * toBytes and parse share one fixed binary layout whose member order must be strictly ascending
 * hex.
 */
package com.brarator.protocol

/**
 * Keyring built as a ring of KEM encapsulations.
 *
 * Each entry's encapsulation is derived from a random seed, and each entry's
 * link, sealed under a key derived from that entry's shared secret, holds the
 * seed of the NEXT entry. A member who opens its own entry can therefore walk
 * the whole ring, regenerate every ciphertext and derive the ring key.
 *
 * A quorum key can be derived from the members' contribution keys.
 */
object RingProtocol {

    /** Largest member count the two-byte count field can carry. */
    const val MaxMembers = 65535

    /** member(32) || kemKey(32) || link(LinkLength) || ciphertext(1120). */
    const val EntryLength = 1244

    /**
     * Leading byte of every encoding; parse rejects data whose first byte differs.
     */
    const val Format = 1

    /** Shortest possible encoding: format, scope, keyId, proposal length, member count. */
    const val HeaderLength = 52

    /**
     * Length of the key ids from keyIdOf and quorumKeyId, and of the keyId field in the layout.
     */
    const val KeyIdLength = 16

    /**
     * Exact size each sealed link must have; toBytes rejects any other size, and EntryLength
     * counts it.
     */
    const val LinkLength = 60

    /**
     * Largest proposal, bounded by its one-byte length field; a length byte of zero means no
     * proposal.
     */
    const val MaxProposalLength = 255

    /**
     * Parallel lists indexed by ring slot. The constructor checks nothing, so open, provesCheat
     * and toBytes each verify that every list matches members in size.
     */
    class Keyring(
        val scope: ByteArray,
        val members: List<ByteArray>,
        val ciphertexts: MutableList<ByteArray>,
        val links: List<ByteArray>,
        val keyId: ByteArray,
        /** Hash of each slot's KEM public key, 32 bytes. Lets an opener look up
         *  its successor's published key. */
        val kemKeys: List<ByteArray>,
    ) {
        /**
         * Returns the stored hash of the member's KEM public key, not the key itself; null when
         * the member is absent or kemKeys is shorter than members.
         */
        fun kemKeyOf(member: ByteArray): ByteArray? {
            val i = members.indexOfFirst { it.contentEquals(member) }
            return if (i >= 0 && i < kemKeys.size) kemKeys[i] else null
        }
    }

    /**
     * key is set only on success, with why empty; otherwise why says what failed and evidence may
     * be attached.
     */
    class OpenResult(val key: ByteArray?, val why: String, val evidence: Evidence?)

    /** Derives a member's ring secret from its KEM shared secret. */
    private fun shared(rawSecret: ByteArray): ByteArray =
        Hashes.kdf(rawSecret, "brarator/ring-member/v2", 32)

    /**
     * Uses a separate label from shared, so the key that seals a link differs from the secret fed
     * into combine.
     */
    private fun linkKey(shared: ByteArray): ByteArray =
        Hashes.kdf(shared, "brarator/ring-link/v2", 32)

    /**
     * Published fingerprint of a ring key; open and provesCheat recompute it to confirm they
     * reached the same key.
     */
    fun keyIdOf(key: ByteArray): ByteArray =
        Hashes.kdf(key, "brarator/key-id/v2", KeyIdLength)

    /** Chain the shared secrets in ring order, bound to the channel scope. */
    private fun combine(shared: List<ByteArray>, scope: ByteArray): ByteArray {
        /**
         * Folds from the last slot backward, so every slot's secret and its position affect the
         * result; the list must not be empty.
         */
        var acc = shared[shared.size - 1]
        /**
         * For three slots: acc = s2, then kdf(s1||s2), then kdf(s0||that).
         */
        for (i in shared.size - 2 downTo 0) acc = Hashes.kdf(ByteUtil.concat(shared[i], acc), "brarator/ring/v2", 32)
        /**
         * Binding the scope means the same secrets under another scope give a different key.
         */
        return Hashes.kdf(ByteUtil.concat(acc, scope), "brarator/ring-key/v2", 32)
    }

    /**
     * Slot whose link opened and the link key that opened it; enough for provesCheat to replay the
     * ring from that point without any private key.
     */
    class Evidence(val index: Int, val linkKey: ByteArray)

    /**
     * The component operators allow destructuring as val (ring, key) = build(...).
     */
    class Built(val ring: Keyring, val key: ByteArray) {
        operator fun component1(): Keyring = ring

        operator fun component2(): ByteArray = key
    }

    /**
     * Build the Keyring. kemPublicOf maps each member to its KEM public key.
     * Each encapsulation is derived from a random 32-byte seed, and each link
     * seals the next entry's seed, so an opener can regenerate and check every
     * ciphertext on the ring.
     */
    fun build(scope: ByteArray, members: Iterable<ByteArray>, kemPublicOf: (ByteArray) -> ByteArray): Built {
        // Ascending hex order is the canonical order parse demands, so a built ring passes through
        // toBytes and fromBytes unchanged.
        val sorted = members.sortedBy { it.hex() }.toMutableList()
        // With no members the key is random and no entry carries it, so only the returned Built
        // holds it.
        if (sorted.isEmpty()) {
            val solo = SecureRng.getBytes(32)
            return Built(Keyring(scope, sorted, arrayListOf(), arrayListOf(), keyIdOf(solo), arrayListOf()), solo)
        }
        // One fresh seed per slot; seeds[i] drives slot i's encapsulation and is later sealed in
        // the link of the slot before it.
        val seeds = sorted.map { SecureRng.getBytes(32) }
        val cts = ArrayList<ByteArray>()
        val sharedList = ArrayList<ByteArray>()
        val kemKeys = ArrayList<ByteArray>()
        for (i in sorted.indices) {
            val pk = kemPublicOf(sorted[i])
            // Only the hash of the public key is stored; openers resolve the full key through
            // kemKeyByHash.
            kemKeys.add(Hashes.id(pk))
            // Encapsulation is fixed by the seed, which is what lets openers regenerate and
            // compare every ciphertext.
            val enc = KemSeeds.encapsulateFromSeed(pk, seeds[i])
            cts.add(enc.ciphertext)
            sharedList.add(shared(enc.sharedSecret))
        }
        val links = ArrayList<ByteArray>()
        // Slot i seals the seed of slot i+1, wrapping around: with three members link 2 seals
        // seeds[0], closing the ring.
        for (i in sorted.indices) links.add(Aead.seal(linkKey(sharedList[i]), seeds[(i + 1) % sorted.size]))
        val key = combine(sharedList, scope)
        val ring = Keyring(scope, sorted, cts, links, keyIdOf(key), kemKeys)
        return Built(ring, key)
    }

    /**
     * Open the Keyring with our own KEM private key and walk the ring,
     * checking every regenerated ciphertext. On some failures
     * OpenResult.evidence carries the last link key that opened, which
     * [provesCheat] can check independently.
     */
    fun open(ring: Keyring, me: ByteArray, myKemPrivate: ByteArray, kemKeyByHash: (ByteArray) -> ByteArray?): OpenResult {
        val n = ring.members.size
        val index = ring.members.indexOfFirst { it.contentEquals(me) }
        if (index < 0) return OpenResult(null, "not on the ring", null)
        // Every parallel list must match members in size before any index is used.
        if (ring.ciphertexts.size != n || ring.links.size != n || ring.kemKeys.size != n) return OpenResult(null, "malformed keyring", null)

        val shared = arrayOfNulls<ByteArray>(n)

        try {
            // Only our own slot is decapsulated; every other shared secret comes from regenerating
            // encapsulations along the walk.
            shared[index] = shared(CryptoBridge.kem.decapsulate(myKemPrivate, ring.ciphertexts[index]))
        } catch (_: Exception) {
            return OpenResult(null, "could not decapsulate our entry", null)
        }

        var evidence: Evidence? = null
        var at = index
        // n steps visit every other slot and end back on our own, where the regenerated secret
        // must equal the decapsulated one.
        for (step in 0 until n) {
            val lk = linkKey(shared[at]!!)
            val nextSeed = Aead.open(lk, ring.links[at])
            val next = (at + 1) % n
            if (nextSeed == null || nextSeed.size != 32) {
                return OpenResult(null, "ring link $at does not open", evidence)
            }
            // Recorded only once a link has opened, so later failures can hand out a link key that
            // provably works.
            evidence = Evidence(at, lk)

            val pk = kemKeyByHash(ring.kemKeys[next])
            // Keys of any other length are rejected before use.
            if (pk == null || pk.size != 1216) {
                return OpenResult(null, "missing KEM key for ${ring.members[next].short6()}", null)
            }

            val enc = try {
                KemSeeds.encapsulateFromSeed(pk, nextSeed)
            } catch (_: CryptographicException) {
                return OpenResult(null, "unusable KEM key for ${ring.members[next].short6()}", null)
            }
            // A ciphertext that differs from the one regenerated from its sealed seed shows the
            // issuer sealed a seed that does not produce that entry.
            if (!ByteUtil.fixedTimeEquals(enc.ciphertext, ring.ciphertexts[next])) {
                return OpenResult(null, "ciphertext for ${ring.members[next].short6()} does not match its seed - issuer cheated", evidence)
            }

            val derivedNext = shared(enc.sharedSecret)
            // next equals index only on the final step; this confirms the ring closes back onto
            // the secret we decapsulated.
            if (next == index && !ByteUtil.fixedTimeEquals(derivedNext, shared[index]!!)) {
                return OpenResult(null, "ring does not close on our own entry", evidence)
            }

            shared[next] = derivedNext
            at = next
        }

        // Every slot is filled by now, since the loop visited all n.
        val key = combine(shared.map { it!! }, ring.scope)
        // Even a fully consistent ring is refused when its published keyId does not match the
        // combined key.
        if (!ByteUtil.fixedTimeEquals(keyIdOf(key), ring.keyId)) {
            return OpenResult(null, "published KeyId does not match the ring's key", evidence)
        }

        return OpenResult(key, "", null)
    }

    /**
     * Independently re-derive the ring from a revealed link key. Returns true
     * if the signed elements are inconsistent, false if nothing is proven, and
     * null if a published KEM key cannot be resolved or is invalid.
     */
    fun provesCheat(ring: Keyring, index: Int, linkKey: ByteArray, kemKeyByHash: (ByteArray) -> ByteArray?): Boolean? {
        val n = ring.members.size
        // Malformed input proves nothing, so these cases return false rather than true.
        if (n == 0 || index !in 0 until n || linkKey.size != 32 ||
            ring.ciphertexts.size != n || ring.links.size != n || ring.kemKeys.size != n) return false

        // If the revealed key does not open its own link, the evidence itself is bad and nothing
        // is proven.
        val window = Aead.open(linkKey, ring.links[index]) ?: return false
        // A link that opens under the revealed key but holds no 32-byte seed counts as
        // inconsistent.
        if (window.size != 32) return true

        // The return null inside the initializer exits provesCheat itself, so one unresolved or
        // invalid key stops the check before any walk.
        val publicKeys = Array(n) { slot ->
            val key = kemKeyByHash(ring.kemKeys[slot]) ?: return null
            if (!CryptoBridge.kem.isValidPublicKey(key)) return null
            key
        }

        var seed = window
        // Starts at the slot after index, whose seed window holds; after n steps the walk arrives
        // back here.
        var at = (index + 1) % n
        val shared = arrayOfNulls<ByteArray>(n)
        for (step in 0 until n) {
            val recreated = KemSeeds.encapsulateFromSeed(publicKeys[at], seed)
            if (!ByteUtil.fixedTimeEquals(recreated.ciphertext, ring.ciphertexts[at])) return true
            shared[at] = shared(recreated.sharedSecret)
            val nextWindow = Aead.open(linkKey(shared[at]!!), ring.links[at])
            // Every link on the way must open under the key from its regenerated secret; the first
            // one that fails proves inconsistency.
            if (nextWindow == null || nextWindow.size != 32) return true
            seed = nextWindow
            at = (at + 1) % n
        }
        // The last link opened, at index, must yield the same seed as window, or the ring does not
        // close.
        if (!ByteUtil.fixedTimeEquals(seed, window)) return true
        // A closed, consistent ring still proves a cheat if its combined key disagrees with the
        // published keyId.
        return !ByteUtil.fixedTimeEquals(keyIdOf(combine(shared.map { it!! }, ring.scope)), ring.keyId)
    }

    /** Reveal the one link key we could legitimately follow. */
    fun myLinkKey(ring: Keyring, me: ByteArray, myKemPrivate: ByteArray): Evidence? {
        // Exceptions from decapsulate propagate to the caller here, unlike in open.
        val i = ring.members.indexOfFirst { it.contentEquals(me) }
        if (i < 0) return null
        return Evidence(i, linkKey(shared(CryptoBridge.kem.decapsulate(myKemPrivate, ring.ciphertexts[i]))))
    }

    // ---- quorum layer ----

    fun quorumKeyId(contributionKeyIds: Iterable<ByteArray>): ByteArray =
        Hashes.kdf(ByteUtil.concat(contributionKeyIds.toList()), "brarator/quorum-id/v1", KeyIdLength)

    /**
     * Both quorum functions concatenate their inputs in iteration order, so callers must pass
     * contributions in the same order to get the same result.
     */
    fun quorumKey(contributionKeys: Iterable<ByteArray>, scope: ByteArray): ByteArray =
        Hashes.kdf(ByteUtil.concat(ByteUtil.concat(contributionKeys.toList()), scope), "brarator/quorum/v1", 32)

    // ---- binary keyring layout ----

    /**
     * Serializes the keyring, with an optional public proposal of
     * 1..MaxProposalLength bytes. Throws if the keyring does not fit the layout.
     */
    fun toBytes(ring: Keyring, proposal: ByteArray? = null): ByteArray {
        val n = ring.members.size
        // The scope must be exactly 32 bytes and the lists must agree in size. A proposal must be
        // non-empty, since a length byte of zero is read back as no proposal.
        require(ring.scope.size == 32 && ring.keyId.size == KeyIdLength &&
            n <= MaxMembers && ring.ciphertexts.size == n && ring.links.size == n && ring.kemKeys.size == n &&
            (proposal == null || (proposal.isNotEmpty() && proposal.size <= MaxProposalLength)))
        { "keyring does not fit the binary layout" }
        val w = WireWriter()
            .u8(Format)
            .bytes(ring.scope)
            .bytes(ring.keyId)
            .u8(proposal?.size ?: 0)
        if (proposal != null) w.bytes(proposal)
        // Member count in two bytes, high byte first: 300 becomes 0x01 0x2C.
        w.u8(n ushr 8).u8(n and 0xFF)
        for (i in 0 until n) {
            // Each entry must have fixed field sizes so parse can slice entries in EntryLength
            // steps.
            require(ring.members[i].size == 32 && ring.kemKeys[i].size == 32 &&
                ring.links[i].size == LinkLength &&
                ring.ciphertexts[i].size == 1120)
            { "keyring entry does not fit the binary layout" }
            w.bytes(ring.members[i])
            w.bytes(ring.kemKeys[i])
            w.bytes(ring.links[i])
            w.bytes(ring.ciphertexts[i])
        }
        return w.toByteArray()
    }

    /**
     * Returns null both for undecodable data and for a keyring with no proposal.
     */
    fun proposalOf(data: ByteArray): ByteArray? = parse(data)?.second

    fun fromBytes(data: ByteArray): Keyring? = parse(data)?.first

    private fun parse(data: ByteArray): Pair<Keyring, ByteArray?>? {
        // Data shorter than the header, or with another format byte, is rejected before any read.
        if (data.size < HeaderLength || (data[0].toInt() and 0xFF) != Format) return null
        val r = WireReader(data)
        r.u8()
        val scope = r.bytes(32)
        val keyId = r.bytes(KeyIdLength)
        val proposalLength = r.u8()
        // The proposal and the two count bytes must fit in what remains, so the reads that follow
        // stay in bounds.
        if (r.remaining < proposalLength + 2) return null
        val proposal = if (proposalLength == 0) null else r.bytes(proposalLength)
        // Big-endian count, the inverse of toBytes.
        val n = (r.u8() shl 8) or r.u8()
        // Entries must fill the rest exactly: two members need 2488 bytes, and any trailing or
        // missing bytes reject the data.
        if (r.remaining != n * EntryLength) return null
        val members = ArrayList<ByteArray>(n)
        val kemKeys = ArrayList<ByteArray>(n)
        val links = ArrayList<ByteArray>(n)
        val cts = ArrayList<ByteArray>(n)
        repeat(n) {
            members.add(r.bytes(32)); kemKeys.add(r.bytes(32)); links.add(r.bytes(LinkLength)); cts.add(r.bytes(1120))
        }
        // Canonical ring order: strictly ascending lower-cased hex.
        for (i in 1 until n) if (members[i-1].hex().compareTo(members[i].hex()) >= 0) return null
        // Parsing checks layout and order only; key validity and ciphertext consistency are left
        // to open and provesCheat.
        return Pair(Keyring(scope, members, cts, links, keyId, kemKeys), proposal)
    }
}

package com.brarator.chat.protocol

/**
 * Cycle key agreement.
 *
 * Members stand in a cycle in canonical order (lexicographic hex of the member
 * hashes). A KEM encapsulation is made to every member, and each shared secret
 * is AEAD-wrapped under a key derived from the previous member's secret, so a
 * member who can decapsulate its own ciphertext can walk the whole cycle and
 * recover every secret. The group key is a kdf over all secrets in order.
 *
 * Any failure to decapsulate or open a link yields null rather than an
 * exception.
 */
internal object Ring {

    /** kdf label for the link wrap keys. */
    private const val WRAP_LABEL = "brarator/ring-wrap"

    /** Per-link AAD: "brarator/ring/<linkIndex>" as ASCII. */
    private fun associatedData(i: Int): ByteArray =
        "brarator/ring/$i".toByteArray(Charsets.US_ASCII)

    /** AEAD link key derived from a shared secret. */
    private fun wrapKey(ss: ByteArray): ByteArray =
        Hashes.kdf(ss, WRAP_LABEL, 16)

    /**
     * Published setup. ct[i] is the KEM ciphertext for member i; link[i] is
     * member i+1's shared secret wrapped under the key from member i's secret.
     */
    data class Setup(val ct: List<ByteArray>, val link: List<ByteArray>)

    private fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** Canonical order — lexicographic hex of the member hashes. */
    fun canonicalOrder(members: List<ByteArray>): List<ByteArray> =
        members.sortedBy { toHex(it) }

    /**
     * Encapsulates to every member's public key (mcpubOf) and links each
     * shared secret to the next one. Returns the setup and the group key.
     */
    fun establish(
        order: List<ByteArray>,
        mcpubOf: (ByteArray) -> ByteArray,
        encaps: (ByteArray) -> Pair<ByteArray, ByteArray>,
        label: String
    ): Pair<Setup, ByteArray> {
        val n = order.size
        if (n < 2) throw IllegalArgumentException("a key needs at least two members")
        val ct = ArrayList<ByteArray>(n)
        val ss = ArrayList<ByteArray>(n)
        for (m in order) {
            val (c, s) = encaps.invoke(mcpubOf.invoke(m))
            ct.add(c)
            ss.add(s)
        }
        val link = ArrayList<ByteArray>(n)
        for (i in 0 until n) {
            link.add(
                Aead.seal(
                    wrapKey(ss[i]),
                    ss[(i + 1) % n],
                    associatedData(i),
                    true
                )
            )
        }
        return Pair(Setup(ct, link), combine(ss, label))
    }

    /**
     * A member's part in the key. me is this member's index in the canonical
     * order; decaps is the secret key's decapsulation. Returns the shared
     * base, or null if a wrap fails to open or the chain does not close.
     */
    fun derive(setup: Setup, me: Int, decaps: (ByteArray) -> ByteArray, label: String): ByteArray? {
        val n = setup.ct.size
        val ss = arrayOfNulls<ByteArray>(n)
        val mine: ByteArray
        try {
            mine = decaps.invoke(setup.ct[me])
        } catch (e: Exception) {
            return null
        }
        ss[me] = mine
        var idx = me
        var cur = mine
        for (i in 0 until n) {
            val next: ByteArray
            try {
                next = Aead.open(wrapKey(cur), setup.link[idx], associatedData(idx), true)
            } catch (e: Exception) {
                return null
            }
            idx = (idx + 1) % n
            if (idx != me) ss[idx] = next
            cur = next
        }
        if (!cur.contentEquals(ss[me])) return null
        val arr = ArrayList<ByteArray>(n)
        for (b in ss) arr.add(b!!)
        return combine(arr, label)
    }

    /**
     * Group key: kdf over the concatenated shared secrets in canonical order,
     * bound to the label.
     */
    private fun combine(ss: List<ByteArray>, label: String): ByteArray {
        var ikm = ByteArray(0)
        for (s in ss) ikm = ikm + s
        return Hashes.kdf(ikm, "brarator/group-key/" + label, 32)
    }
}

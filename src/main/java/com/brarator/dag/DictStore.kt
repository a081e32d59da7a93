/*
 * Keeps a shared dictionary table of signed entries, creating local ones and checking received
 * ones through a single gate. Local writes build a DictEntry, sign it with the current identity
 * and pass it to storeEntry, the same check that incoming entries face, so a local write returns
 * null whenever that check refuses it. storeEntry sends clock heartbeats on network-specific
 * topics to storeClock, which verifies them and reports peer clock samples. All other entries go
 * through expiry, size, key, membership, signature and capacity checks. The read methods expose
 * stored keys, timestamps and wire encodings, and the in-memory sampled map remembers which
 * heartbeat versions were already reported.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.Hashes
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import java.util.concurrent.ConcurrentHashMap

/**
 * <b>Immutable</b> (keyed by the hash of the value) and <b>mutable</b>
 * (signer-owned, keyed by topic and signer) entries in one table, every
 * entry UOV-signed by its signer.
 *
 * A mutable write self-orders: its `CreatedAt` is
 * `max(now, that signer's stored mutable entry's CreatedAt + 1)` for the same
 * topic, so the local clock cannot rewind a later signed update. A stored
 * timestamp more than a second in the future is cleared first.
 */
class DictStore(
    private val db: DagDatabase,
    private val keys: KeyStore,
    private val identity: () -> Identity,
    private val broadcaster: IDagBroadcaster,
    private val log: (String) -> Unit,
) {
    /** Raised when an entry is stored. */
    @Volatile var onEntryStored: (() -> Unit)? = null

    /**
     * Raised for each verified clock heartbeat from another signer.
     * `(networkIdHash, signerHash, peerClockMs)`.
     */
    @Volatile var onClockSample: ((networkIdHash: ByteArray, signerHash: ByteArray, peerClockMs: Long) -> Unit)? = null

    /**
     * Whether the signer is a member of the network. While unset, no entry
     * is accepted.
     */
    @Volatile var isMember: ((networkIdHash: ByteArray, signerHash: ByteArray) -> Boolean)? = null

    /** De-dupe of clock samples: hex of the key -> last sampled heartbeat timestamp. */
    private val sampled = ConcurrentHashMap<String, Long>()

    /**
     * Read through identity() on every access, so it follows whatever identity the supplier
     * currently returns rather than one fixed at construction.
     */
    val myHash: ByteArray get() = identity().userHash

    /** Sign an unsigned entry with the local identity. */
    private fun sign(unsigned: DictEntry): DictEntry =
        unsigned.copy(uovSignature = identity().sign(unsigned.signedContent()))

    /** Write an immutable entry keyed by the hash of its value. */
    fun createImmutable(networkIdHash: ByteArray, value: ByteArray): DictEntry? {
        // An immutable entry is stamped with the plain local time and always gets the one-hour
        // default TTL; no self-ordering is needed because its key depends only on the value.
        val now = now()
        val unsigned = DictEntry(
            key = Hashes.id(value), networkIdHash = networkIdHash,
            value = value, kind = 0, topic = null,
            signerHash = myHash, createdAt = now,
            expiresAt = now + DefaultTtlMs, uovSignature = ByteArray(0))
        // Signing happens after every other field is set, so any field change must come before
        // this call or the signature will not verify in storeEntry.
        val entry = sign(unsigned)
        // Null here covers every refusal by storeEntry, including an identical value already
        // stored, an unset isMember or a full table.
        return if (storeEntry(entry)) entry else null
    }

    /** Write/overwrite a mutable entry, keyed by topic and signer. */
    @JvmOverloads
    fun createMutable(networkIdHash: ByteArray, topic: ByteArray, value: ByteArray,
                       ttlMs: Long = DefaultTtlMs): DictEntry? {
        // The fixed value is wrapped in a factory that ignores the allocated timestamp.
        return createMutable(networkIdHash, topic, { value }, ttlMs)
    }

    /**
     * Allocate the mutable write clock immediately before signing. The caller's
     * value factory receives that self-ordered timestamp.
     */
    @JvmOverloads
    fun createMutable(networkIdHash: ByteArray, topic: ByteArray, valueAt: (Long) -> ByteArray,
                      ttlMs: Long = DefaultTtlMs): DictEntry? {
        // The hash is captured once so that the key and the signerHash of this write come from the
        // same identity, even if the supplier changes mid-call.
        val self = myHash
        val mk = DictEntry.mutableKey(topic, self)
        var prior = db.queryFirst("SELECT CreatedAt FROM SharedDictionary WHERE Key = ?",
            mk) { it.longOf("CreatedAt") }
        // A stored timestamp ahead of the local clock would block new writes; clear it.
        if (prior != null && prior > now() + 1000) {
            // Example: with local now 10_000 and a stored CreatedAt of 12_500, the stored entry is
            // more than 1000 ms ahead, so it is deleted and the new write starts from the local
            // clock instead of 12_501.
            db.exec("DELETE FROM SharedDictionary WHERE Key = ?", mk)
            prior = null
        }
        val now = now()
        // Example: now 10_000 and prior 10_400 (within the 1000 ms allowance) give createdAt
        // 10_401; with no prior row the result is simply now, since 0 + 1 is smaller. This keeps
        // createdAt strictly above the stored value, which storeEntry requires for a mutable
        // replacement.
        val createdAt = maxOf(now, (prior ?: 0L) + 1L)
        // valueAt is called with the final createdAt, so a value that embeds its own timestamp
        // matches the signed CreatedAt; the TTL is clamped to 1 ms through 24 hours, the range
        // storeEntry accepts.
        val unsigned = DictEntry(
            key = mk, networkIdHash = networkIdHash,
            value = valueAt(createdAt), kind = 1,
            topic = topic, signerHash = self, createdAt = createdAt,
            expiresAt = createdAt + ttlMs.coerceIn(1, 86_400_000L), uovSignature = ByteArray(0))
        val entry = sign(unsigned)
        return if (storeEntry(entry)) entry else null
    }

    /**
     * Validate and persist a received or locally created entry. Enforces, in
     * order: the clock heartbeat path, expiry and the skew bound (vs local now +
     * [SkewMs]), TTL and field sizes, the key rules per kind (an immutable key
     * is stored once, a mutable entry must be strictly newer), the member check,
     * the UOV signature (verified using the signer's key), then the size caps.
     */
    fun storeEntry(entry: DictEntry): Boolean {
        // One timestamp is taken for the whole check, so expiry and skew are judged against the
        // same instant.
        val now = now()

        // Signed clock heartbeats take their own path.
        if (entry.kind == 1 && isClockTopic(entry.topic)) {
            // Heartbeats skip the 4096-byte value limit, the strictly-newer rule and the size caps
            // below, and follow their own rules in storeClock.
            return storeClock(entry, now)
        }

        // Expiry and skew bound.
        if (entry.expiresAt <= now || entry.createdAt > now + SkewMs) return false
        // Example: createdAt 1_000 and expiresAt 3_601_000 give a TTL of 3_600_000, inside the
        // allowed 1 ms to 24 hours.
        val ttl = entry.expiresAt - entry.createdAt
        if (ttl <= 0 || ttl > 86_400_000L) return false
        if (entry.value.size > 4096
            || entry.signerHash.size != 32
            || entry.networkIdHash.size != 32
        ) return false

        when (entry.kind) {
            0 -> {
                // The key must equal the hash of the value, so a stored immutable key cannot be
                // bound to different content.
                if (entry.topic != null ||
                    !(Hashes.id(entry.value) contentEquals entry.key)) return false
                // Keep the oldest signed value for an immutable id. A replay
                // (which may carry a fresh timestamp) must not replace it.
                val exists = db.queryFirst("SELECT 1 FROM SharedDictionary WHERE Key = ?",
                    entry.key) { true }
                if (exists == true) return false
            }
            1 -> {
                val topic = entry.topic
                // The key must be derived from this topic and this signer, so one signer can never
                // overwrite another signer's entry on the same topic.
                if (topic == null || topic.size > 64 ||
                    !(DictEntry.mutableKey(topic, entry.signerHash) contentEquals entry.key))
                    return false
                val current = db.queryFirst("SELECT CreatedAt FROM SharedDictionary WHERE Key = ?",
                    entry.key) { it.longOf("CreatedAt") } ?: 0L
                // A missing row counts as 0, so a new mutable entry only needs a positive
                // createdAt; an equal timestamp is refused, which also drops re-delivered copies
                // of the current entry.
                if (current >= entry.createdAt) return false
            }
            else -> return false
        }

        // The signer is a network member — fail-closed, so a signed but
        // non-member device's entry is rejected regardless of its
        // UOV signature.
        if (isMember?.invoke(entry.networkIdHash, entry.signerHash) != true) {
            return false
        }

        // A signer with no known UOV key is rejected before verification is attempted.
        val key = keys.uovOf(entry.signerHash) ?: return false
        if (!KeyCodec.uovVerify(key, entry.signedContent(), entry.uovSignature)) return false

        // Size caps before insert — when full, sweep and reject.
        val exists = db.queryFirst("SELECT 1 FROM SharedDictionary WHERE Key = ?",
            entry.key) { true } == true
        // The total is counted only for a new key, since replacing an existing row does not grow
        // the table.
        val count = if (!exists)
            db.queryFirst("SELECT COUNT(*) AS N FROM SharedDictionary") { it.longOf("N") } ?: 0L
        else 0L
        // The entry's own key is excluded, so a signer at exactly 500 entries can still replace
        // one of its own rows but cannot add a new one.
        val perSigner = db.queryFirst("SELECT COUNT(*) AS N FROM SharedDictionary WHERE SignerHash = ? AND Key <> ?",
            entry.signerHash, entry.key) { it.longOf("N") } ?: 0L
        // The sweep frees expired and over-skewed rows for later writes, but this entry is still
        // refused and is stored only if it is offered again.
        if (count >= MaxEntries || perSigner >= MaxPerSigner) {
            sweep(); return false
        }

        // REPLACE lets a newer mutable entry overwrite its predecessor; immutable duplicates never
        // reach this point because they were rejected above.
        db.exec("INSERT OR REPLACE INTO SharedDictionary (Key, NetworkIdHash, Value, Kind, Topic, " +
            "SignerHash, CreatedAt, ExpiresAt, UOVSignature) VALUES (?,?,?,?,?,?,?,?,?)",
            entry.key, entry.networkIdHash, entry.value, entry.kind.toLong(), entry.topic,
            entry.signerHash, entry.createdAt, entry.expiresAt, entry.uovSignature)
        // Fired only after the row is written, so listeners see the new entry when they query.
        onEntryStored?.invoke()
        return true
    }

    /** Clock heartbeat receive path: no size caps, and every verified
     *  heartbeat from another signer is sampled. */
    private fun storeClock(entry: DictEntry, now: Long): Boolean {
        // Callers reach here only after isClockTopic passed, so the topic already has the prefix
        // followed by 32 bytes, which the suffix comparison below relies on.
        val topic = entry.topic ?: return false
        // The topic names the entry's network, and the key is the topic's
        // mutable key for the signer.
        val wellFormed = entry.value.size <= 64 && entry.signerHash.size == 32
            && entry.networkIdHash.size == 32
            && topic.copyOfRange(ClockTopicPrefix.size, topic.size) contentEquals entry.networkIdHash
            && (DictEntry.mutableKey(topic, entry.signerHash) contentEquals entry.key)
        // Heartbeat TTL is capped at the one-hour default, tighter than the 24-hour limit for
        // other entries.
        val ttl = entry.expiresAt - entry.createdAt
        if (!wellFormed || ttl <= 0 || ttl > DefaultTtlMs) {
            log("[Clock] malformed heartbeat from ${entry.signerHash.short6()}")
            return false
        }
        if (isMember?.invoke(entry.networkIdHash, entry.signerHash) != true) {
            log("[Clock] heartbeat from a non-member ${entry.signerHash.short6()}")
            return false
        }
        val key = keys.uovOf(entry.signerHash)
        if (key == null || !KeyCodec.uovVerify(key, entry.signedContent(), entry.uovSignature)) {
            log("[Clock] heartbeat from ${entry.signerHash.short6()} does not verify")
            return false
        }
        // Sample before storage below; our own heartbeats coming back
        // are never self-measured.
        if (!entry.signerHash.contentEquals(myHash)) {
            // The sample fires once verification passes, even when the heartbeat is then not
            // stored for being future-dated, expired or a repeat.
            onClockSample?.invoke(entry.networkIdHash, entry.signerHash, entry.createdAt)
        }
        // Recording the version here lets isSampledClock and alreadySampled recognise this exact
        // key and CreatedAt pair later.
        sampled[entry.key.hex()] = entry.createdAt
        val prior = db.queryFirst("SELECT CreatedAt FROM SharedDictionary WHERE Key = ?",
            entry.key) { it.longOf("CreatedAt") } ?: 0L
        // An identical heartbeat is stored once; a future-dated or expired one
        // is not stored.
        if (entry.createdAt > now || entry.expiresAt <= now || prior == entry.createdAt) return false
        db.exec("INSERT OR REPLACE INTO SharedDictionary (Key, NetworkIdHash, Value, Kind, Topic, " +
            "SignerHash, CreatedAt, ExpiresAt, UOVSignature) VALUES (?,?,?,?,?,?,?,?,?)",
            entry.key, entry.networkIdHash, entry.value, entry.kind.toLong(), entry.topic,
            entry.signerHash, entry.createdAt, entry.expiresAt, entry.uovSignature)
        onEntryStored?.invoke()
        return true
    }

    /** Was this mutable entry one we already sampled this exact heartbeat for? */
    fun isSampledClock(entry: DictEntry): Boolean =
        entry.kind == 1 && isClockTopic(entry.topic) &&
            alreadySampled(entry.key, entry.createdAt)

    /** Drop expired entries and anything beyond the skew bound. */
    fun sweep() {
        // Deletes rows whose ExpiresAt is strictly before now, so a row expiring exactly now
        // survives here even though storeEntry would refuse it.
        val now = now()
        db.exec("DELETE FROM SharedDictionary WHERE ExpiresAt < ? OR CreatedAt > ?",
            now, now + SkewMs)
    }

    /** `Key -> CreatedAt` pairs of live entries within the skew bound, limited
     *  to the networks [share] allows (all when null). */
    @JvmOverloads
    fun digestPairs(share: ((ByteArray) -> Boolean)? = null): List<Pair<ByteArray, Long>> {
        val out = ArrayList<Pair<ByteArray, Long>>()
        // Caches share decisions by network hex, so the predicate runs once per network for each
        // call.
        val shared = HashMap<String, Boolean>()
        val rows = ArrayList<Triple<ByteArray, Long, ByteArray?>>()
        db.queryEach("SELECT Key, CreatedAt, NetworkIdHash FROM SharedDictionary WHERE ExpiresAt >= ? AND CreatedAt <= ?",
            now(), now() + SkewMs) { row ->
            val key = row.blobOrNull("Key") ?: return@queryEach
            rows.add(Triple(key, row.longOf("CreatedAt"), row.blobOrNull("NetworkIdHash")))
        }
        // share may wait on the node's executor, which needs the database lock, so it runs only
        // once the query has released that lock.
        for ((key, createdAt, networkOrNull) in rows) {
            val visible = if (share == null) {
                true
            } else {
                // The !! means a row with a null NetworkIdHash throws here rather than being
                // filtered.
                val network = networkOrNull!!
                // One decision per network.
                shared.getOrPut(network.hex()) { share(network) }
            }
            if (visible) out.add(key to createdAt)
        }
        return out
    }

    /** The stored entry for [key] in wire form, or null if absent. */
    fun encodedEntry(key: ByteArray): ByteArray? = db.queryFirst("SELECT * FROM SharedDictionary WHERE Key = ?", key) { row ->
        DictEntry(key,
            row.blobOrNull("NetworkIdHash")!!, row.blobOrNull("Value")!!,
            row.intOf("Kind"), row.blobOrNull("Topic"),
            row.blobOrNull("SignerHash")!!, row.longOf("CreatedAt"),
            row.longOf("ExpiresAt"), row.blobOrNull("UOVSignature")!!).toWire()
    }
    /** Stored network for this key, or null if absent. */
    fun networkOf(key: ByteArray): ByteArray? = db.queryFirst("SELECT NetworkIdHash FROM SharedDictionary WHERE Key = ?", key) { it.blobOrNull("NetworkIdHash") }

    /** Whether this exact heartbeat version of [key] was already sampled. */
    fun alreadySampled(key: ByteArray, createdAt: Long): Boolean =
        sampled[key.hex()] == createdAt

    /** Signer of a clock-topic key, from the local signed entry — null when
     *  absent or not a clock key. */
    fun clockSignerOf(key: ByteArray): ByteArray? {
        // queryFirst gives null for an absent key, which the elvis turns into a null result before
        // the pair is destructured.
        val (topic, signer) = db.queryFirst("SELECT Topic, SignerHash FROM SharedDictionary WHERE Key = ?", key) {
            it.blobOrNull("Topic") to it.blobOrNull("SignerHash") }
            ?: return null
        // A present row still yields null unless its topic is a clock topic.
        return if (isClockTopic(topic)) signer else null
    }
    /** The stored entry's `CreatedAt` for a key, or null if absent. */
    fun createdAtOf(key: ByteArray): Long? =
        db.queryFirst("SELECT CreatedAt FROM SharedDictionary WHERE Key = ?", key) { it.longOf("CreatedAt") }

    companion object {
        /**
         * One hour; used for immutable entries, as the default mutable TTL and as the heartbeat
         * TTL ceiling.
         */
        const val DefaultTtlMs: Long = 3_600_000
        /** How far in the future an entry's `CreatedAt` may lie. */
        const val SkewMs: Long = 300_000

        /** Topic prefix reserved for signed clock heartbeats; the network
         *  id hash follows it. */
        @JvmField
        val ClockTopicPrefix: ByteArray = ascii("brarator/clock/")
        /**
         * The network id hash is appended after the prefix; storeClock checks that this suffix
         * equals the entry's own network.
         */
        fun clockTopic(network: ByteArray): ByteArray = ByteUtil.concat(ClockTopicPrefix, network)
        /**
         * Requires exactly 32 bytes after the prefix, so a prefixed topic of any other length is
         * handled as an ordinary mutable topic by storeEntry.
         */
        fun isClockTopic(topic: ByteArray?): Boolean = topic != null &&
            topic.size == ClockTopicPrefix.size + 32 &&
            topic.copyOfRange(0, ClockTopicPrefix.size) contentEquals ClockTopicPrefix
        /** Cap on stored entries. */
        const val MaxEntries: Int = 20_000
        /** Cap on stored entries per signer. */
        const val MaxPerSigner: Int = 500

        /**
         * All timestamps in this class come from this one clock source.
         */
        private fun now(): Long = Clock.nowMs()
    }
}

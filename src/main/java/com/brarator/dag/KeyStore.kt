/*
 * Keeps key and file blobs in a Blob table keyed by their content hash, and tracks blobs that are
 * referenced but absent in a WantedBlob table for a fetcher to pull. Blobs enter through putFile,
 * putTrusted or putFromNetwork. Wants enter through want(), through wantLater() followed by
 * flushDeferred(), or through missing(), which scans user and network references. A bounded
 * in-memory cache of key blobs that arrived unwanted lets a later want be met without a fetch. The
 * onWanted and onBlobStored callbacks signal the fetcher when the queue grows or a wanted blob
 * lands.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.Params
import java.util.LinkedList

/**
 * Content-addressed store for key and file blobs, plus the queue of wanted blobs
 * that still have to be fetched from peers.
 */
class KeyStore(private val db: DagDatabase) {

    /** Wake the shard fetcher when a new blob is referenced or arrives. */
    @Volatile
    var onWanted: (() -> Unit)? = null
    /**
     * Invoked after a wanted blob is stored from the network or from the unsolicited cache in
     * want(), or once per missing() call that delivered cached keys; putFile and putTrusted never
     * call it.
     */
    @Volatile
    var onBlobStored: (() -> Unit)? = null

    /** Bytes of a stored blob, or null. */
    operator fun get(hash: ByteArray): ByteArray? = db.queryFirst(
        "SELECT Bytes FROM Blob WHERE Hash = ?",
        arrayOf(hash)) { blobOrNull("Bytes") }

    /**
     * Store an encrypted file blob under its content hash and drop any pending
     * want for it. Returns the hash.
     */
    fun putFile(ciphertext: ByteArray): ByteArray {
        val hash = Hashes.id(ciphertext)
        // INSERT OR IGNORE keeps the first stored row, and the key is the content hash, so storing
        // the same bytes twice leaves one row.
        db.exec("INSERT OR IGNORE INTO Blob (Hash, Kind, Bytes) VALUES (?,?,?)",
            hash, KindFile.toLong(), ciphertext)
        // Clearing the want after storing stops the fetcher from requesting a blob that is already
        // held.
        db.exec("DELETE FROM WantedBlob WHERE Hash = ?", hash)
        return hash
    }

    /** True if a blob with this hash is present. */
    fun has(hash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM Blob WHERE Hash = ?", arrayOf(hash)) { true } ?:
            false

    fun uovOf(userHash: ByteArray): ByteArray? = get(userHash)

    /**
     * Reads the user's KEM key hash from User and then fetches that blob; the result is null when
     * the user row is absent, its hash is null, or the blob is not stored yet.
     */
    fun kemOf(userHash: ByteArray): ByteArray? {
        val h = db.queryFirst(
            "SELECT KemPublicKeyHash FROM User WHERE PublicKeyHash = ?",
            arrayOf(userHash)) { blobOrNull("KemPublicKeyHash") } ?: return null
        return get(h)
    }

    /** Store bytes we produced ourselves, trusting local integrity. */
    fun putTrusted(bytes: ByteArray): ByteArray? {
        // Only lengths that map to a key kind are accepted here, so file ciphertext cannot be
        // stored through this method.
        val kind = kindOfLength(bytes.size)
        if (kind == 0 || !fits(kind, bytes)) return null
        val hash = Hashes.id(bytes)
        db.exec("INSERT OR IGNORE INTO Blob (Hash, Kind, Bytes) VALUES (?,?,?)",
            hash, kind.toLong(), bytes)
        db.exec("DELETE FROM WantedBlob WHERE Hash = ?", hash)
        return hash
    }

    /**
     * Store bytes fetched over the wire: their hash must match [hash] and they must
     * fit the wanted kind. Returns true on acceptance. A blob that is not wanted is
     * only cached as unsolicited (if allowed and a valid key); the result then tells
     * whether the blob is already stored.
     */
    fun putFromNetwork(hash: ByteArray, bytes: ByteArray,
                       allowUnsolicited: Boolean = true): Boolean {
        // Rejects the bytes before any database work when they do not hash to the announced hash.
        if (!Hashes.id(bytes).contentEquals(hash)) return false
        val wantedKind = db.queryFirst(
            "SELECT Kind FROM WantedBlob WHERE Hash = ?",
            arrayOf(hash)) { intOf("Kind") }
        if (wantedKind == null) {
            // Not wanted: only valid key blobs are cached for a later want.
            val kind = kindOfLength(bytes.size)
            // Only bytes with a known key length that pass fits() are cached, and only if they are
            // not already stored; files and malformed bytes are dropped.
            if (allowUnsolicited && !has(hash) && kind != 0 &&
                fits(kind, bytes)) {
                unsolicited(hash, bytes)
            }
            // A re-sent copy of a stored blob counts as accepted, while a freshly cached
            // unsolicited key still yields false because it is not in Blob.
            return has(hash)
        }
        // File blobs are only bounded in size; keys must fit their kind.
        val ok = if (wantedKind == KindFile) bytes.size <= MaxFileBytes
                 else fits(wantedKind, bytes)
        // The stored Kind comes from the want, not from the length; for example, a 1216-byte blob
        // wanted as kind 3 passes the size bound and is stored as a file.
        if (!ok) return false
        db.exec("INSERT OR IGNORE INTO Blob (Hash, Kind, Bytes) VALUES (?,?,?)",
            hash, wantedKind.toLong(), bytes)
        db.exec("DELETE FROM WantedBlob WHERE Hash = ?", hash)
        onBlobStored?.invoke()
        return true
    }

    // --- unsolicited upload cache ------------------------------------------------

    // Pairs of (hash hex, bytes) of key blobs received without being wanted.
    // Bounded to MaxUnsolicited entries; taken over when the hash is later wanted.
    private val unsolicitedKeys = LinkedList<Pair<String, ByteArray>>()

    /**
     * Duplicate hex hashes are ignored, and once more than MaxUnsolicited entries are held the
     * oldest is evicted; with the limit of 32, the 33rd distinct insert drops the first.
     */
    private fun unsolicited(hash: ByteArray, bytes: ByteArray) {
        synchronized(unsolicitedKeys) {
            val key = hexUpper(hash)
            if (unsolicitedKeys.none { it.first == key }) {
                unsolicitedKeys.addLast(key to bytes)
                while (unsolicitedKeys.size > MaxUnsolicited) unsolicitedKeys.removeFirst()
            }
        }
    }

    /**
     * Removes the entry as it returns it, so each cached blob is handed out at most once.
     */
    private fun takeUnsolicited(hash: ByteArray): ByteArray? {
        synchronized(unsolicitedKeys) {
            val key = hexUpper(hash)
            val it = unsolicitedKeys.iterator()
            while (it.hasNext()) {
                val e = it.next()
                if (e.first == key) { it.remove(); return e.second }
            }
            return null
        }
    }

    // Blobs to fetch, kept in memory as "kind:HEX" until flushDeferred() moves them
    // into WantedBlob.
    private val deferred = LinkedHashSet<String>()

    /** Queue a blob to be wanted on the next flushDeferred(). */
    fun wantLater(hash: ByteArray, kind: Int) {
        // The kind is written before the colon and the upper-case hex after it. The set merges
        // identical pairs but keeps the same hash under two kinds as two entries.
        synchronized(deferred) { deferred.add("$kind:${hexUpper(hash)}") }
    }

    /** Move queued requests into WantedBlob via want(). */
    fun flushDeferred() {
        // Copies and clears the set under the lock, then calls want() outside it so database work
        // does not hold the lock; entries added meanwhile wait for the next flush.
        val pending = synchronized(deferred) { deferred.toList().also { deferred.clear() } }
        for (s in pending) {
            val i = s.indexOf(':')
            // Splits at the first colon: for example, "2:AB12" gives kind 2 and the bytes decoded
            // from AB12.
            want(fromHex(s.substring(i + 1)), s.substring(0, i).toInt())
        }
    }

    /** Mark a blob referenced-but-missing so the fetcher pulls it from a peer. */
    fun want(hash: ByteArray, kind: Int) {
        // Blobs that are already stored are neither wanted nor taken from the cache.
        if (has(hash)) return
        // Files are never taken from the unsolicited cache.
        if (kind == KindFile) {
            db.exec("INSERT OR IGNORE INTO WantedBlob (Hash, Kind, Since) VALUES (?,?,?)",
                hash, kind.toLong(), Clock.nowMs())
            onWanted?.invoke()
            return
        }
        // A fitting unsolicited copy is stored directly instead of being fetched.
        val cached = takeUnsolicited(hash)
        // A cached copy that does not fit this kind is lost, because takeUnsolicited already
        // removed it, and the blob is wanted instead.
        if (cached != null && fits(kind, cached)) {
            db.exec("INSERT OR IGNORE INTO Blob (Hash, Kind, Bytes) VALUES (?,?,?)",
                hash, kind.toLong(), cached)
            onBlobStored?.invoke()
            return
        }
        // Since records the time of the first want in milliseconds; INSERT OR IGNORE keeps an
        // existing row and its time.
        db.exec("INSERT OR IGNORE INTO WantedBlob (Hash, Kind, Since) VALUES (?,?,?)",
            hash, kind.toLong(), Clock.nowMs())
        onWanted?.invoke()
    }

    /** Hashes the fetcher should pull (also flushes queued requests). */
    fun missing(): List<ByteArray> {
        // Flushing first moves queued wantLater requests into WantedBlob before it is read below.
        flushDeferred()
        val out = mutableListOf<ByteArray>()
        // Set when a cached unsolicited key was stored instead of being wanted.
        var delivered = false
        // Keys referenced by users and networks that we lack.
        db.queryEach("""
            SELECT PublicKeyHash AS H, 1 AS K FROM User
                WHERE PublicKeyHash NOT IN (SELECT Hash FROM Blob)
            UNION SELECT KemPublicKeyHash AS H, 2 AS K FROM User
                WHERE KemPublicKeyHash IS NOT NULL
                  AND KemPublicKeyHash NOT IN (SELECT Hash FROM Blob)
            UNION SELECT RootHash AS H, 1 AS K FROM NetworkRoot
                WHERE RootHash NOT IN (SELECT Hash FROM Blob)
            UNION SELECT RootHash AS H, 1 AS K FROM Network
                WHERE RootHash NOT IN (SELECT Hash FROM Blob)
        """, arrayOf()) {
            // Each row gives a missing hash H with kind K. User public keys and network roots are
            // kind 1 and user KEM keys are kind 2, and UNION merges duplicate pairs. Rows with a
            // null hash are skipped.
            val h = blobOrNull("H") ?: return@queryEach
            val cached = takeUnsolicited(h)
            // A cached copy that fits K is stored directly; otherwise the hash is added to
            // WantedBlob. Either way the cached entry has been consumed.
            if (cached != null && fits(longOf("K").toInt(), cached)) {
                db.exec("INSERT OR IGNORE INTO Blob (Hash, Kind, Bytes) VALUES (?,?,?)",
                    h, longOf("K"), cached)
                delivered = true
            } else {
                db.exec("INSERT OR IGNORE INTO WantedBlob (Hash, Kind, Since) VALUES (?,?,?)",
                    h, longOf("K"), Clock.nowMs())
            }
        }
        // Read after the scan so the result includes wants added just above, while the NOT IN
        // filter drops wants whose blob has since been stored.
        db.queryEach("SELECT Hash FROM WantedBlob WHERE Hash NOT IN (SELECT Hash FROM Blob)", arrayOf()) {
            blobOrNull("Hash")?.let { out.add(it) }
        }
        // Fires once per call, however many cached keys were delivered.
        if (delivered) onBlobStored?.invoke()
        return out
    }

    companion object {
        const val KindUov = 1
        const val KindKem = 2
        const val KindFile = 3
        // Maximum accepted size of a fetched file blob.
        const val MaxFileBytes = 25 * 1024 * 1024
        // Maximum number of cached unsolicited key blobs.
        private const val MaxUnsolicited = 32

        /**
         * Any other kind, KindFile included, gives -1. No array size equals -1, so fits() is false
         * for those kinds.
         */
        fun expectedLength(kind: Int): Int = when (kind) {
            KindUov -> 66576
            KindKem -> 1216
            else -> -1
        }

        /** True if these bytes are a structurally valid key of the given kind. */
        fun fits(kind: Int, bytes: ByteArray): Boolean {
            if (bytes.size != expectedLength(kind)) return false
            // Only ML-KEM keys get a structural check beyond their length.
            return kind != KindKem || CryptoBridge.kem.isValidPublicKey(bytes)
        }

        /** Kind implied by a blob's length, or 0 if it is not a key we move. */
        fun kindOfLength(len: Int): Int = when (len) {
            // Must stay the inverse of expectedLength for the two key kinds, or putTrusted and
            // unsolicited caching would reject valid keys.
            66576 -> KindUov
            1216 -> KindKem
            else -> 0
        }

        /** Content binding an ML-KEM key hash to a user hash at a timestamp. */
        fun kemBindingContent(userHash: ByteArray, kemHash: ByteArray,
                              timestamp: Long): ByteArray =
            ByteUtil.concat(ascii("brarator/kem-binding/v2"),
                userHash, kemHash, Params.leLong(timestamp))
    }
}

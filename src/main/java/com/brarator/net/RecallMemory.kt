/*
 * Keeps a per-contact list of recently seen UDP peer addresses in memory and mirrors it to a
 * database table as sealed, versioned blobs. Each contact list is read from the table when the
 * object is built, updated through seen and expire, and written back by save. All map and set
 * changes happen under one lock, while database reads and writes run outside it on snapshots. The
 * dirty and removed sets record which contact rows to rewrite or delete on the next save.
 */
package com.brarator.net

import com.brarator.dag.DagDatabase
import com.brarator.platform.Platform
import com.brarator.platform.SecretSealer
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.hex

/**
 * Remembers past UDP addresses per contact hash and keeps them sealed in the
 * RecallAddress table.
 */
class RecallMemory(
    private val db: DagDatabase?,
    private val log: (String) -> Unit,
    private val sealer: SecretSealer? = null,
) {
    /**
     * lastSeen can be raised only from inside the module, so the copies returned by people() are
     * plain snapshots.
     */
    class Entry(val peerId: String, val firstSeen: Long, lastSeen: Long) {
        var lastSeen: Long = lastSeen
            internal set
    }

    /**
     * Guards people, dirty, removed, lastSave and urgent; every read or write of them takes this
     * lock.
     */
    private val gate = Any()
    private val people = LinkedHashMap<String, MutableList<Entry>>()
    /**
     * Hashes whose lists changed since the last save; save rewrites each of these rows in full.
     */
    private val dirty = LinkedHashSet<String>()
    /**
     * Hashes dropped from memory whose database rows save must delete.
     */
    private val removed = LinkedHashSet<String>()
    /**
     * Starts at half of Long.MIN_VALUE so that now - lastSave cannot overflow on the first save,
     * which therefore always runs.
     */
    private var lastSave = Long.MIN_VALUE / 2
    /**
     * Set when a new address is added, so the next save skips the ten-minute wait.
     */
    private var urgent = false

    init {
        db?.exec("CREATE TABLE IF NOT EXISTS RecallAddress (UserHash BLOB PRIMARY KEY NOT NULL, Addresses BLOB NOT NULL)")
        // Runs only with a database, which is why load can use db!!.
        db?.let { load(Clock.nowMs()) }
    }

    // Falls back to the platform secrets when no sealer was given.
    private fun seal(data: ByteArray): ByteArray = (sealer ?: Platform.secrets).seal(data)
    private fun open(data: ByteArray): ByteArray = (sealer ?: Platform.secrets).open(data)

    /** Records [peerId] for [hashHex]; returns true only when the address was not known yet. */
    fun seen(hashHex: String, peerId: String, now: Long): Boolean {
        if (!validHash(hashHex) || !rememberable(peerId)) return false
        synchronized(gate) {
            var list = people[hashHex]
            if (list == null) {
                // Every stored list holds at least one entry, so maxOf cannot fail here. The
                // contact with the oldest newest sighting is evicted, and ties go to the smaller
                // hash.
                if (people.size >= MaxPeople) {
                    val oldest = people.entries
                        .sortedWith(compareBy<Map.Entry<String, MutableList<Entry>>>({ pair -> pair.value.maxOf { it.lastSeen } }, { it.key }))
                        .first().key
                    people.remove(oldest)
                    dirty.remove(oldest)
                    removed += oldest
                }
                list = mutableListOf()
                people[hashHex] = list
                // A hash that comes back before a save is rewritten rather than deleted.
                removed.remove(hashHex)
            }
            val entry = list.find { it.peerId == peerId }
            // Marked dirty even for a repeat sighting, but only a new address sets urgent, so a
            // repeat waits for the timer.
            dirty += hashHex
            if (entry != null) {
                entry.lastSeen = maxOf(entry.lastSeen, now)
                return false
            }
            // At 20 addresses, the entry with the smallest lastSeen is dropped (the smaller
            // firstSeen breaks a tie) to make room.
            if (list.size >= MaxAddresses) list.remove(list.sortedWith(compareBy<Entry>({ it.lastSeen }, { it.firstSeen })).first())
            list += Entry(peerId, now, now)
            urgent = true
            return true
        }
    }

    /**
     * Returns sorted copies, newest sighting first with ties broken by peerId, so callers never
     * touch the live entries.
     */
    fun people(): List<Pair<String, List<Entry>>> = synchronized(gate) {
        people.map { it.key to it.value.sortedWith(compareByDescending<Entry> { e -> e.lastSeen }.thenBy { e -> e.peerId })
            .map { e -> Entry(e.peerId, e.firstSeen, e.lastSeen) } }
    }

    fun count(hashHex: String): Int = synchronized(gate) { people[hashHex]?.size ?: 0 }

    /** Drops entries not seen within [ExpiryMs]. */
    fun expire(now: Long) {
        synchronized(gate) {
            for (hash in people.keys.toList()) {
                val list = people[hash] ?: continue
                // ExpiryMs is 7,776,000,000 ms. An entry seen at 0 is kept at exactly that time
                // and removed one millisecond later.
                if (!list.removeAll { now - it.lastSeen > ExpiryMs }) continue
                if (list.isEmpty()) {
                    people.remove(hash)
                    dirty.remove(hash)
                    removed += hash
                } else {
                    dirty += hash
                }
            }
        }
    }

    /** Writes changed people at most every [SaveEveryMs], unless forced or a new address arrived. */
    fun save(now: Long, force: Boolean = false) {
        val database = db ?: return
        val rows = ArrayList<Pair<ByteArray, ByteArray>>()
        val delete = ArrayList<ByteArray>()
        synchronized(gate) {
            // Saving is skipped only if all of these hold: it is not forced, nothing urgent is
            // pending, and less than ten minutes have passed. A clock that moved backwards (now <
            // lastSave) also makes it save.
            if (!force && !urgent && now - lastSave < 10 * 60_000L && now >= lastSave) return
            lastSave = now
            urgent = false
        }
        // expire takes the lock itself, so it runs between the two locked sections.
        expire(now)
        synchronized(gate) {
            // Snapshots the rows to write and delete under the lock, then clears both sets. The
            // database work below runs without holding the lock.
            for (hash in dirty) people[hash]?.let { rows += ByteUtil.fromHex(hash) to encode(it) }
            for (hash in removed) delete += ByteUtil.fromHex(hash)
            dirty.clear()
            removed.clear()
        }
        if (rows.isEmpty() && delete.isEmpty()) return
        try {
            // The upserts and deletes form one transaction. A failure is logged, and the affected
            // hashes are queued again for the next save.
            database.transaction {
                rows.forEach { (hash, bytes) ->
                    database.exec("INSERT OR REPLACE INTO RecallAddress (UserHash, Addresses) VALUES (?,?)",
                        arrayOf(hash, seal(bytes)))
                }
                delete.forEach { database.exec("DELETE FROM RecallAddress WHERE UserHash = ?", arrayOf(it)) }
            }
        } catch (e: Exception) {
            log("[Net] Could not write RecallAddress: ${e.message ?: e::class.java.simpleName}")
            synchronized(gate) {
                for ((hash, _) in rows) hex(hash).let { if (it in people) dirty += it }
                for (hash in delete) hex(hash).let { if (it !in people) removed += it }
            }
        }
    }

    private fun load(now: Long) {
        val rows = ArrayList<Pair<ByteArray, ByteArray>>()
        try {
            db!!.queryEach("SELECT UserHash, Addresses FROM RecallAddress", emptyArray()) { row ->
                val hash = row.blobOrNull("UserHash"); val data = row.blobOrNull("Addresses")
                // Rows whose key is not 32 bytes are ignored, so they are neither loaded nor
                // deleted.
                if (hash != null && data != null && hash.size == 32) rows += hash to data
            }
        } catch (e: Exception) {
            log("[Net] Could not read RecallAddress: ${e.message ?: e::class.java.simpleName}")
            return
        }
        var addressCount = 0
        synchronized(gate) {
            // Only the first MaxPeople rows returned by the query are read.
            for ((hash, data) in rows.take(MaxPeople)) {
                val hashHex = hex(hash)
                // A blob that cannot be opened or decoded is treated like an expired one.
                val decoded = try { decode(open(data)) } catch (_: Exception) { null }
                decoded?.removeAll { now - it.lastSeen > ExpiryMs }
                // A row with nothing left is queued in removed, so the next save deletes it.
                if (!decoded.isNullOrEmpty()) {
                    people[hashHex] = decoded
                    addressCount += decoded.size
                } else removed += hashHex
            }
        }
        if (addressCount > 0) log("[Net] Remembered $addressCount past addresses of ${people.size} people.")
    }

    companion object {
        private const val FormatVersion = 1
        const val MaxPeople = 512
        const val MaxAddresses = 20
        const val MaxPeerIdLength = 64
        const val ExpiryMs = 90L * 24 * 60 * 60 * 1000
        private const val SaveEveryMs = 10 * 60_000L

        // 64 lowercase hex characters.
        private fun validHash(hashHex: String): Boolean =
            hashHex.length == 64 && hashHex.all { it in '0'..'9' || it in 'a'..'f' }

        /**
         * A peer ID counts only if it is at most 64 characters, starts with "udp:", parses with
         * PexWire and is not link-scoped.
         */
        fun rememberable(peerId: String): Boolean =
            peerId.length <= MaxPeerIdLength && peerId.startsWith("udp:")
                && PexWire.parse(peerId) != null
                && !EndpointRegistry.isLinkScoped(peerId)

        /**
         * Layout: one version byte, a uvarint count, then for each entry a length-prefixed UTF-8
         * ID and uvarint firstSeen and lastSeen. Negative times are stored as 0, and at most 20
         * entries are written.
         */
        fun encode(entries: List<Entry>): ByteArray {
            val w = WireWriter(); w.bytes(byteArrayOf(FormatVersion.toByte()))
            w.uvarint(entries.size.coerceAtMost(MaxAddresses).toLong())
            for (e in entries.take(MaxAddresses)) {
                val id = e.peerId.toByteArray(Charsets.UTF_8)
                w.lenBytes(id); w.uvarint(e.firstSeen.coerceAtLeast(0)); w.uvarint(e.lastSeen.coerceAtLeast(0))
            }
            return w.toByteArray()
        }

        fun decode(data: ByteArray): MutableList<Entry>? {
            try {
                // The blob must hold at least the version byte and the count.
                if (data.size < 2 || (data[0].toInt() and 0xFF) != FormatVersion) return null
                val r = WireReader(data.copyOfRange(1, data.size))
                // A count above 20 rejects the whole blob.
                val count = r.uvarint().also { if (it !in 0..MaxAddresses) return null }
                val out = ArrayList<Entry>()
                repeat(count.toInt()) {
                    val idBytes = r.lenBytes(); val first = r.uvarint(); val last = r.uvarint()
                    if (idBytes.size <= MaxPeerIdLength) {
                        val id = idBytes.decodeToString()
                        // Invalid or repeated IDs are still read past, so the fields that follow
                        // stay aligned, but they are not added to the result.
                        if (rememberable(id) && out.none { it.peerId == id })
                            out += Entry(id, first, last)
                    }
                }
                return out
            } catch (_: Exception) { return null }
        }

    }
}

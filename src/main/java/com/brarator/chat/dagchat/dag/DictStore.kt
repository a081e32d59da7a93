/*
 * Keeps signed, expiring dictionary entries in the SharedDictionary table and syncs them with
 * peers by digest gossip. The create methods sign a new entry, pass it through storeEntry and then
 * advertise a digest. A peer's digest (type 3) is answered with a request (type 4) for keys that
 * are unknown or newer on the peer, and with entries (type 5) that are newer here or that the peer
 * did not list. Each entry received in a type-5 payload goes through storeEntry, which checks the
 * time window, the structure and the UOV signature before writing. onSyncTick sweeps out dead rows
 * and then broadcasts a fresh digest.
 */
package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.Identity
import com.brarator.chat.dagchat.crypto.KeyCodec
import com.brarator.chat.dagchat.crypto.sha256
import java.nio.ByteBuffer
import org.json.JSONArray

/**
 * SharedDictionary — the path-independent address book. Replicates by gossip.
 *
 * Two entry kinds:
 * - kind 0 IMMUTABLE: Key = SHA256(Value). First valid copy of a Key wins;
 *   later copies under the same Key are not stored.
 * - kind 1 MUTABLE: Key = SHA256(creatorUserHash || topicBytes), signed by
 *   SignerHash. Latest CreatedAt from the same signer wins.
 *
 * Both kinds: entry expires at its OWN TTL (ExpiresAt), default 24h. Expired
 * entries are dead on arrival (never stored or forwarded) and removed by sweep().
 */
class DictStore(
    private val db: DagDatabase,
    private val identity: Identity,
    /** send a typed payload to all peers */
    private val broadcastTyped: (Byte, ByteArray) -> Unit,
    private val sendToPeer: (String, Byte, ByteArray) -> Unit,
    private val onEntryStored: (DictEntry) -> Unit,
    private val resolveSigner: (DictEntry) -> Unit,
    private val log: (String) -> Unit,
) {
    companion object {
        /**
         * 300,000 ms. storeEntry, sweep and both digest queries use the same window, so with now =
         * 1,000,000 a createdAt of 1,300,000 passes and 1,300,001 does not.
         */
        const val SKEW_MS = 5L * 60 * 1000 // accept entries this far in the future
    }

    /** Publish a new IMMUTABLE entry (content-addressed, signed). */
    fun createImmutable(networkIdHash: ByteArray, value: ByteArray): DictEntry {
        // Content addressing: storeEntry's kind-0 check requires key == SHA-256(value), so the key
        // commits to the value.
        val key = value.sha256()
        val now = System.currentTimeMillis()
        val exp = now + 86_400_000L // 24h
        // The signed message is key ‖ createdAt ‖ expiresAt. The value is left out because the key
        // already commits to it. This layout must stay byte-identical to the one rebuilt in
        // storeEntry.
        val msg = ByteBuffer.allocate(key.size + 16).put(key).putLong(now).putLong(exp).array()
        val entry = DictEntry(key, networkIdHash, value, 0, 
            identity.userHash, now, exp, identity.sign(msg))
        storeEntry(entry)
        broadcastDigest()
        return entry
    }

    /** Publish a new MUTABLE entry for this (user, topic). Supersedes priors. */
    fun createMutable(networkIdHash: ByteArray, topic: ByteArray, value: ByteArray): DictEntry {
        // The same user and topic always give the same key, so a later publish lands on the
        // existing row and replaces it through the kind-1 rule in storeEntry.
        val key = (identity.userHash + topic).sha256()
        val now = System.currentTimeMillis()
        val exp = now + 86_400_000L // 24h
        // The key does not commit to the value here, so the value is signed as well: key ‖ value ‖
        // createdAt ‖ expiresAt. This must match the kind-1 layout in storeEntry.
        val msg = ByteBuffer.allocate(key.size + value.size + 16)
            .put(key).put(value).putLong(now).putLong(exp).array()
        val entry = DictEntry(key, networkIdHash, value, 1, 
            identity.userHash, now, exp, identity.sign(msg))
        storeEntry(entry)
        broadcastDigest()
        return entry
    }

    /** Validate and store. Returns true if new/updated. */
    fun storeEntry(entry: DictEntry): Boolean {
        // TTL: reject absurd skew or already-expired (dead on arrival)
        val now = System.currentTimeMillis()
        if (entry.createdAt > now + SKEW_MS) return false
        // The test is strict, so an entry whose expiresAt equals now is still accepted. This
        // matches the ExpiresAt >= ? filter used in the digest queries.
        if (entry.expiresAt < now) return false // expired entries are dead on arrival

        // Structural rules
        if (entry.kind == 0) {
            if (!entry.key.contentEquals(entry.value.sha256())) return false
        } else if (entry.kind == 1) {
            // Kind 1 needs a signer both for the key lookup below and for the same-signer update
            // rule.
            if (entry.signerHash == null) return false
        } else return false

        // Signature vs the author's key (resolve locally if needed)
        val uovPub = db.queryFirst("SELECT UOVPublicKey FROM User WHERE PublicKeyHash = ?", entry.signerHash ?: entry.key) { r -> r.blobOrNull("UOVPublicKey") } ?: run {
            resolveSigner(entry)
            db.queryFirst("SELECT UOVPublicKey FROM User WHERE PublicKeyHash = ?", entry.signerHash ?: entry.key) { r -> r.blobOrNull("UOVPublicKey") }
        }

        if (uovPub == null) return false

        val msgToSign = if (entry.kind == 0) {
            ByteBuffer.allocate(entry.key.size + 16).put(entry.key)
                .putLong(entry.createdAt).putLong(entry.expiresAt).array()
        } else {
            ByteBuffer.allocate(entry.key.size + entry.value.size + 16).put(entry.key)
                .put(entry.value).putLong(entry.createdAt).putLong(entry.expiresAt).array()
        }

        // An exception from verification, such as a malformed key or signature, is treated as an
        // invalid signature.
        val sigValid = try { KeyCodec.uovVerify(uovPub, msgToSign, entry.uovSignature) } catch (e: Exception) { false }
        if (!sigValid) return false

        // MUTABLE: latest CreatedAt from the same signer wins.
        // IMMUTABLE: Key is content-addressed — first valid copy wins, no updates.
        var stored = false
        // The existence check and the insert run in one transaction, so the decision and the write
        // are grouped together.
        db.transaction {
            if (entry.kind == 0) {
                // For kind 0, any existing row with this key means the incoming copy is dropped,
                // even if its timestamps differ.
                val exists = db.queryFirst("SELECT 1 FROM SharedDictionary WHERE Key = ?", entry.key) { r -> true } ?: false
                if (!exists) {
                    insert(entry)
                    stored = true
                }
            } else {
                val cur = db.queryFirst("SELECT CreatedAt FROM SharedDictionary WHERE Key = ?", entry.key) { r -> r.longOf("CreatedAt") }
                val curSigner = db.queryFirst("SELECT SignerHash FROM SharedDictionary WHERE Key = ?", entry.key) { r -> r.blobOrNull("SignerHash") }
                // A new key is stored outright. An existing key is replaced only by a strictly
                // newer createdAt from the same signer. For example, a row from A at 100 is
                // replaced by A at 150, but not by B at 150 or by A at 100. A null stored signer
                // never matches.
                if (cur == null || (entry.createdAt > cur && entry.signerHash.contentEquals(curSigner))) {
                    insert(entry)
                    stored = true
                }
            }
        }
        // The callback fires only after the transaction, and only for new or replaced rows.
        if (stored) onEntryStored(entry)
        return stored
    }

    private fun insert(entry: DictEntry) {
        // OR REPLACE lets the newer kind-1 entry take the place of the existing row when Key
        // conflicts.
        db.exec("INSERT OR REPLACE INTO SharedDictionary (Key, NetworkIdHash, Value, Kind, SignerHash, CreatedAt, ExpiresAt, UOVSignature) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", entry.key, entry.networkIdHash, entry.value, entry.kind, entry.signerHash, entry.createdAt, entry.expiresAt, entry.uovSignature)
    }

    /** Drop expired entries and entries created too far in the future. */
    fun sweep() {
        val now = System.currentTimeMillis()
        // Removes exactly the rows that storeEntry's time checks would now reject.
        db.exec("DELETE FROM SharedDictionary WHERE ExpiresAt < ? OR CreatedAt > ?", now, now + SKEW_MS)
    }

    // Digest lines are fixed 72 bytes: 32 NetworkIdHash ‖ 32 Key ‖ 8 CreatedAt.
    fun onPeerDiscovered(peerId: String) = broadcastDigest(peerId)

    fun onSyncTick() {
        sweep()
        broadcastDigest()
    }

    private fun broadcastDigest(targetPeerId: String? = null) {
        val now = System.currentTimeMillis()
        val digest = mutableListOf<Triple<ByteArray, ByteArray, Long>>()
        // Only rows inside the live window are advertised.
        db.queryEach("SELECT Key, NetworkIdHash, CreatedAt FROM SharedDictionary WHERE ExpiresAt >= ? AND CreatedAt <= ?", now, now + SKEW_MS) { r ->
            digest.add(Triple(r.blobOrNull("Key")!!, r.blobOrNull("NetworkIdHash")!!, r.longOf("CreatedAt")))
        }
        if (digest.isEmpty()) return

        // Each line is 72 bytes: network hash ‖ key ‖ createdAt. Three rows give 216 bytes. Both
        // blobs must be 32 bytes, and the field order must match the parser in onDigestReceived.
        val buf = ByteBuffer.allocate(digest.size * 72)
        for ((key, netHash, ts) in digest) {
            buf.put(netHash)
            buf.put(key)
            buf.putLong(ts)
        }
        // type 3: digest
        if (targetPeerId != null) sendToPeer(targetPeerId, 3.toByte(), buf.array())
        else broadcastTyped(3.toByte(), buf.array())
    }

    fun onDigestReceived(peerId: String, payload: ByteArray) {
        // A payload must hold whole 72-byte lines. A 144-byte payload is read as two lines; a
        // 100-byte payload is ignored.
        if (payload.isEmpty() || payload.size % 72 != 0) return
        val buf = ByteBuffer.wrap(payload)
        val requests = mutableListOf<ByteArray>()
        val toSend = mutableListOf<DictEntry>()
        val peerKeys = mutableSetOf<String>()

        while (buf.hasRemaining()) {
            val netHash = ByteArray(32); buf.get(netHash)
            val key = ByteArray(32); buf.get(key)
            val peerTs = buf.getLong()

            // Keys are stored as Base64 strings because ByteArray uses identity equality in sets.
            peerKeys.add(key.b64())

            var found = false
            // If the peer is newer, the key is requested. If the local row is newer, it is pushed
            // back. Equal timestamps cause nothing. This lookup has no expiry filter, so an
            // unswept expired row can be pushed, and the receiver's storeEntry would reject it.
            db.queryFirst("SELECT CreatedAt, NetworkIdHash, Value, Kind, SignerHash, ExpiresAt, UOVSignature FROM SharedDictionary WHERE Key = ?", key) { r ->
                found = true
                val myTs = r.longOf("CreatedAt")
                if (peerTs > myTs) requests.add(key)
                else if (myTs > peerTs) {
                    toSend.add(DictEntry(
                        key = key, networkIdHash = r.blobOrNull("NetworkIdHash")!!,
                        value = r.blobOrNull("Value")!!, kind = r.intOf("Kind"),
                        signerHash = r.blobOrNull("SignerHash"),
                        createdAt = myTs, expiresAt = r.longOf("ExpiresAt"),
                        uovSignature = r.blobOrNull("UOVSignature")!!
                    ))
                }
            }
            // A key not held here is always requested.
            if (!found) requests.add(key)
        }

        val now = System.currentTimeMillis()
        // Live local entries the peer did not list are pushed as well, so a single digest lets
        // both sides catch up.
        db.queryEach("SELECT * FROM SharedDictionary WHERE ExpiresAt >= ? AND CreatedAt <= ?", now, now + SKEW_MS) { r ->
            val k = r.blobOrNull("Key")!!
            if (!peerKeys.contains(k.b64())) {
                toSend.add(DictEntry(
                    key = k, networkIdHash = r.blobOrNull("NetworkIdHash")!!,
                    value = r.blobOrNull("Value")!!, kind = r.intOf("Kind"),
                    signerHash = r.blobOrNull("SignerHash"),
                    createdAt = r.longOf("CreatedAt"), expiresAt = r.longOf("ExpiresAt"),
                    uovSignature = r.blobOrNull("UOVSignature")!!
                ))
            }
        }

        if (requests.isNotEmpty()) {
            // The request is just a run of 32-byte keys, parsed back by onRequestReceived.
            val reqBuf = ByteBuffer.allocate(requests.size * 32)
            for (k in requests) reqBuf.put(k)
            // type 4: request
            sendToPeer(peerId, 4.toByte(), reqBuf.array())
        }
        if (toSend.isNotEmpty()) {
            val arr = JSONArray()
            for (e in toSend) arr.put(e.toJson())
            // type 5: entries
            sendToPeer(peerId, 5.toByte(), arr.toString().encodeToByteArray())
        }
    }

    fun onRequestReceived(peerId: String, payload: ByteArray) {
        // A payload must be whole 32-byte keys. Keys not held here are skipped silently, and the
        // lookup has no expiry filter.
        if (payload.isEmpty() || payload.size % 32 != 0) return
        val buf = ByteBuffer.wrap(payload)
        val toSend = mutableListOf<DictEntry>()

        while (buf.hasRemaining()) {
            val k = ByteArray(32); buf.get(k)
            db.queryFirst("SELECT * FROM SharedDictionary WHERE Key = ?", k) { r ->
                toSend.add(DictEntry(
                    key = k, networkIdHash = r.blobOrNull("NetworkIdHash")!!,
                    value = r.blobOrNull("Value")!!, kind = r.intOf("Kind"),
                    signerHash = r.blobOrNull("SignerHash"),
                    createdAt = r.longOf("CreatedAt"), expiresAt = r.longOf("ExpiresAt"),
                    uovSignature = r.blobOrNull("UOVSignature")!!
                ))
            }
        }

        if (toSend.isNotEmpty()) {
            val arr = JSONArray()
            for (e in toSend) arr.put(e.toJson())
            // type 5: entries
            sendToPeer(peerId, 5.toByte(), arr.toString().encodeToByteArray())
        }
    }

    fun onEntriesReceived(payload: ByteArray) {
        try {
            // One try wraps the whole loop, so a malformed element aborts the rest of the batch.
            // Entries stored before the failure are kept.
            val arr = JSONArray(String(payload, Charsets.UTF_8))
            for (i in 0 until arr.length()) {
                val e = DictEntry.fromJson(arr.getString(i))
                // The result is ignored, so invalid or stale entries are dropped without any log
                // line.
                storeEntry(e)
            }
        } catch (e: Exception) {
            log("[DictStore] Failed to parse entries: ${e.message}")
        }
    }
}

/*
 * Runs a local DAG chat node: it publishes signed nodes that carry sealed command payloads, takes
 * in network key bundles and introduced user keys, and answers membership and key queries. Every
 * mutating operation runs as an executor.submit task. After writing, a task calls markDirty,
 * nextLocalSeq, drainQuarantine or processDirty so that pending work is retried. Read-side queries
 * run inside read and cache their answers against db.writeVersion, so a cached answer is reused
 * only while that version is unchanged. The key store, epoch keys and payload handler all share
 * the one DagDatabase.
 */
package com.brarator.dag

import com.brarator.protocol.Hashes
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.protocol.unb64
import com.brarator.protocol.json.JsonArray
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

class ChatNode(
    private val log: (String) -> Unit = {})
    : Closeable {

    // Invoked after debugPublishRaw stores a local node. While it is null, no notification is
    // sent.
    @Volatile private var onLocalNodeCreated: (() -> Unit)? = null

    private val db = DagDatabase(log)

    private val executor = SerialExecutor()

    // Maps a base64 network id to the id hash of the last node this instance published in that
    // network.
    private val personalHeads = HashMap<String, ByteArray>()

    private val keys = KeyStore(db, identity)

    private val epochs = EpochKeys(db, identity, keys)

    private val handler = DagPayloadHandler(db, keys, epochs, log)

    private var person: ByteArray? = null

    /**
     * Publishes raw commands as a local node. [mode] "fork" attaches to the father's father,
     * "backdate" reuses the father as mother and stamps the node just after it.
     */
    fun debugPublishRaw(networkIdHash: ByteArray?, channelIdHash: ByteArray?,
                        commandsJson: String, mode: String): Boolean =
        executor.submit {
            // Without an explicit network, the channel's network is used. If neither resolves,
            // nothing is published.
            val network = networkIdHash ?: resolveNetworkForChannel(channelIdHash) ?: return@submit false
            // Type is -1 for network messages and 0 when the channel row is missing.
            val type = if (channelIdHash == null) -1
                else db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channelIdHash)) { row ->
                    row.intOf("Type")
                } ?: 0
            // Channels of type 3 are sealed with the network key
            val scope = if (channelIdHash != null && type != 3) channelIdHash else network
            // seal yields the cipher text and the key id hash it used. A null result aborts the
            // publish.
            val sealed = handler.seal(scope, commandsJson, handler.currentKeyId(scope)) ?: return@submit false
            val env = DagPayloadEnvelope(
                type = if (channelIdHash == null) "NetworkMessage" else "ChannelMessage",
                networkIdHash = if (channelIdHash == null) network else null,
                channelIdHash = channelIdHash,
                cipherText = sealed.first,
                keyIdHash = sealed.second)
            // These are vars because the fork and backdate modes override them below.
            var (mother, father) = currentParents(network)
            val now = now()
            val motherTs = mother?.let {
                db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(it)) { row -> row.longOf("Timestamp") }
            } ?: 0L
            val fatherTs = father?.let {
                db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(it)) { row -> row.longOf("Timestamp") }
            } ?: 0L
            // The timestamp is strictly after both parents and the last receipt. For example, with
            // now 1000, mother 1200 and father 1100 the result is 1201, and a last receipt at 1300
            // raises it to 1301.
            var timestamp = maxOf(now, maxOf(motherTs, fatherTs) + 1L)
            timestamp = maxOf(timestamp, lastReceiptTs(network) + 1L)
            // Fork swaps the father for the father's own father. That becomes null when the father
            // has none.
            if (mode == "fork" && father != null) {
                father = db.queryFirst("SELECT Father FROM DAG WHERE IdHash = ?", arrayOf(father)) { row ->
                    row.blobOrNull("Father")
                }
            } else if (mode == "backdate" && father != null) {
                // Backdate discards the computed timestamp and uses the father's timestamp plus
                // one, which can be earlier than now or the last receipt.
                mother = father
                timestamp = (db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(father)) { row ->
                    row.longOf("Timestamp")
                } ?: 0L) + 1L
            }
            val payload = env.toJson()
            // This content is both hashed into the id and signed, so the packet fields must match
            // it exactly.
            val content = nodeContent(timestamp, network, mother, father, myUserHash, payload)
            val node = DagNodePacket(Hashes.id(content), network, timestamp, mother, father,
                myUserHash, payload, identity.sign(content))
            insertDagNodeRaw(node, false)
            markDirty(network)
            // Records the new node as this node's head for the network, after it is inserted and
            // marked dirty.
            personalHeads[network.b64()] = node.idHash!!
            onLocalNodeCreated?.invoke()
            true
        }

    fun submitNetworkTx(networkIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
        executor.submit { publishNetworkCommands(networkIdHash, commands) }

    fun replaceMemberKey(networkIdHash: ByteArray, old: ByteArray,
                         newUser: DagTransactionCommand, username: String?): Boolean =
        executor.submit {
            val freshUid = JsonUtil.toBytes(newUser.data["PublicKeyHash"]) ?: return@submit false
            val channels = ArrayList<ByteArray>()
            // Collects type 2 channels where the old key holds non-negative permissions, before
            // the replacement can alter the ACLs.
            db.queryEach(
                """SELECT c.IdHash FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0""",
                arrayOf(networkIdHash, old)) { row -> channels.add(row.blobOrNull("IdHash")!!) }
            // Membership of the old key is also captured before the replacement is published.
            val oldWasLive = db.queryFirst(
                "SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ? AND Perms >= 0",
                arrayOf(networkIdHash, old)) { true } ?: false
            val replace = arrayListOf(
                "NetworkIdHash" to networkIdHash.b64(), "Old" to old.b64(), "New" to freshUid.b64())
            if (!username.isNullOrWhiteSpace()) {
                replace += "Username" to username!!.trimNet().lowerInvariant()
            }
            // Both commands go out in one network transaction. If publishing fails, nothing is
            // rekeyed.
            if (!publishNetworkCommands(networkIdHash, listOf(
                    newUser,
                    DagTransactionCommand.create("ReplaceKey", *replace.toTypedArray())))) {
                return@submit false
            }
            // Rekeying, first the network scope and then each collected channel, happens only when
            // the old key was a live member.
            if (oldWasLive) {
                rekeyLocked(networkIdHash, networkIdHash)
                for (c in channels) rekeyLocked(networkIdHash, c)
            }
            log("[Network] replaced ${short6(old)}'s key with ${short6(freshUid)}")
            true
        }

    fun applyNetworkKeys(bundleJson: String): ByteArray = executor.submit {
        // Expects NetworkIdHash plus a Keys array of base64 strings. A missing or malformed field
        // raises an exception.
        val p = jsonParse(bundleJson)!!.obj()
        val network = JsonUtil.bytesOrNull(p, "NetworkIdHash") ?: throw IllegalArgumentException("no network")
        for (k in p["Keys"]!!.arr().elements()) {
            // Every key is stored under epoch 0. A rejected key throws, but the keys stored before
            // it remain.
            epochs.put(network, 0, k.str().unb64())
                ?: throw IllegalArgumentException("bad key in bundle")
        }
        // After new keys arrive, quarantined and dirty work is retried so it can use them.
        nextLocalSeq()
        markDirty(network)
        drainQuarantine()
        processDirty()
        network
    }

    // Produces the same bundle shape that applyNetworkKeys reads, or null when the network has no
    // keys.
    fun buildKeyBundle(networkId: ByteArray): String? = read {
        val keys = epochs.all(networkId)
        if (keys.isEmpty()) null
        else jsonObjectOf("NetworkIdHash" to jv(networkId.b64()),
            "Keys" to JsonArray().apply { for (k in keys) add(jv(k.b64())) }).toJsonString()
    }

    fun introduceUser(uovPub: ByteArray, kemPub: ByteArray,
                      userCommand: DagTransactionCommand): Boolean =
        executor.submit {
            val u = JsonUtil.toBytes(userCommand.data["PublicKeyHash"])
            val kh = JsonUtil.toBytes(userCommand.data["KemPublicKeyHash"])
            // Each key must have its exact expected size and must hash to the matching field in
            // the User command.
            if (u == null || kh == null ||
                uovPub.size != 66576 ||
                kemPub.size != 1216 ||
                !Hashes.id(uovPub).contentEquals(u) ||
                !Hashes.id(kemPub).contentEquals(kh)) {
                log("[Identity] introduced keys do not match their User row")
                return@submit false
            }
            var ok = false
            // Both keys and the User row are applied in one transaction. A refused row throws into
            // the catch, which returns false.
            try { db.transaction {
                keys.putTrusted(uovPub)
                keys.putTrusted(kemPub)
                ok = handler.applyUntrusted(DagTransactionCommand.listToJson(listOf(userCommand)), u, now(), null)
                check(ok) { "User row refused" }
            } } catch (ex: Exception) {
                log("[Identity] could not introduce ${short6(u)}: ${ex.message}")
                return@submit false
            }
            nextLocalSeq()
            drainQuarantine()
            ok
        }

    // The Boolean returned by the task is ignored here.
    fun onKeysArrived() { executor.submit { onBlobsChanged(); true } }

    // The key is networkHex:userHex and the value is the write version together with the
    // membership result.
    private val memberCache = ConcurrentHashMap<String, Pair<Long, Boolean>>()

    fun isMember(networkId: ByteArray, userHash: ByteArray): Boolean {
        val key = networkId.hex() + ":" + userHash.hex()
        val hit = memberCache[key]
        // A cache hit counts only while no write has changed db.writeVersion.
        if (hit != null && hit.first == db.writeVersion) return hit.second
        return read { db ->
            val v = db.writeVersion
            val m = isMemberLocked(networkId, userHash)
            // The whole cache is dropped at 4096 entries to keep its size bounded.
            if (memberCache.size >= 4096) memberCache.clear()
            memberCache[key] = v to m
            m
        }
    }

    fun noteBootstrapMember(networkId: ByteArray, userHash: ByteArray) {
        // Uses the same networkHex:userHex key format as memberCache. db.noteChanged is called
        // after every addition.
        synchronized(bootstrapMembers) { bootstrapMembers.add(networkId.hex() + ":" + userHash.hex()) }
        db.noteChanged()
    }

    private val bootstrapMembers = HashSet<String>()

    // A bootstrap entry always counts as membership. Otherwise the user's current person is looked
    // up and that person's membership decides.
    internal fun isMemberLocked(networkId: ByteArray, userHash: ByteArray): Boolean {
        synchronized(bootstrapMembers) {
            if (networkId.hex() + ":" + userHash.hex() in bootstrapMembers) return true
        }
        val cert = handler.currentPersonOf(networkId, userHash) ?: return false
        return isPersonMemberLocked(networkId, cert)
    }

    @Volatile private var networksCache: Pair<Long, List<ByteArray>>? = null

    fun myNetworks(): List<ByteArray> {
        // Clones are returned so callers cannot alter the cached arrays.
        networksCache?.let { if (it.first == db.writeVersion) return it.second.map { b -> b.clone() } }
        return read { db ->
            val v = db.writeVersion
            epochs.networks().also { networksCache = v to it.map { b -> b.clone() } }
        }
    }

    fun recallKeys(maxNetworks: Int, member: ByteArray? = null): List<ScopeKeys> = read { db ->
        val nets = epochs.networks().sortedBy { it.hex() }
        val out = ArrayList<ScopeKeys>()
        for (net in nets) {
            if (out.size >= maxNetworks) break
            if (member != null && !isMemberLocked(net, member)) continue
            val pairs = epochs.allWithTimes(net)
            val cur = handler.currentKeyId(net)?.let { epochs.get(net, it) }
            // Moves the current key to the front. For example, pairs [A,B,C] with current key C
            // become [C,A,B], while an index of 0 or -1 leaves the order unchanged.
            val curIdx = if (cur == null) -1 else pairs.indexOfFirst { it.first.contentEquals(cur) }
            // The current key goes first
            if (curIdx > 0) {
                val cp = pairs.removeAt(curIdx)
                pairs.add(0, cp)
            }
            // Networks without keys are skipped and do not count toward maxNetworks.
            if (pairs.isNotEmpty()) out.add(ScopeKeys(net, pairs))
        }
        out
    }
}

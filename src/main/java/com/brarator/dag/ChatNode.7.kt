/*
 * Ties a DagDatabase and a Dag to key stores, epoch keys and a payload handler so that this device
 * can author and check DAG nodes for its networks. Public entry points run their database work on
 * one serial executor and cast the value the submitted block returns, while reads such as root go
 * through read. Outgoing data is built as a DagPayloadEnvelope or a list of transaction commands
 * and handed to publish or publishNetworkCommands. personalHeads holds this device's latest
 * personal node per network and is updated whenever a node is authored here.
 */
package com.brarator.dag

import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.CryptoManager
import com.brarator.protocol.Hashes
import com.brarator.protocol.Ratchet
import com.brarator.protocol.b64
import com.brarator.protocol.short6
import com.brarator.protocol.json.JsonArray
import java.io.Closeable

/**
 * Fields below read dag and db while the object is being built, so both must be ready before
 * construction.
 */
class ChatNode(val db: DagDatabase, private val storedSeed: ByteArray?, val dag: Dag = Dag(), private val log: (String) -> Unit = {}) : Closeable {
    /** Invoked after a node authored on this device has been stored. */
    @Volatile var onLocalNodeCreated: (() -> Unit)? = null

    // Database work of the public entry points runs on this serial queue.
    private val executor = SerialExecutor("dag")

    /** Latest personal node per network, keyed by the Base64 network id hash. */
    private val personalHeads = HashMap<String, ByteArray>().also {
        // Keys are Base64 strings rather than ByteArray because a HashMap compares arrays by
        // identity, not by content; a startup node lacking either hash throws here.
        for (startup in dag.personalStartupNodes())
            it[b64(startup.networkIdHash!!)] = startup.idHash!!
    }

    // KeyStore is handed a function that asks dag for the known root keys in db, not a fixed list.
    private val keys = KeyStore(db) { dag.knownRootKeys(db) }
    private val epochs = EpochKeys(db)
    private val handler = DagPayloadHandler(db, myPersonHash, this.log)

    /**
     * Sends the peer all epoch keys of [scope], encrypted to the peer's KEM public key.
     */
    internal fun sendKeyDeliveryLocked(networkIdHash: ByteArray, scope: ByteArray, target: ByteArray): Boolean {
        // The peer's KEM public key comes from the network when it is known there, otherwise from the key cache.
        val personal = handler.personKemAt(networkIdHash, target, Long.MAX_VALUE) != null
        val encapsKey = if (personal) kemPublicIn(networkIdHash, target) else keys.kemOf(target)
        // Without a key nothing is published and false is returned.
        if (encapsKey == null) {
            log("[KeyDelivery] no KEM key for ${short6(target)} yet; cannot deliver."); return false
        }
        // This local shadows the KeyStore field, so from here on keys means the JSON array of
        // Base64 epoch keys; a scope with no epochs still sends an empty array.
        val keys = JsonArray().apply { epochs.all(scope).forEach { add(jv(b64(it))) } }
        // One encapsulation and one GCM encryption cover all keys of the scope.
        val blob = jsonObjectOf("Scope" to jv(b64(scope)), "Keys" to keys).toJsonString()
        // The encapsulation ciphertext travels in the envelope so the recipient can recover
        // master, which is the GCM key for the blob.
        val encapsulated = CryptoManager.encapsulateFor(encapsKey)
        val kd = DagPayloadEnvelope(
            "KeyDelivery",
            networkIdHash = networkIdHash,
            recipientHash = target, ciphertext = encapsulated.ciphertext,
            encryptedPayload = CryptoManager.encryptPayloadGcm(encapsulated.master, blob))
        // Delivery counts as successful only when publish returns a non-null result.
        return publish(networkIdHash, kd) != null
    }

    // ownerQuorum is true only when the stored column equals 1.
    class RootState(val rootHash: ByteArray, val seq: Long, val ownerQuorum: Boolean,
                    /** Votes (voter, new root hash) for the next root sequence, seq + 1. */
                    val votes: List<Pair<ByteArray, ByteArray>>)

    /** Debug: publishes [message] to the conversation as a ratchet message, using the latest key written by another member. */
    fun debugForeignChain(conversation: ByteArray, message: String): Boolean = executor.submit {
        val netForCh = resolveNetworkForChannel(conversation) ?: return@submit false
        /**
         * Picks the most recently inserted key, by highest rowid, that was written by anyone other
         * than this user.
         */
        val keyId = db.queryFirst("SELECT KeyId FROM ConversationKey WHERE ChannelIdHash = ? AND Writer <> ? ORDER BY rowid DESC LIMIT 1",
            conversation, myUserHash) { it.blobOrNull("KeyId") }
        /**
         * A missing key id or an unknown epoch for it yields false without publishing.
         */
        val epoch = keyId?.let { epochs.get(conversation, it) } ?: return@submit false
        debugPublishRatchet(netForCh, conversation, keyId!!, epoch, 0L, message)
    } as Boolean

    private fun debugPublishRatchet(netForCh: ByteArray, conversationIdHash: ByteArray, keyId: ByteArray, epoch: ByteArray, reuseCounter: Long, text: String): Boolean {
        // The chain is derived from the epoch, the conversation and this user's hash, and is then
        // stepped reuseCounter times; with reuseCounter 2 it advances twice, and the step at the
        // message key yields the key for counter 2.
        var chain = Ratchet.chainStart(epoch, conversationIdHash, myUserHash)
        for (i in 0 until reuseCounter) chain = Ratchet.step(chain).component2()
        val ts = now()
        val plain = DagTransactionCommand.listToJson(listOf(DagTransactionCommand.create("Post",
            "Id" to b64(DagRandom.bytes(16)),
            "ChannelIdHash" to b64(conversationIdHash), "UserHash" to b64(myPersonHash),
            "Message" to text, "SystemMessage" to false, "CreateAt" to ts, "UpdateAt" to ts,
            "IsPinned" to false, "IsEdited" to false, "IsDeleted" to false)))
        // The first component of a step is the message key; the advanced chain key is discarded.
        val (mk, _) = Ratchet.step(chain)
        val envelope = DagPayloadEnvelope("ChannelMessage",
            channelIdHash = conversationIdHash, ratchetHeader = Ratchet.header(reuseCounter),
            keyId = keyId,
            encryptedPayload = CryptoManager.encryptPayloadGcm(mk, plain))
        val parents = currentParents(netForCh); val (mother, father) = parents
        val mTs = mother?.let { db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", it) { c -> c.longOf("Timestamp") } } ?: 0L
        // The node time must exceed both the last receipt and the mother node; with ts 1000, last
        // receipt 1200 and mother 1100 it becomes 1201.
        val nodeTs = maxOf(ts, lastReceiptTs(netForCh) + 1, mTs + 1)
        val payloadStr = envelope.toJson()
        // The same content hash serves as the node id and as the data signed, so any change to
        // timestamp, parents or payload changes the id.
        val toHash = nodeContent(nodeTs, netForCh, mother, father, myUserHash, payloadStr)
        val packet = DagNodePacket(Hashes.id(toHash), netForCh, nodeTs, mother, father, myUserHash, payloadStr, identity.sign(toHash))
        insertDagNodeRaw(packet, false); markDirty(netForCh)
        // Recording the new head lets the next personal node on this network build on it.
        personalHeads[b64(netForCh)] = packet.idHash!!
        onLocalNodeCreated?.invoke()
        return true
    }

    /** Records the ratchet counter of a stored channel message; a reused counter is logged as equivocation. */
    private fun recordRatchetUse(node: DagNodePacket) {
        // Payloads that fail to parse are ignored silently.
        val env = try { DagPayloadEnvelope.fromJson(node.payload!!) } catch (_: Exception) { return }
        val c = Ratchet.counter(env.ratchetHeader) ?: return
        if (env.type != "ChannelMessage" || env.channelIdHash == null || env.keyId == null) return
        // A row that clashes with a table constraint is skipped rather than raising an error.
        db.exec("INSERT OR IGNORE INTO RatchetUse (UserHash, ChannelIdHash, KeyId, Counter, IdHash, NetworkIdHash, Timestamp) VALUES (?,?,?,?,?,?,?)",
            node.userHash, env.channelIdHash, env.keyId, c, node.idHash, node.networkIdHash, node.timestamp)
        // Counts stored nodes from the same author, channel and key that use this counter; two
        // nodes both carrying counter 5 give n = 2 and trigger the objection.
        val n = db.queryFirst("SELECT COUNT(*) AS N FROM RatchetUse WHERE UserHash = ? AND ChannelIdHash = ? AND KeyId = ? AND Counter = ?",
            node.userHash, env.channelIdHash, env.keyId, c) { it.longOf("N") } ?: 0L
        if (n > 1) {
            log("[Equivocation] OBJECTION! ${short6(node.userHash!!)} reused ratchet counter $c - both messages kept as evidence; the author is suspended")
            markDirty(node.networkIdHash!!)   // re-evaluate the network state
        }
    }

    // =================================================================
    //   Channels
    // =================================================================

    /** Grants [perms] on a channel to a user and delivers the channel keys to them. */
    fun grantChannel(channelId: ByteArray, userHash: ByteArray, perms: Int): Boolean = executor.submit {
        // An unknown channel returns false; a channel row with a null network id throws.
        val ch = db.queryFirst("SELECT NetworkIdHash, Type FROM Channel WHERE IdHash = ?", channelId) {
            it.blobOrNull("NetworkIdHash")!! to it.intOf("Type") } ?: return@submit false
        // Conversation channels are refused, so their membership cannot be widened here.
        if (DagChannelKind.isConversation(ch.second)) { log("[Channel] DM/GM membership is fixed at creation."); return@submit false }
        val ok = publishNetworkCommands(ch.first, listOf(DagTransactionCommand.create("ChannelACL",
            "ChannelIdHash" to b64(channelId), "UserHash" to b64(userHash), "Perms" to perms.toLong())))
        // Keys are delivered only after the ACL command published and only for channel types other
        // than 3; the delivery result does not affect the returned value.
        if (ok && ch.second != 3) sendKeyDeliveryLocked(ch.first, channelId, userHash)
        ok
    }

    // =================================================================
    //   Network root
    // =================================================================

    fun root(network: ByteArray): RootState? = read { d ->
        val r = d.queryFirst("SELECT RootHash, Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", network) {
            // No row, or a row with a null root hash, means the root is unknown and null is
            // returned.
            Triple(it.blobOrNull("RootHash"), it.longOf("Seq"), it.longOf("OwnerQuorum")) } ?: return@read null
        val rootHash = r.first ?: return@read null
        val seq = r.second
        val votes = ArrayList<Pair<ByteArray, ByteArray>>()
        // Only votes for the next sequence are collected; with seq 4 this reads votes for 5.
        d.queryEach("SELECT Voter, NewRoot FROM RootVote WHERE NetworkIdHash = ? AND Seq = ?", network, seq + 1) {
            votes.add(it.blobOrNull("Voter")!! to it.blobOrNull("NewRoot")!!) }
        RootState(rootHash, seq, r.third == 1L, votes)
    }

    /**
     * Signs a root statement of [kind] over [body] for the next root sequence and publishes it.
     * [newRootPublicKey], if given, is trusted locally before publishing.
     * Returns the encoded statement (null when nothing was signed) and an error message (null on success).
     */
    fun signAndPublishRoot(network: ByteArray, rootSeed: ByteArray, kind: String,
                           body: ByteArray, newRootPublicKey: ByteArray? = null): Pair<String?, String?> {
        // The statement targets the next sequence after the root this device currently knows.
        val rs = root(network) ?: return null to "This device doesn't know the network's root yet."
        val rootPublicKey = keys.get(rs.rootHash)
        // A seed that cannot sign is reported as not being a root key.
        val st = try { NetworkRoot.sign(rootSeed, network, rs.seq + 1, kind, body) }
                 catch (_: Exception) { return null to "That isn't a root key." }
        // Verifying the fresh signature against the stored root public key confirms the supplied
        // seed belongs to the current root, not just to any valid key.
        if (rootPublicKey == null || !NetworkRoot.verify(rootPublicKey, st)) {
            return null to "That isn't this network's current root key."
        }
        val published = publishRootStatement(st, newRootPublicKey)
        // The encoded statement is returned even when publishing failed, so the caller can still
        // pass it on.
        return NetworkRoot.encode(st) to (if (published) null else "Signed, but the network refused it (see the log).")
    }

    fun proposeRootReplacement(network: ByteArray): Pair<ByteArray, ByteArray>? {
        val rs = root(network) ?: return null
        // Replacement is only proposed when the stored root has owner quorum; otherwise null is
        // returned.
        if (!rs.ownerQuorum) return null
        val generated = CryptoBridge.uov.generateKeyPair()
        val newPublic = generated.publicKey
        val newSecret = generated.secretSeed
        // The new public key is trusted locally on the executor before voting; a null hash from
        // putTrusted throws.
        val newHash = executor.submit { keys.putTrusted(newPublic)!! }
        // the proposer votes for its own proposal
        return if (voteRootReplacement(network, newHash)) Pair(newHash, newSecret) else null
    }

    /** Votes to replace the network root with [newRoot] at the next root sequence. */
    fun voteRootReplacement(network: ByteArray, newRoot: ByteArray): Boolean {
        // Reads the root outside the executor, so the vote targets the sequence seen at this
        // moment.
        val rs = root(network) ?: return false
        return executor.submit {
            publishNetworkCommands(network, listOf(DagTransactionCommand.create("RootVote",
            "NetworkIdHash" to b64(network), "Voter" to b64(myPersonHash),
            "Seq" to rs.seq + 1, "NewRoot" to b64(newRoot))))
        } as Boolean
    }

    fun publishRootStatement(statement: NetworkRoot.Statement, newRootPublicKey: ByteArray?): Boolean =
        executor.submit {
            // The new root key is trusted before the command is published, and stays trusted even
            // if publishing fails.
            if (newRootPublicKey != null) keys.putTrusted(newRootPublicKey)
            publishNetworkCommands(statement.networkId, listOf(NetworkRoot.toCommand(statement)))
        } as Boolean

    /** Counts of ratchet chains, skipped message keys and stored plaintexts. */
    fun ratchetStats(): Triple<Long, Long, Long> = read { d ->
        Triple(d.queryFirst("SELECT COUNT(*) AS N FROM RatchetChain") { it.longOf("N") } ?: 0L,
               d.queryFirst("SELECT COUNT(*) AS N FROM RatchetSkipped") { it.longOf("N") } ?: 0L,
               d.queryFirst("SELECT COUNT(*) AS N FROM NodePlaintext") { it.longOf("N") } ?: 0L)
    }

}

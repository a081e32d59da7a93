package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import java.security.SecureRandom
import java.util.concurrent.ExecutorService

// This file shows part 7 of 9 of the ChatNode class. This part holds the code that creates
// direct-message and regular channels, starts group messages, posts, edits posts, and
// renames channels, then broadcasts the results. The members it uses from other parts are:
//   val myUserHash: ByteArray
//   private fun randomIdHash(): ByteArray
//   private fun randomKey(): ByteArray
//   private fun now(): Long
//   private fun resolveNetworkForChannel(channelIdHash: ByteArray): ByteArray?
//   private fun getChannelCommand(channelIdHash: ByteArray): DagTransactionCommand?
//   private fun buildAndBroadcast(networkIdHash: ByteArray, env: DagPayloadEnvelope, localPlaintext: String?)
//   private fun sealChannelPayload(channelId: ByteArray, effKey: ByteArray, json: String): DagPayloadEnvelope
//   private fun initDmRatchetInitiator(peer: ByteArray, peerMcPub: ByteArray, channelId: ByteArray, networkIdHash: ByteArray)
//   private fun createGmLocked(networkIdHash: ByteArray, members: List<ByteArray>): ByteArray?
//   private fun sendKeyDelivery(targetUserHash: ByteArray, cmds: List<DagTransactionCommand>)
//   private fun channelKeys(channelIdHash: ByteArray): Pair<ByteArray?, ByteArray>?
//   private fun myNetworkCanLocked(networkIdHash: ByteArray, bit: Int): Boolean
class ChatNode(
    private val log: (String) -> Unit,
    private val exec: ExecutorService,
    private val db: DagDatabase,
    private val handler: DagPayloadHandler,
    private val rng: SecureRandom,
) {

    // ═════════════════════════════════════════════════════════════════════════
    // createDmChannel
    //
    // Creates a two-member channel of Type=0 between us and [targetUserHash],
    // with a DR ratchet bootstrap. We must be a member of the network and must
    // have the target's KEM public key in the local DB.
    // ═════════════════════════════════════════════════════════════════════════
    fun createDmChannel(networkIdHash: ByteArray, targetUserHash: ByteArray) {
        // This is fire-and-forget. The returned id and any exception thrown inside the task are
        // dropped with the Future.
        exec.submit { createDmLocked(networkIdHash, targetUserHash) }
    }

    /**
     * This blocks on get(). Calling it from a task already running on exec can deadlock when exec
     * has no free thread.
     */
    fun createDmChannelBlocking(networkIdHash: ByteArray, targetUserHash: ByteArray): ByteArray? =
        exec.submit<ByteArray?> { createDmLocked(networkIdHash, targetUserHash) }.get()

    private fun createDmLocked(networkIdHash: ByteArray, targetUserHash: ByteArray): ByteArray? {
        // 1. Club membership check
        val networkKey = db.queryFirst(
            "SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)
        ) { it.blobOrNull("AES256EncryptionKey") } ?: run { log("Not a member of that network."); return null }

        // 2. Permission check
        if (!myNetworkCanLocked(networkIdHash, 1)) {
            log("You lack permission to DM in this network.")
            return null
        }

        // 3. Target's KEM key must already be in our DB
        val peerMcPub = db.queryFirst(
            "SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?", arrayOf(targetUserHash)
        ) { it.blobOrNull("McEliecePublicKey") }
            ?: run { log("Target user's KEM key not yet cached."); return null }

        // 4. Build channel (Type=0 stable channel, not GM-DM)
        val channelEncKey = randomKey()
        val channelIdHash = randomIdHash()
        val perms         = 15L

        val chanFull = cmd("Channel",
            "IdHash"             to b64(channelIdHash), "NetworkIdHash"   to b64(networkIdHash),
            "CreatorHash"        to b64(myUserHash),    "Name"            to "dm",
            "DisplayName"        to "Direct Message",   "Purpose"         to "",
            "Type"               to 0L,                 "DefaultPerms"    to 0L,
            "AES256EncryptionKey" to b64(channelEncKey), "IsDeleted"      to 0L)
        // Unlike chanFull, this copy omits AES256EncryptionKey because it is broadcast under the
        // network key, which every network member can open. Only the target receives the channel
        // key, via sendKeyDelivery.
        val chanPublic = cmd("Channel",
            "IdHash"          to b64(channelIdHash), "NetworkIdHash" to b64(networkIdHash),
            "CreatorHash"     to b64(myUserHash),    "Name"          to "dm",
            "DisplayName"     to "Direct Message",   "Purpose"       to "",
            "Type"            to 0L,                 "DefaultPerms"  to 0L,
            "IsDeleted"       to 0L)
        // Both members get the same Perms value, and this list is shared by txFull and txPublic.
        val acls = listOf(
            cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(myUserHash),    "Perms" to perms),
            cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(targetUserHash), "Perms" to perms),
        )
        val txFull: List<DagTransactionCommand> = listOf(chanFull) + acls
        val txPublic: List<DagTransactionCommand> = listOf(chanPublic) + acls

        // 5. Apply locally + broadcast the network-key-encrypted version
        try {
            // The channel is applied locally before anything is sent. If that fails, we return
            // null without broadcasting, so peers never learn of a channel we did not store.
            db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now()) }
        } catch (e: Exception) { return null }

        val networkTxJson = DagTransactionCommand.listToJson(txPublic)
        val env = DagPayloadEnvelope(
            payloadType         = "NetworkMessage",
            networkIdHash       = networkIdHash,
            encryptedTxCommands = CryptoManager.encryptPayloadGcm(networkKey, networkTxJson),
        )
        // localPlaintext is null because the plaintext was already applied above. sendMessage and
        // modifyPost pass tJson here instead and never call applyOwnPlaintext themselves.
        buildAndBroadcast(networkIdHash, env, null)

        // 6. Seed the DR ratchet (initiator side)
        initDmRatchetInitiator(targetUserHash, peerMcPub, channelIdHash, networkIdHash)

        // 7. Deliver the full channel transaction (with the channel AES key) to the target
        sendKeyDelivery(targetUserHash, txFull)

        log("[DM] bound to network ${short6(networkIdHash)} -> ${b64(channelIdHash)}")
        return channelIdHash
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Chat
    // ═════════════════════════════════════════════════════════════════════════
    fun sendMessage(channelIdHash: ByteArray, message: String) {
        exec.submit {
            // return@submit ends only this task. A missing network for the channel returns
            // silently without logging.
            val k    = channelKeys(channelIdHash) ?: run { log("Channel or keys not found locally!"); return@submit }
            val nId  = resolveNetworkForChannel(channelIdHash) ?: return@submit
            // When channelKeys returns a non-null first element, the key used is derived from both
            // elements. Otherwise the second element is used as the key directly.
            val eff  = if (k.first != null) CryptoManager.deriveEffectiveChannelKey(k.second, k.first!!) else k.second
            // The post id is 16 fresh bytes from rng and is not produced by randomIdHash.
            val pId  = ByteArray(16).also { rng.nextBytes(it) }
            val tx   = listOf(cmd("Post",
                "Id"            to b64(pId),       "ChannelIdHash"     to b64(channelIdHash),
                "UserHash"      to b64(myUserHash),"Message"           to message,
                "SystemMessage" to false,           "CreateAt"          to now(),
                "UpdateAt"      to now(),           "IsPinned"          to false,
                "IsEdited"      to false,           "IsDeleted"         to false))
            val tJson = DagTransactionCommand.listToJson(tx)
            buildAndBroadcast(nId, sealChannelPayload(channelIdHash, eff, tJson), tJson)
        }
    }

    fun modifyPost(channelIdHash: ByteArray, postId: ByteArray, newText: String?, isPinned: Boolean?, isDeleted: Boolean?) {
        exec.submit {
            val k   = channelKeys(channelIdHash) ?: run { log("Channel or keys not found locally!"); return@submit }
            val nId = resolveNetworkForChannel(channelIdHash) ?: return@submit
            val eff = if (k.first != null) CryptoManager.deriveEffectiveChannelKey(k.second, k.first!!) else k.second
            // This is a partial update that carries only the fields passed as non-null. IsEdited
            // is set to true even when only the pin or delete flag changes.
            val pd  = mutableMapOf<String, Any>(
                "Id" to b64(postId), "ChannelIdHash" to b64(channelIdHash), "UpdateAt" to now(), "IsEdited" to true)
            if (newText   != null) pd["Message"]   = newText
            if (isPinned  != null) pd["IsPinned"]  = isPinned
            if (isDeleted != null) pd["IsDeleted"] = isDeleted
            val tJson = DagTransactionCommand.listToJson(listOf(DagTransactionCommand("Post", pd)))
            buildAndBroadcast(nId, sealChannelPayload(channelIdHash, eff, tJson), tJson)
        }
    }

    fun renameChannel(channelIdHash: ByteArray, newName: String) {
        exec.submit {
            val chanCmd   = getChannelCommand(channelIdHash) ?: return@submit
            val networkId  = chanCmd.data["NetworkIdHash"]?.toString()?.let { unb64(it) } ?: return@submit
            val nk = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkId))
            { it.blobOrNull("AES256EncryptionKey") } ?: return@submit
            // Only DisplayName changes, so the Name slug set at creation stays the same. The
            // update goes out under the network key, not the channel key.
            val tx = listOf(cmd("Channel", "IdHash" to b64(channelIdHash), "DisplayName" to newName))
            val tJson = DagTransactionCommand.listToJson(tx)
            try { db.transaction { handler.applyOwnPlaintext(tJson, myUserHash, now()) } } catch (_: Exception) { return@submit }
            val env = DagPayloadEnvelope(payloadType = "NetworkMessage",
                networkIdHash       = networkId,
                encryptedTxCommands = CryptoManager.encryptPayloadGcm(nk, tJson))
            buildAndBroadcast(networkId, env, null)
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // createChannel
    // ═════════════════════════════════════════════════════════════════════════
    fun createChannel(networkIdHash: ByteArray, name: String, type: Int = 3) {
        exec.submit { createChannelLocked(networkIdHash, name, type) }
    }

    /**
     * Blocking version — waits for the executor thread to finish and returns
     * the new channel idHash, or null on failure.
     */
    fun createChannelBlocking(networkIdHash: ByteArray, name: String, type: Int = 3): ByteArray? =
        exec.submit<ByteArray?> { createChannelLocked(networkIdHash, name, type) }.get()

    private fun createChannelLocked(networkIdHash: ByteArray, name: String, type: Int = 3): ByteArray? {
        val nk = db.queryFirst(
            "SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)
        ) { it.blobOrNull("AES256EncryptionKey") } ?: return null
        val cKey = randomKey()
        val cId  = randomIdHash()
        val fullCmd = cmd("Channel",
            "IdHash"      to b64(cId),         "NetworkIdHash" to b64(networkIdHash),
            "CreatorHash" to b64(myUserHash),  "Name"          to name.lowercase().replace(" ", "-"),
            "DisplayName" to name,             "Purpose"       to "",
            "Type"        to type.toLong(), "DefaultPerms" to (if (type == 3) 0x7L else 0L),
            "IsDeleted"   to 0L)
        // A Type 3 channel never gets AES256EncryptionKey, not even in the local row, so cKey goes
        // unused for it. txPublic never carries the key for any type.
        if (type != 3) fullCmd.data["AES256EncryptionKey"] = b64(cKey)
        val txFull   = listOf(fullCmd, cmd("ChannelACL",
            "ChannelIdHash" to b64(cId), "UserHash" to b64(myUserHash), "Perms" to 0x80L))
        val txPublic = listOf(cmd("Channel",
            "IdHash" to b64(cId), "NetworkIdHash" to b64(networkIdHash), "CreatorHash" to b64(myUserHash),
            "Name" to name.lowercase().replace(" ", "-"), "DisplayName" to name,
            "Purpose" to "", "Type" to type.toLong(), "DefaultPerms" to (if (type == 3) 0x7L else 0L),
            "IsDeleted" to 0L
        ), cmd("ChannelACL", "ChannelIdHash" to b64(cId), "UserHash" to b64(myUserHash), "Perms" to 0x80L))
        val tJsonFull   = DagTransactionCommand.listToJson(txFull)
        val tJsonPublic = DagTransactionCommand.listToJson(txPublic)
        try { db.transaction { handler.applyOwnPlaintext(tJsonFull, myUserHash, now()) } } catch (_: Exception) { return null }
        val envNet = DagPayloadEnvelope(
            payloadType = "NetworkMessage",
            networkIdHash = networkIdHash, encryptedTxCommands = CryptoManager.encryptPayloadGcm(nk, tJsonPublic)
        )
        buildAndBroadcast(networkIdHash, envNet, null)
        log("[Channel Created] '$name' (Type $type) -> ChannelID: ${b64(cId)}")
        return cId
    }

    // ═════════════════════════════════════════════════════════════════════════
    // createGm
    //
    // Creates a group-message channel with [members] on the executor thread.
    // ═════════════════════════════════════════════════════════════════════════
    fun createGm(networkIdHash: ByteArray, members: List<ByteArray>) {
        exec.submit { createGmLocked(networkIdHash, members) }
    }

}

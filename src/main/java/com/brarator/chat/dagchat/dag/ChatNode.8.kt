package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

// Group-message creation, channel grant, revoke and type-change operations.
// Members used here that are declared elsewhere in the class:
//   fun getMyUserHash(): ByteArray
//   private fun randomIdHash(): ByteArray
//   private fun randomKey(): ByteArray
//   private fun now(): Long
//   private fun getChannelCommand(channelIdHash: ByteArray): DagTransactionCommand?
//   private fun buildAndBroadcast(networkIdHash: ByteArray, env: DagPayloadEnvelope, localPlaintext: String?)
//   private fun establishGroupSender(channelId: ByteArray, networkIdHash: ByteArray, channelKey: ByteArray)
//   private fun sendKeyDelivery(targetUserHash: ByteArray, cmds: List<DagTransactionCommand>)
//   private fun myNetworkCanLocked(networkIdHash: ByteArray, bit: Int): Boolean
//
// Channel types: 0 = DM, 1 = GM, 2 = private, 3 = public.
class ChatNode(
    private val log: (String) -> Unit,
    private val exec: ExecutorService,
    private val db: DagDatabase,
    private val handler: DagPayloadHandler,
) {

    /**
     * Fire-and-forget; the channel id is dropped, so use createGmBlocking when the caller needs
     * it.
     */
    fun createGm(networkIdHash: ByteArray, members: List<ByteArray>) {
        exec.submit(Runnable { createGmLocked(networkIdHash, members) })
    }

    /**
     * Blocks the calling thread until the executor has run the creation; returns null on any early
     * exit.
     */
    fun createGmBlocking(networkIdHash: ByteArray, members: List<ByteArray>): ByteArray? =
        exec.submit(Callable { createGmLocked(networkIdHash, members) }).get()

    private fun createGmLocked(networkIdHash: ByteArray, members: List<ByteArray>): ByteArray? {
        // The creator is added below, so an empty list would make a group with only the creator.
        if (members.isEmpty()) { log("creategm needs at least one member"); return null }
        val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") }
        if (networkKey == null) { log("Not a member of that network."); return null }
        if (!myNetworkCanLocked(networkIdHash, 2)) { log("You lack permission to create GMs here."); return null }
        // Every member, the creator included, gets the same Perms value P.
        val channelKey = randomKey(); val channelId = randomIdHash(); val P = 15L
        // ByteArray equality is by identity, so dedupe on the base64 form. For example, [A, A]
        // plus self gives [A, self].
        val distinctMembers = (members + getMyUserHash()).distinctBy { b64(it) }
        // chanFull carries the channel key and is only applied locally and sent by key delivery.
        // chanPublic is the same row without the key, for the network-wide broadcast.
        val chanFull = cmd("Channel", "IdHash" to b64(channelId), "NetworkIdHash" to b64(networkIdHash), "CreatorHash" to b64(getMyUserHash()), "Name" to "gm", "DisplayName" to "Group", "Purpose" to "", "Type" to 1L, "DefaultPerms" to 0L, "AES256EncryptionKey" to b64(channelKey), "IsDeleted" to 0L)
        val chanPublic = cmd("Channel", "IdHash" to b64(channelId), "NetworkIdHash" to b64(networkIdHash), "CreatorHash" to b64(getMyUserHash()), "Name" to "gm", "DisplayName" to "Group", "Purpose" to "", "Type" to 1L, "DefaultPerms" to 0L, "IsDeleted" to 0L)
        val acls = distinctMembers.map { cmd("ChannelACL", "ChannelIdHash" to b64(channelId), "UserHash" to b64(it), "Perms" to P) }
        val txFull = listOf(chanFull) + acls
        val txPublic = listOf(chanPublic) + acls
        // Apply locally first. If that throws, nothing is broadcast or delivered and null is
        // returned.
        try { db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), getMyUserHash(), now()) } } catch (e: Exception) { return null }
        buildAndBroadcast(networkIdHash, DagPayloadEnvelope("NetworkMessage", networkIdHash, encryptedTransaction = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))), null)
        // This loops over the caller's list, not distinctMembers, so the creator gets no delivery
        // unless listed.
        members.forEach { sendKeyDelivery(it, txFull) }; establishGroupSender(channelId, networkIdHash, channelKey)
        return channelId
    }

    fun grantChannel(channelIdHash: ByteArray, userHash: ByteArray, perms: Int) {
        exec.submit(Runnable {
            val chanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
            // A channel with no readable Type is handled as public (3).
            val type = (chanCmd.data["Type"] as? Long) ?: 3L
            if (type == 0L || type == 1L) { log("Cannot change membership of DM/GM."); return@Runnable }
            val networkIdHash = unb64(chanCmd.data["NetworkIdHash"]?.toString() ?: return@Runnable) ?: return@Runnable
            val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") } ?: return@Runnable
            val tx = listOf(cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(userHash), "Perms" to perms.toLong()))
            val json = DagTransactionCommand.listToJson(tx)
            try { db.transaction { handler.applyOwnPlaintext(json, getMyUserHash(), now()) } } catch (e: Exception) { return@Runnable }
            val env = DagPayloadEnvelope("NetworkMessage", networkIdHash, encryptedTransaction = CryptoManager.encryptPayloadGcm(networkKey, json))
            buildAndBroadcast(networkIdHash, env, null)
            // The broadcast omits the key, so the grantee gets the stored channel command and the
            // new ACL row directly.
            sendKeyDelivery(userHash, listOf(chanCmd, tx[0]))
        })
    }

    fun revokeChannel(channelIdHash: ByteArray, userHash: ByteArray) {
        exec.submit(Runnable {
            val chanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
            val type = (chanCmd.data["Type"] as? Long) ?: 3L
            if (type == 0L || type == 1L) { log("Cannot change membership of DM/GM."); return@Runnable }
            // A public channel has no key to rotate, so a revoke could not shut the user out.
            if (type == 3L) { log("Cannot revoke access from a Public channel. Convert to Private first."); return@Runnable }
            val oldKey = unb64(chanCmd.data["AES256EncryptionKey"]?.toString() ?: return@Runnable) ?: return@Runnable
            val networkIdHash = unb64(chanCmd.data["NetworkIdHash"]?.toString() ?: return@Runnable) ?: return@Runnable
            val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") } ?: return@Runnable
            val newKey = randomKey()
            // The old key is kept in PreviousChannelKeys so earlier messages still decrypt, the
            // channel moves to a fresh key, and the user's Perms drop to 0.
            val txFull = listOf(cmd("PreviousChannelKeys", "IdHash" to b64(channelIdHash), "AES256EncryptionKey" to b64(oldKey)), cmd("Channel", "IdHash" to b64(channelIdHash), "AES256EncryptionKey" to b64(newKey)), cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(userHash), "Perms" to 0L))
            // Only the ACL change is broadcast, so neither key travels under the network key.
            val txPublic = listOf(cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(userHash), "Perms" to 0L))
            try { db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), getMyUserHash(), now()) } } catch (e: Exception) { return@Runnable }
            val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))
            buildAndBroadcast(networkIdHash, DagPayloadEnvelope("NetworkMessage", networkIdHash, encryptedTransaction = encryptedTx), null)
            val remainingMembers = mutableListOf<ByteArray>()
            // This runs after the local apply, so the revoked user, now at Perms 0, is not
            // selected.
            db.queryEach("SELECT UserHash FROM ChannelACL WHERE ChannelIdHash = ? AND Perms > 0", arrayOf(channelIdHash)) { r -> r.blobOrNull("UserHash")?.let(remainingMembers::add) }
            remainingMembers.forEach { if (!it.contentEquals(getMyUserHash())) sendKeyDelivery(it, listOf(chanCmd, txFull[0])) }
        })
    }

    fun setChannelType(channelIdHash: ByteArray, newType: Int) {
        exec.submit(Runnable {
            val chanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
            val oldType = (chanCmd.data["Type"] as? Long) ?: 3L
            if (oldType == 0L || oldType == 1L ||
                newType == 0 || newType == 1) {
                log("Cannot convert to/from DM or GM."); return@Runnable
            }
            // Converting to the same type is a no-op and emits nothing.
            if (oldType == newType.toLong()) return@Runnable
            val networkIdHash = unb64(chanCmd.data["NetworkIdHash"]?.toString() ?: return@Runnable) ?: return@Runnable
            val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") } ?: return@Runnable
            val txFull = java.util.ArrayList<DagTransactionCommand>()
            val txPublic = java.util.ArrayList<DagTransactionCommand>()
            val chanUpdateFull = cmd("Channel", "IdHash" to b64(channelIdHash), "Type" to newType.toLong())
            val chanUpdatePublic = cmd("Channel", "IdHash" to b64(channelIdHash), "Type" to newType.toLong())
            if (newType == 3) {
                // A channel with no stored key just skips the PreviousChannelKeys row.
                val oldKey = chanCmd.data["AES256EncryptionKey"]?.toString()?.let(::unb64)
                if (oldKey != null) txFull.add(cmd("PreviousChannelKeys", "IdHash" to b64(channelIdHash), "AES256EncryptionKey" to b64(oldKey)))
                // Going public drops the channel key and opens DefaultPerms to 7 for everyone.
                chanUpdateFull.data["AES256EncryptionKey"] = null; chanUpdatePublic.data["AES256EncryptionKey"] = null
                chanUpdateFull.data["DefaultPerms"] = 7L; chanUpdatePublic.data["DefaultPerms"] = 7L
            } else {
                // The new key goes only into the full update; the broadcast copy omits it.
                val newKey = randomKey()
                chanUpdateFull.data["AES256EncryptionKey"] = b64(newKey)
                // Going non-public closes DefaultPerms to 0, so only ACL entries grant access.
                chanUpdateFull.data["DefaultPerms"] = 0L; chanUpdatePublic.data["DefaultPerms"] = 0L
            }
            txFull.add(chanUpdateFull); txPublic.add(chanUpdatePublic)
            try { db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), getMyUserHash(), now()) } } catch (e: Exception) { return@Runnable }
            val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))
            buildAndBroadcast(networkIdHash, DagPayloadEnvelope("NetworkMessage", networkIdHash, encryptedTransaction = encryptedTx), null)
            // Only a move to private hands out the new key. The channel command is re-read after
            // the apply so it carries that key.
            if (newType == 2) {
                val members = java.util.ArrayList<ByteArray>()
                db.queryEach("SELECT UserHash FROM ChannelACL WHERE ChannelIdHash = ? AND Perms > 0", arrayOf(channelIdHash)) { r -> r.blobOrNull("UserHash")?.let(members::add) }
                val currentChanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
                members.forEach { if (!it.contentEquals(getMyUserHash())) sendKeyDelivery(it, listOf(currentChanCmd)) }
            }
        })
    }
}

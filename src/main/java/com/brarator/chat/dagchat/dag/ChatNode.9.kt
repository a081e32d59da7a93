package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.dagchat.dag.DagTransactionCommand.Companion.listToJson
import java.util.concurrent.ExecutorService

// This file shows part of the ChatNode class: the network membership and revocation
// operations, key delivery, channel keys, the status report, the network permission
// check, and shutdown. Members declared elsewhere in the class that this part uses:
//   val myUserHash: ByteArray
//   val dictStore: DictStore
//   private val handler: DagPayloadHandler
//   private fun randomKey(): ByteArray
//   private fun now(): Long
//   private fun getNetworkCommand(networkIdHash: ByteArray): DagTransactionCommand?
//   private fun buildAndBroadcast(networkIdHash: ByteArray, env: DagPayloadEnvelope, localPlaintext: String?)
class ChatNode(
        val displayName: String?,
        private val db: DagDatabase,
        private val log: (String) -> Unit,
        private val transport: ChatTransport,
        private val exec: ExecutorService,
) {

    // =========================================================================
    // Networks
    // =========================================================================

    /** Convenience (re-)add a member to a Network with the given perms. */
    fun addNetworkMember(networkIdHash: ByteArray, userHash: ByteArray, perms: Int) {
        // Runs on the executor; an unknown network or a missing key ends the task silently.
        exec.submit {
            val srvCmd = getNetworkCommand(networkIdHash) ?: return@submit
            val networkKey = srvCmd.data["AES256EncryptionKey"]?.let { unb64(it.toString()) }
                ?: return@submit
            val tx = listOf(cmd("NetworkACL",
                "NetworkIdHash" to b64(networkIdHash), "UserHash" to b64(userHash), "Perms" to perms.toLong()))
            val json = listToJson(tx)
            try { db.transaction {
                // Applying locally before encrypting means a rejected change is never broadcast.
                handler.applyOwnPlaintext(json, myUserHash, now())
                } } catch (_: Exception) { return@submit }
            val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, json)
            val env = DagPayloadEnvelope(type = "NetworkMessage", networkIdHash = networkIdHash,
                encryptedTransactions = encryptedTx)
            buildAndBroadcast(networkIdHash, env, null)
            // The new member may not hold the network key yet, so the Network command and its ACL
            // row go end-to-end by KeyDelivery.
            sendKeyDelivery(userHash, listOf(srvCmd, tx[0]))
        }
    }

    /**
     * Revoke: rotate the Network key, revoke the user, deliver the new key to remaining members.
     */
    fun revokeNetwork(networkIdHash: ByteArray, userHash: ByteArray) {
        exec.submit {
            val srvCmd = getNetworkCommand(networkIdHash) ?: return@submit
            val oldKey = srvCmd.data["AES256EncryptionKey"]?.let { unb64(it.toString()) } ?: return@submit
            val newKey = randomKey()

            // Rotation tx order: PrevKey → Network (new key) → revoke
            val txFull = listOf(
                    cmd("PreviousNetworkKeys", "IdHash" to b64(networkIdHash), "AES256EncryptionKey" to b64(oldKey)),
                    cmd("Network", "IdHash" to b64(networkIdHash), "AES256EncryptionKey" to b64(newKey)),
                    cmd("NetworkACL", "NetworkIdHash" to b64(networkIdHash), "UserHash" to b64(userHash), "Perms" to 0L),
            )
            // Revocation tx (just the NetworkACL revoke, encrypted with the OLD key)
            val jsonRevoke = listToJson(listOf(
                    cmd("NetworkACL", "NetworkIdHash" to b64(networkIdHash), "UserHash" to b64(userHash), "Perms" to 0L)))
            // Local apply comes first, in one transaction, so the new key, the archived old key
            // and the revoke land together; if it throws, nothing is broadcast or delivered.
            try { db.transaction { handler.applyOwnPlaintext(listToJson(txFull), myUserHash, now()) } }
            catch (_: Exception) { return@submit }
            // Build the old-key revocation DAG node
            val encryptedTx = CryptoManager.encryptPayloadGcm(oldKey, jsonRevoke)
            // The revoke is encrypted with the old key, which every current holder, including the
            // revoked user, can still decrypt.
            val env = DagPayloadEnvelope(type = "NetworkMessage", networkIdHash = networkIdHash,
                encryptedTransactions = encryptedTx)
            buildAndBroadcast(networkIdHash, env, null)
            // For each remaining (still-permitted) member, send [Network, PreviousNetworkKeys]
            val remainingMembers = mutableListOf<ByteArray>()
            // This runs after the local apply, so the revoked user now has Perms 0 and is
            // excluded; rows with a null UserHash are skipped.
            db.queryEach("SELECT UserHash FROM NetworkACL WHERE NetworkIdHash = ? AND Perms > 0", arrayOf(networkIdHash)) { r ->
                r.blobOrNull("UserHash")?.let { remainingMembers.add(it) }
            }
            // Re-read the network command, which now carries the new key
            val newSrvCmd = getNetworkCommand(networkIdHash) ?: return@submit
            for (memberHash in remainingMembers) {
                if (memberHash.contentEquals(myUserHash)) continue // skip self
                // Each remaining member gets the re-read Network command carrying the new key,
                // plus the PreviousNetworkKeys entry with the old key.
                sendKeyDelivery(memberHash, listOf(newSrvCmd, txFull[0]))
            }
        }
    }

    /** Deliver a batch of transactions to a target user via McEliece-encapsulated KeyDelivery. */
    private fun sendKeyDelivery(targetUserHash: ByteArray, cmds: List<DagTransactionCommand>) {
        val peerMcPub = db.queryFirst("SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?",
            arrayOf(targetUserHash)) { r -> r.blobOrNull("McEliecePublicKey") }
        // Without a cached McEliece key the target gets no key material at all; the call only logs
        // and returns.
        if (peerMcPub == null) {
            log("[KeyDelivery] Target ${short6(targetUserHash)} has no cached McEliece key. Skipping E2E delivery.")
            return
        }
        val json = listToJson(cmds)
        // The encapsulated master key encrypts the batch, and ct lets only the holder of the
        // matching private key recover it.
        val (ct, masterKey) = CryptoManager.encapsulateFor(peerMcPub)
        val encryptedTx = CryptoManager.encryptPayloadGcm(masterKey, json)
        val env = DagPayloadEnvelope(type = "KeyDelivery", targetUser = targetUserHash,
            mcelieceCiphertext = ct, encryptedTransactions = encryptedTx)
        // Track the KeyDelivery as an immutable dictionary entry keyed by the network hash
        val srvHash = cmds.firstOrNull { it.data.containsKey("NetworkIdHash") }?.data?.get("NetworkIdHash") as? String
                ?: cmds.firstOrNull { it.table == "Network" }?.data?.get("IdHash") as? String
        // The hash comes from the first command carrying NetworkIdHash, else from a Network
        // command's IdHash. If neither exists, the envelope is not recorded.
        if (srvHash != null) {
            dictStore.createImmutable(unb64(srvHash), env.toJson().toByteArray(Charsets.UTF_8))
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /** Resolve both keys needed to decrypt a channel's DAG entries. */
    private fun channelKeys(channelIdHash: ByteArray): Pair<ByteArray?, ByteArray>? =
        db.queryFirst("""
            SELECT c.AES256EncryptionKey AS ChanKey, s.AES256EncryptionKey AS SrvKey
            FROM Channel c JOIN Network s ON c.NetworkIdHash = s.IdHash
            WHERE c.IdHash = ?""", arrayOf(channelIdHash)) { r ->
            val srv = r.blobOrNull("SrvKey") ?: return@queryFirst null
            // The channel key may be null, but the result is null whenever the network key is
            // missing or no row matches.
            r.blobOrNull("ChanKey") to srv
        }

    // =========================================================================
    // Status / inspection
    // =========================================================================

    fun status(): String = exec.submit<String> {
        // The caller blocks on get() until the executor has built the report.
        val sb = StringBuilder("=== NODE STATUS ===\n")
        sb.append("My UserHash: ${b64(myUserHash)}\n\n[Known Users]\n")
        db.queryEach("SELECT PublicKeyHash FROM User", emptyArray()) { r -> sb.append(" - ${b64(r.blobOrNull("PublicKeyHash")!!)}\n") }
        sb.append("\n[Known Networks]\n")
        db.queryEach("SELECT IdHash, DisplayName FROM Network", emptyArray()) { r -> sb.append(" - ${r.strOrNull("DisplayName")} (${b64(r.blobOrNull("IdHash")!!)})\n") }
        sb.append("\n[Known Channels]\n")
        db.queryEach("SELECT IdHash, DisplayName, Type FROM Channel", emptyArray()) { r -> sb.append(" - ${r.strOrNull("DisplayName")} [Type ${r.intOf("Type")}] (${b64(r.blobOrNull("IdHash")!!)})\n") }
        sb.append("\n[Recent Posts (last 5)]\n")
        db.queryEach("SELECT Id, ChannelIdHash, Message, IsPinned FROM Post ORDER BY CreateAt DESC LIMIT 5", emptyArray()) { r -> sb.append(" - ${if(r.intOf("IsPinned")==1) "[PINNED] " else ""}${r.strOrNull("Message")} (PostId ${b64(r.blobOrNull("Id")!!)}, Chan ${short6(r.blobOrNull("ChannelIdHash")!!)}...)\n") }
        // COUNT always returns a row, and the 0 fallback covers a null mapping.
        val q = db.queryFirst("SELECT COUNT(*) AS c FROM DAGQuarantine", emptyArray()) { r -> r.longOf("c") } ?: 0
        val d = db.queryFirst("SELECT COUNT(*) AS c FROM DAG WHERE Applied = 0", emptyArray()) { r -> r.longOf("c") } ?: 0
        val dictCount = db.queryFirst("SELECT COUNT(*) AS c FROM SharedDictionary", emptyArray()) { r -> r.longOf("c") } ?: 0
        // Tips are counted by a substring match on Value among Kind 1 entries.
        val tipCount = db.queryFirst("SELECT COUNT(*) AS c FROM SharedDictionary WHERE Kind = 1 AND Value LIKE '%TipProof%'", emptyArray()) { r -> r.longOf("c") } ?: 0
        sb.append("\n[Quarantined]: $q   [Deferred-decrypt]: $d   [Dict Entries]: $dictCount (Tips: $tipCount)\n===================")
        sb.toString()
    }.get()

    /** Permission check that runs on the executor thread. */
    private fun myNetworkCanLocked(networkIdHash: ByteArray, bit: Int): Boolean {
        // An unknown network yields no row, so the check returns false.
        val row = db.queryFirst("SELECT s.CreatorHash, s.DefaultPerms, acl.Perms AS AclPerms FROM Network s LEFT JOIN NetworkACL acl ON s.IdHash = acl.NetworkIdHash AND acl.UserHash = ? WHERE s.IdHash = ?",
            arrayOf(myUserHash, networkIdHash)) {
            // AclPerms is NULL when this node has no ACL row for the network.
            r -> Triple(r.blobOrNull("CreatorHash"), r.intOf("DefaultPerms"), r.intOf("AclPerms"))
        } ?: return false
        val creator = row.first
        // Bits are OR-ed, so an ACL row can add bits but never clear a default one. For example,
        // default 0b0101 and ACL 0b0010 give 0b0111, and ACL 0 leaves the defaults in force.
        val rawPerms = (row.second or row.third)
        return DagPerms.canNetwork(rawPerms, creator != null && creator.contentEquals(myUserHash), bit)
    }

    /**
     * Does this node hold the given per-Network permission? The network's default
     * perms and this node's ACL perms are combined; whether this node is the
     * network's creator is passed to the check as well.
     */
    fun myNetworkCan(networkIdHash: ByteArray, bit: Int): Boolean =
            exec.submit<Boolean> { myNetworkCanLocked(networkIdHash, bit) }.get()

    // =========================================================================
    // Firewall
    // =========================================================================

    /** Firewall verdict. */
    private enum class Accept { ACCEPTED, REJECTED, DEFER }

    private class FirewallReject : Exception()

    fun close() {
        /**
         * db.close is queued behind earlier tasks, so they finish first. After shutdown, new
         * submissions are rejected.
         */
        exec.submit { db.close() }; exec.shutdown()
    }
}

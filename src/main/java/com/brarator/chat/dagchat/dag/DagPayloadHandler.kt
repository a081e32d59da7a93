package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.dagchat.crypto.KeyCodec

/**
 * Payload application and transaction authorization.
 *
 *   * **Decryption**: `decryptKeyExchange` (McEliece private key of the
 *     target user), `decryptNetworkMessage` / `decryptChannelMessage` (every
 *     Network / PreviousNetworkKeys key for the Network; for channels these
 *     are combined with every Channel / PreviousChannelKeys key).
 *   * **Permissions**: `validateCommandPermissions` — the per-table policy
 *     (creator/author exemptions, the conversation ACL-immutability rule); a
 *     row that can't be fetched throws [MissingDependencyException].
 *   * **Command execution**: `applyCommands` + the generic
 *     insert/update executors + the semantic `LocalSeq` bumps.
 *   * **Signatures**: `verifySignatures` checks a payload's UOV detached
 *     signature against the author's stored `UOVPublicKey`.
 */
class DagPayloadHandler(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
    private val nextLocalSeq: () -> Long,
    private val onKeyMissing: (ByteArray) -> Unit
) {

    /**
     * `(envelope, authorHash) -> plaintext`. When set and the envelope carries a
     * ratchet header, [decryptChannelMessage] tries the conversation path first.
     */
    var conversationDecryptor: ((DagPayloadEnvelope, ByteArray) -> String?)? = null

    /** Author hash for the message currently being decrypted — read by the
     *  conversation decryptor. Set by [applyEnvelope] before decrypting. */
    var conversationSender: ByteArray? = null

    /** Which columns identify each table's row. */
    private val pkColumns: Map<String, Array<String>> = mapOf(
        "Network" to arrayOf("IdHash"),
        "NetworkACL" to arrayOf("NetworkIdHash", "UserHash"),
        "PreviousNetworkKeys" to arrayOf("IdHash", "AES256EncryptionKey"),
        "Channel" to arrayOf("IdHash"),
        "ChannelACL" to arrayOf("ChannelIdHash", "UserHash"),
        "PreviousChannelKeys" to arrayOf("IdHash", "AES256EncryptionKey"),
        "Post" to arrayOf("Id"),
        "Reaction" to arrayOf("PostId", "Reaction", "UserHash"),
        "User" to arrayOf("PublicKeyHash"),
        "UserProfile" to arrayOf("PublicKeyHash")
    )

    private val timestampedTables = setOf("UserProfile", "Network", "Channel", "Post")
    private val localSeqTables = setOf("UserProfile", "Channel", "Post")

    // =====================================================================
    // Signatures
    // =====================================================================

    /**
     * Verifies a payload's UOV detached signature against the author's stored
     * UOV public key. Returns false when the author's User row or its UOV
     * public key isn't stored, or when verification fails.
     */
    fun verifySignatures(content: ByteArray, userHash: ByteArray, uovSig: ByteArray): Boolean {
        val uovPub = db.queryFirst(
            "SELECT UOVPublicKey FROM User WHERE PublicKeyHash = ?", userHash
        ) { it.blobOrNull("UOVPublicKey") } ?: return false
        return try {
            KeyCodec.uovVerify(uovPub, content, uovSig)
        } catch (e: Exception) {
            false
        }
    }

    // =====================================================================
    // Payload application
    // =====================================================================

    /** Outcome of applying one transaction payload. */
    enum class ApplyOutcome {
        /** Executed, or nothing to execute. */
        APPLIED,
        /** Held back: a network / channel message could not be decrypted. */
        DEFERRED,
        /** Rejected: no payload type, or a command failed its permission check. */
        REJECTED
    }

    /**
     * Applies one payload. Returns [ApplyOutcome.DEFERRED] when a network /
     * channel message can't be decrypted, [ApplyOutcome.REJECTED] when the type
     * is missing or a command is unauthorized, [ApplyOutcome.APPLIED] otherwise.
     */
    fun applyEnvelope(env: DagPayloadEnvelope, senderHash: ByteArray, dagTimestamp: Long): ApplyOutcome {
        // Expose the author to the conversation decryptor.
        conversationSender = senderHash
        val type = env.type ?: return ApplyOutcome.REJECTED
        val txJson: String? = when (type) {
            "StateChange", "IdentityAnnouncement", "UserIntroduction" -> env.plaintextJson
            "NetworkMessage" -> decryptNetworkMessage(env) ?: return ApplyOutcome.DEFERRED
            "ChannelMessage" -> decryptChannelMessage(env) ?: return ApplyOutcome.DEFERRED
            else -> null
        }
        if (txJson.isNullOrEmpty()) return ApplyOutcome.APPLIED
        val ok = applyCommands(txJson, senderHash, dagTimestamp)
        return if (ok) ApplyOutcome.APPLIED else ApplyOutcome.REJECTED
    }

    /**
     * Applies a key delivery: decapsulates the KEM ciphertext with the target
     * user's stored private key, decrypts the commands and applies them.
     * Returns false when it can't be decrypted.
     */
    fun applyKeyDelivery(env: DagPayloadEnvelope, senderHash: ByteArray, dagTimestamp: Long): Boolean {
        val txJson = decryptKeyExchange(env) ?: return false
        if (txJson.isEmpty()) return true
        return applyCommands(txJson, senderHash, dagTimestamp)
    }

    /** Applies an already-plaintext command list (no decryption needed). */
    fun applyOwnPlaintext(txJson: String, senderHash: ByteArray, dagTimestamp: Long): Boolean =
        applyCommands(txJson, senderHash, dagTimestamp)

    private fun decryptKeyExchange(env: DagPayloadEnvelope): String? {
        val target = env.targetUserHash ?: return null
        val mceliecePriv = db.queryFirst(
            "SELECT McEliecePrivateKey FROM PrivateUser WHERE PublicKeyHash = ? LIMIT 1", target
        ) { it.blobOrNull("McEliecePrivateKey") } ?: return null
        val kemCt = env.mcelieceCiphertext ?: return null
        val ct = env.ciphertextBase64 ?: return null
        val master = CryptoManager.decapsulate(kemCt, mceliecePriv)
        return CryptoManager.decryptPayloadGcm(master, ct)
    }

    private fun decryptNetworkMessage(env: DagPayloadEnvelope): String? {
        val sid = env.networkIdHash ?: return null
        val keys = ArrayList<ByteArray>()
        db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", sid) { r ->
            r.blobOrNull("AES256EncryptionKey")?.let { keys.add(it) }
        }
        db.queryEach("SELECT AES256EncryptionKey FROM PreviousNetworkKeys WHERE IdHash = ?", sid) { r ->
            r.blobOrNull("AES256EncryptionKey")?.let { keys.add(it) }
        }
        if (keys.isEmpty()) {
            onKeyMissing(sid)
            return null
        }
        val ct = env.ciphertextBase64 ?: return null
        for (k in keys) {
            try {
                return CryptoManager.decryptPayloadGcm(k, ct)
            } catch (e: Exception) {
                // try next key (current raw / previous keys)
            }
        }
        return null
    }

    private fun decryptChannelMessage(env: DagPayloadEnvelope): String? {
        val cid = env.channelIdHash ?: return null

        // Conversation path, tried first when the envelope carries a ratchet
        // header; its plaintext is returned when it succeeds. An exception
        // propagates. Null falls through to the group keys.
        if (env.ratchetHeader != null && conversationSender != null) {
            conversationDecryptor?.invoke(env, conversationSender!!)?.let { return it }
        }

        // Candidate effective keys: current, then previous channel keys, then previous network keys
        val effKeys = ArrayList<ByteArray>()
        var srvKey: ByteArray? = null
        var chanKey: ByteArray? = null
        var sid: ByteArray? = null
        db.queryFirst(
            "SELECT c.AES256EncryptionKey AS ChanKey, s.AES256EncryptionKey AS SrvKey, c.NetworkIdHash " +
                "FROM Channel c JOIN Network s ON c.NetworkIdHash = s.IdHash WHERE c.IdHash = ?",
            cid
        ) { r ->
            chanKey = r.blobOrNull("ChanKey")
            srvKey = r.blobOrNull("SrvKey")
            sid = r.blobOrNull("NetworkIdHash")
        }

        val srv = srvKey
        val chan = chanKey
        val network = sid
        if (srv == null) {
            network?.let { onKeyMissing(it) }
            return null
        }
        if (chan != null) effKeys.add(CryptoManager.deriveEffectiveChannelKey(srv, chan)) else effKeys.add(srv)

        db.queryEach("SELECT AES256EncryptionKey FROM PreviousChannelKeys WHERE IdHash = ?", cid) { r ->
            r.blobOrNull("AES256EncryptionKey")?.let { prevChanKey ->
                effKeys.add(CryptoManager.deriveEffectiveChannelKey(srv, prevChanKey))
            }
        }
        network?.let { net ->
            db.queryEach("SELECT AES256EncryptionKey FROM PreviousNetworkKeys WHERE IdHash = ?", net) { r ->
                r.blobOrNull("AES256EncryptionKey")?.let { prevSrvKey ->
                    effKeys.add(prevSrvKey)
                    if (chan != null) {
                        effKeys.add(CryptoManager.deriveEffectiveChannelKey(prevSrvKey, chan))
                    }
                    db.queryEach(
                        "SELECT AES256EncryptionKey FROM PreviousChannelKeys WHERE IdHash = ?", cid
                    ) { r2 ->
                        r2.blobOrNull("AES256EncryptionKey")?.let { prevChanKey ->
                            effKeys.add(CryptoManager.deriveEffectiveChannelKey(prevSrvKey, prevChanKey))
                        }
                    }
                }
            }
        }

        val ct = env.ciphertextBase64 ?: return null
        for (k in effKeys) {
            try {
                return CryptoManager.decryptPayloadGcm(k, ct)
            } catch (e: Exception) {
                // try next effective key (current raw / previous keys)
            }
        }
        return null
    }

    // =====================================================================
    // Transaction command execution
    // =====================================================================

    /**
     * Executes transaction commands, each checked by
     * [validateCommandPermissions]: an UPDATE when the row exists, otherwise
     * an INSERT, then bumps the semantic LocalSeq. Commands for unknown tables
     * are skipped. Returns `false` if any command's policy check rejects;
     * throws [MissingDependencyException] if a needed row is missing.
     */
    private fun applyCommands(txJson: String, senderHash: ByteArray, dagTimestamp: Long): Boolean {
        val commands = DagTransactionCommand.listFromJson(txJson)
        // One LocalSeq per payload, drawn on first use.
        var seq = -1L
        fun nextSeq(): Long { if (seq < 0) seq = nextLocalSeq(); return seq }
        for (c in commands) {
            val table = c.table ?: continue
            val data = c.data
            val pks = pkColumns[table] ?: continue
            val rowExists = checkIfRowExists(table, pks, data)

            // An unauthorized command rejects the whole payload.
            if (!validateCommandPermissions(c, senderHash, rowExists)) {
                log("[Security Block] Dropped unauthorized $table transaction from ${short6(senderHash)}")
                return false
            }

            if (rowExists) executeUpdate(table, pks, data, dagTimestamp, nextSeq())
            else executeInsert(table, data, dagTimestamp, nextSeq())

            // Bump the LocalSeq of the row the change belongs to.
            when (table) {
                "Reaction" -> getHash(data, "PostId")?.let { pid ->
                    db.exec("UPDATE Post SET LocalSeq = ? WHERE Id = ?", nextSeq(), pid)
                }
                "ChannelACL" -> getHash(data, "ChannelIdHash")?.let { cid ->
                    db.exec("UPDATE Channel SET LocalSeq = ? WHERE IdHash = ?", nextSeq(), cid)
                }
                "NetworkACL" -> getHash(data, "NetworkIdHash")?.let { sid ->
                    db.exec("UPDATE Channel SET LocalSeq = ? WHERE NetworkIdHash = ?", nextSeq(), sid)
                }
            }
            if (table == "Post" && data.containsKey("Message")) {
                log("[Message from ${short6(senderHash)}]: ${data["Message"]}")
            } else if (table == "Network" && !rowExists && data.containsKey("DisplayName")) {
                log("[Sync] Received Network '${data["DisplayName"]}' via E2E!")
            } else if (table == "Channel" && !rowExists && data.containsKey("DisplayName")) {
                log("[Sync] Received Channel '${data["DisplayName"]}' via E2E!")
            }
        }
        return true
    }

    // =====================================================================
    // Per-table permission validation (validateCommandPermissions)
    // =====================================================================

    /**
     * Per-table policy on top of the [DagPerms] bitmask math. A row the
     * policy needs that is missing throws [MissingDependencyException].
     * Returns `true` to allow.
     */
    private fun validateCommandPermissions(
        c: DagTransactionCommand, sender: ByteArray, rowExists: Boolean
    ): Boolean {
        val table = c.table
        val data = c.data
        // User and UserProfile rows may be introduced by anyone; an existing
        // row may only be changed by the user it describes.
        if (table == "UserProfile" || table == "User") {
            val subject = getHash(data, "PublicKeyHash")
            if (!rowExists || (subject != null && subject.contentEquals(sender))) return true
            return rowMatchesData(table, data)
        }
        when (table) {
            "Channel" -> {
                val channelId = getHash(data, "IdHash") ?: return false
                if (!rowExists) {
                    val networkId = getHash(data, "NetworkIdHash") ?: return false
                    val srv = getNetworkAccess(networkId, sender)
                        ?: throw MissingDependencyException("Missing Network")
                    val type = asInt(data["Type"])
                    return DagPerms.canCreateChannel(
                        srv.perms, srv.creator.contentEquals(sender), type
                    )
                }
                val chan = getChannelAccess(channelId, sender)
                    ?: throw MissingDependencyException("Missing Channel")
                val srv = getNetworkAccess(chan.networkId, sender)
                    ?: throw MissingDependencyException("Missing Network")
                val networkOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))

                // Soft-delete
                if (data.containsKey("IsDeleted") && asInt(data["IsDeleted"]) == 1 &&
                    !DagPerms.canChannel(networkOwner, chan.perms, 64)
                ) return false
                val touchesInfo = data.keys.any { it != "IdHash" && it != "IsDeleted" && it != "AES256EncryptionKey" }
                val cc = channelCreator(channelId)
                val isCreator = cc != null && cc.contentEquals(sender)
                if (touchesInfo && !DagPerms.canChannel(networkOwner, chan.perms, 32) && !isCreator) return false

                // Type-immutability: a conversation channel's Type can't change,
                // and no channel can become a conversation.
                val t = data["Type"]
                if (t != null) {
                    val newType = asInt(t)
                    if ((DagChannelKind.isConversation(newType) || DagChannelKind.isConversation(chan.type)) &&
                        newType != chan.type
                    ) return false
                }
                return true
            }
            "Network" -> {
                val networkId = getHash(data, "IdHash") ?: return false
                if (!rowExists) return true
                val srv = getNetworkAccess(networkId, sender)
                    ?: throw MissingDependencyException("Missing Network")
                val isOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))

                if (data.containsKey("IsDeleted") && asInt(data["IsDeleted"]) == 1) {
                    return isOwner
                } else if (data.keys.any { it != "IdHash" && it != "IsDeleted" && it != "AES256EncryptionKey" }) {
                    return DagPerms.canNetwork(srv.perms, isOwner, 64) ||
                        srv.creator.contentEquals(sender)
                }
                return true
            }
            "Post" -> {
                val channelId = getHash(data, "ChannelIdHash") ?: return false
                getHash(data, "Id") ?: return false
                val chan = getChannelAccess(channelId, sender)
                    ?: throw MissingDependencyException("Missing Channel")
                val srv = getNetworkAccess(chan.networkId, sender)
                    ?: throw MissingDependencyException("Missing Network")
                val networkOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))

                if (!rowExists) {
                    val postAuthor = getHash(data, "UserHash")
                    if (postAuthor == null || !postAuthor.contentEquals(sender)) return false
                    val isReply = data.containsKey("RootId") && data["RootId"] != null
                    val threadEmpty = isReply && getHash(data, "RootId")?.let { !threadHasReplies(it) } ?: false
                    return DagPerms.canWritePost(networkOwner, chan.perms, true, isReply, threadEmpty)
                } else {
                    val hash = getHash(data, "Id")!!
                    val author = getPostAuthor(hash)
                        ?: throw MissingDependencyException("Missing Post")
                    val isAuthor = author.contentEquals(sender)

                    if (data.containsKey("IsPinned") &&
                        !DagPerms.canPin(networkOwner, chan.perms)
                    ) return false

                    if (data.containsKey("Message") || data.containsKey("IsDeleted")) {
                        if (!isAuthor && !DagPerms.canDeleteOrEditOthers(networkOwner, chan.perms, chan.type)) {
                            return false
                        }
                    }
                    return true
                }
            }
            "Reaction" -> {
                val postId = getHash(data, "PostId") ?: return false
                val who = getHash(data, "UserHash") ?: return false
                // FORGE GUARD: You can ONLY react as yourself
                if (!who.contentEquals(sender)) return false

                val channelId = db.queryFirst(
                    "SELECT ChannelIdHash FROM Post WHERE Id = ?", postId
                ) { it.blobOrNull("ChannelIdHash") }
                    ?: throw MissingDependencyException("Missing Post")
                val chan = getChannelAccess(channelId, sender)
                    ?: throw MissingDependencyException("Missing Channel")
                val srv = getNetworkAccess(chan.networkId, sender)
                    ?: throw MissingDependencyException("Missing Network")
                val networkOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))
                return DagPerms.canChannel(networkOwner, chan.perms, 1)
            }
            "ChannelACL" -> {
                val channelId = getHash(data, "ChannelIdHash") ?: return false
                val target = getHash(data, "UserHash") ?: return false
                val chan = getChannelAccess(channelId, sender)
                    ?: throw MissingDependencyException("Missing Channel")
                val srv = getNetworkAccess(chan.networkId, sender)
                    ?: throw MissingDependencyException("Missing Network")
                val networkOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))
                val cc = channelCreator(channelId)
                val isCreator = cc != null && cc.contentEquals(sender)
                val newPerms = asInt(data["Perms"])

                // SEALED CONVERSATION ACL: only the channel creator may mint
                // the initial grants (Perms = 15); an existing row may only
                // be rewritten with its current perms.
                if (DagChannelKind.isConversation(chan.type)) {
                    if (rowExists) {
                        val currentPerms = currentChannelAclPerms(channelId, target)
                        return newPerms == currentPerms
                    }
                    if (!isCreator) return false
                    return newPerms == 15
                }

                val isChanOwner = DagPerms.isChannelOwner(networkOwner, chan.perms)
                // The channel creator may write any new ChannelACL row.
                if (isCreator && !rowExists) return true
                if (!isChanOwner && !DagPerms.canChannel(networkOwner, chan.perms, 16)) {
                    return rowExists && newPerms == currentChannelAclPerms(channelId, target)
                }
                val currentPerms = if (rowExists) currentChannelAclPerms(channelId, target) else 0
                return DagPerms.canWriteAcl(isChanOwner, currentPerms, newPerms)
            }
            "NetworkACL" -> {
                val networkId = getHash(data, "NetworkIdHash") ?: return false
                val target = getHash(data, "UserHash") ?: return false
                val srv = getNetworkAccess(networkId, sender)
                    ?: throw MissingDependencyException("Missing Network")
                val isOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))
                val newPerms = asInt(data["Perms"])
                val currentPerms = if (rowExists) currentNetworkAclPerms(networkId, target) else 0
                val hasCap = isOwner ||
                    (!rowExists && DagPerms.has(srv.perms, 16)) ||
                    DagPerms.has(srv.perms, 32)
                if (!hasCap) return rowExists && newPerms == currentPerms
                return DagPerms.canWriteAcl(isOwner, currentPerms, newPerms)
            }
            "PreviousNetworkKeys" -> {
                if (!rowExists) {
                    val networkId = getHash(data, "IdHash") ?: return false
                    val srv = getNetworkAccess(networkId, sender)
                        ?: throw MissingDependencyException("Missing Network")
                    return DagPerms.canNetwork(srv.perms, srv.creator.contentEquals(sender), 32)
                }
                return true
            }
            "PreviousChannelKeys" -> {
                if (!rowExists) {
                    val channelId = getHash(data, "IdHash") ?: return false
                    val chan = getChannelAccess(channelId, sender)
                        ?: throw MissingDependencyException("Missing Channel")
                    val srv = getNetworkAccess(chan.networkId, sender)
                        ?: throw MissingDependencyException("Missing Network")
                    val networkOwner = DagPerms.isNetworkOwner(srv.perms, srv.creator.contentEquals(sender))
                    return DagPerms.canChannel(networkOwner, chan.perms, 16)
                }
                return true
            }
            else -> return true
        }
    }

    // =====================================================================
    // Lookups / generic row execution
    // =====================================================================

    private fun threadHasReplies(rootId: ByteArray): Boolean =
        db.queryFirst(
            "SELECT 1 FROM Post WHERE RootId = ? LIMIT 1", rootId
        ) { true } ?: false

    private fun currentNetworkAclPerms(networkId: ByteArray, userHash: ByteArray): Int =
        db.queryFirst(
            "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            networkId, userHash
        ) { it.intOf("Perms") } ?: 0

    private fun currentChannelAclPerms(channelId: ByteArray, userHash: ByteArray): Int =
        db.queryFirst(
            "SELECT Perms FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
            channelId, userHash
        ) { it.intOf("Perms") } ?: 0

    private fun channelCreator(channelId: ByteArray): ByteArray? =
        db.queryFirst(
            "SELECT CreatorHash FROM Channel WHERE IdHash = ?", channelId
        ) { it.blobOrNull("CreatorHash") }

    private data class ChannelAccess(val perms: Int, val type: Int, val networkId: ByteArray)
    private data class NetworkAccess(val perms: Int, val creator: ByteArray)

    private fun getChannelAccess(channelId: ByteArray, userHash: ByteArray): ChannelAccess? =
        db.queryFirst(
            "SELECT c.Type, c.NetworkIdHash, c.DefaultPerms, COALESCE(acl.Perms, 0) AS AclPerms " +
                "FROM Channel c " +
                "LEFT JOIN ChannelACL acl ON c.IdHash = acl.ChannelIdHash AND acl.UserHash = ? " +
                "WHERE c.IdHash = ?",
            userHash, channelId
        ) { r ->
            ChannelAccess(
                perms = r.intOf("DefaultPerms") or r.intOf("AclPerms"),
                type = r.intOf("Type"),
                networkId = r.blobOrNull("NetworkIdHash")!!
            )
        }

    private fun getNetworkAccess(networkId: ByteArray, userHash: ByteArray): NetworkAccess? =
        db.queryFirst(
            "SELECT s.CreatorHash, s.DefaultPerms, COALESCE(acl.Perms, 0) AS AclPerms " +
                "FROM Network s " +
                "LEFT JOIN NetworkACL acl ON s.IdHash = acl.NetworkIdHash AND acl.UserHash = ? " +
                "WHERE s.IdHash = ?",
            userHash, networkId
        ) { r -> NetworkAccess(perms = r.intOf("DefaultPerms") or r.intOf("AclPerms"), creator = r.blobOrNull("CreatorHash")!!) }

    private fun getPostAuthor(postId: ByteArray): ByteArray? =
        db.queryFirst("SELECT UserHash FROM Post WHERE Id = ?", postId) { it.blobOrNull("UserHash") }

    /** Pulls a Base64 string field out of a command's data and decodes it to bytes. */
    private fun getHash(data: Map<String, Any?>, key: String): ByteArray? {
        val v = data[key]
        if (v !is String) return null
        return try { unb64(v) } catch (e: Exception) { null }
    }

    /** Quotes a column name taken from command data for use as an SQL identifier. */
    private fun quoteIdent(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

    /** True when a stored row already holds exactly the values in [data]. */
    private fun rowMatchesData(table: String, data: Map<String, Any?>): Boolean {
        val cols = data.keys.toList()
        if (cols.isEmpty()) return true
        val whereClauses = cols.joinToString(" AND ") { "${quoteIdent(it)} IS ?" }
        val args = cols.map { coerceForColumn(it, data[it]) }.toTypedArray()
        return db.queryFirst("SELECT 1 FROM $table WHERE $whereClauses LIMIT 1", *args) { true } ?: false
    }

    private fun checkIfRowExists(table: String, pkColumns: Array<String>, data: Map<String, Any?>): Boolean {
        val whereClauses = pkColumns.joinToString(" AND ") { "$it = ?" }
        val args = pkColumns.map { coerceForColumn(it, data[it]) }.toTypedArray()
        return db.queryFirst("SELECT 1 FROM $table WHERE $whereClauses", *args) { true } ?: false
    }

    private fun executeInsert(table: String, data: Map<String, Any?>, timestamp: Long, localSeq: Long) {
        val cols = data.keys.toMutableList()
        val args = cols.map { coerceForColumn(it, data[it]) }.toMutableList()

        if (table in timestampedTables) { cols.add("TimestampChanged"); args.add(timestamp) }
        if (table in localSeqTables) { cols.add("LocalSeq"); args.add(localSeq) }
        if (table == "Post") { cols.add("CreateLocalSeq"); args.add(localSeq) }

        val placeholders = cols.joinToString(", ") { "?" }
        val sql = "INSERT INTO $table (${cols.joinToString(", ") { quoteIdent(it) }}) VALUES ($placeholders)"
        db.exec(sql, *args.toTypedArray())
    }

    private fun executeUpdate(table: String, pkColumns: Array<String>, data: Map<String, Any?>, timestamp: Long, localSeq: Long) {
        val updateCols = data.keys.filter { k -> pkColumns.none { it.equals(k, ignoreCase = true) } }
        if (updateCols.isEmpty()) return

        val setClauses = updateCols.map { "${quoteIdent(it)} = ?" }.toMutableList()
        val args = updateCols.map { coerceForColumn(it, data[it]) }.toMutableList()

        if (table in timestampedTables) { setClauses.add("TimestampChanged = ?"); args.add(timestamp) }
        if (table in localSeqTables) { setClauses.add("LocalSeq = ?"); args.add(localSeq) }

        val wClause = pkColumns.joinToString(" AND ") { "$it = ?" }
        for (pk in pkColumns) args.add(coerceForColumn(pk, data[pk]))

        val sql = "UPDATE $table SET ${setClauses.joinToString(", ")} WHERE $wClause"
        db.exec(sql, *args.toTypedArray())
    }

    /** Hash/key/id columns arrive as Base64 strings — return byte blobs, or the string if it doesn't decode. */
    private fun coerceForColumn(col: String, v: Any?): Any? {
        if (v !is String) return v
        val lc = col.lowercase()
        return if (lc.contains("hash") || lc.contains("key") || col == "Id" || col == "RootId" ||
            col == "InlineReplyTo" || col == "PostId"
        ) {
            try { unb64(v) } catch (e: Exception) { v }
        } else v
    }

    private fun asInt(value: Any?): Int = when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Boolean -> if (value) 1 else 0
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }
}

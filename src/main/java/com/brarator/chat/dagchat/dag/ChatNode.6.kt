package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.dagchat.crypto.KeyCodec
import com.brarator.chat.protocol.Hashes
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class ChatNode(
    private val db: DagDatabase,
    val identity: Identity,
    private val handler: DagPayloadHandler,
    dictStore: DictStore,
    private val broadcaster: DagBroadcaster,
    onLog: (String) -> Unit,
) {
    /**
     * Every database and state change runs on this one thread, so tasks never interleave. The
     * blocking methods wait on a Future from it, and calling them from a task on this executor
     * would deadlock.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    private val log: (String) -> Unit = onLog

    private val nextLocalSeq: () -> Long

    var dictStore: DictStore = dictStore
        private set

    init {
        // The next sequence is one past the highest LocalSequence among this user's rows with no
        // NetworkIdHash. A max of 41 gives 42, and no rows gives 1.
        nextLocalSeq = {
            val row = db.fetchOne(
                "SELECT MAX(LocalSequence) AS m FROM DAG WHERE UserHash=? AND NetworkIdHash IS NULL",
                myUserHash
            )
            (row?.get("m") as? Number)?.toLong()?.plus(1L) ?: 1L
        }
    }

    fun registerNewcomer(newUserHash: ByteArray, uovPub: ByteArray, mceliecePub: ByteArray, userTxJson: String) {
        // This is fire-and-forget. An exception stays in the discarded Future and is never
        // reported.
        exec.submit {
            val peerMceliecePubHash = Hashes.id(mceliecePub)
            db.exec(
                "INSERT OR REPLACE INTO User " +
                "(PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) " +
                "VALUES (?,?,?,?,?)",
                newUserHash, uovPub, mceliecePub, peerMceliecePubHash, now()
            )

            db.transaction {
                handler.applyOwnPlaintext(userTxJson, newUserHash, now())
            }
            nextLocalSeq()
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun applyNetworkKeys(inviterHash: ByteArray, bundleJson: String) {
        exec.submit {
            db.transaction {
                handler.applyOwnPlaintext(bundleJson, inviterHash, now())
            }
            nextLocalSeq()
            reapplyDeferred()
        }.get()
        // This runs after the executor task has finished, on the caller's thread. A failure inside
        // the task surfaces as ExecutionException from get() and skips the tick.
        broadcaster.onSyncTick()
    }

    fun createNetworkAndChannel(networkName: String, channelName: String) {
        exec.submit {
            createNetworkLocked(networkName, channelName)
        }
    }

    /**
     * This blocks the caller until the network exists locally. It must not be called from the
     * executor thread.
     */
    fun createNetworkAndChannelBlocking(networkName: String, channelName: String): ByteArray =
        exec.submit(Callable { createNetworkLocked(networkName, channelName) }).get()

    // Runs on the ChatNode executor.
    private fun createNetworkLocked(networkName: String, channelName: String): ByteArray {
        val networkKey    = randomKey()
        val channelKey    = randomKey()
        val networkIdHash = randomIdHash()
        val channelIdHash = randomIdHash()

        // Only spaces are replaced, so "My Net" becomes "my-net".
        val networkCmd = cmd("Network",
            "IdHash"              to b64(networkIdHash),
            "CreatorHash"         to b64(myUserHash),
            "Name"                to networkName.lowercase().replace(" ", "-"),
            "DisplayName"         to networkName,
            "DefaultPerms"        to 0L,
            "AES256EncryptionKey" to b64(networkKey),
            "IsDeleted"           to 0L
        )
        val aclCmd = cmd("NetworkACL",
            "NetworkIdHash" to b64(networkIdHash),
            "UserHash"      to b64(myUserHash),
            "Perms"         to 128L,
        )
        val channelCmd = cmd("Channel",
            "IdHash"                to b64(channelIdHash),
            "NetworkIdHash"         to b64(networkIdHash),
            "CreatorHash"           to b64(myUserHash),
            "Name"                  to channelName.lowercase().replace(" ", "-"),
            "DisplayName"           to channelName,
            "Purpose"               to "",
            "Type"                  to 3L,
            "DefaultPerms"          to 7L,
            "IsDeleted"             to 0L
        )
        // The channel key goes only into the full transaction. txPublic is built without any
        // AES256EncryptionKey, so the broadcast copy carries neither key.
        channelCmd.data["AES256EncryptionKey"] = b64(channelKey)
        val channelAclCmd = cmd("ChannelACL",
            "ChannelIdHash" to b64(channelIdHash),
            "UserHash"      to b64(myUserHash),
            "Perms"         to 128L
        )
        val txFull = listOf(networkCmd, aclCmd, channelCmd, channelAclCmd)

        val publicNetworkCmd = cmd("Network",
            "IdHash" to b64(networkIdHash),
            "CreatorHash" to b64(myUserHash),
            "Name" to networkName.lowercase().replace(" ", "-"),
            "DisplayName" to networkName,
            "DefaultPerms" to 0L,
            "IsDeleted" to 0L
        )
        val publicAclCmd = cmd("NetworkACL",
            "NetworkIdHash" to b64(networkIdHash),
            "UserHash" to b64(myUserHash),
            "Perms" to 128L,
        )
        val publicChannelCmd = cmd("Channel",
            "IdHash" to b64(channelIdHash),
            "NetworkIdHash" to b64(networkIdHash),
            "CreatorHash" to b64(myUserHash),
            "Name" to channelName.lowercase().replace(" ", "-"),
            "DisplayName" to channelName,
            "Purpose" to "",
            "Type" to 3L,
            "DefaultPerms" to 7L,
            "IsDeleted" to 0L
        )
        val publicChannelAclCmd = cmd("ChannelACL",
            "ChannelIdHash" to b64(channelIdHash),
            "UserHash" to b64(myUserHash),
            "Perms" to 128L
        )
        val txPublic = listOf(
            publicNetworkCmd,
            publicAclCmd,
            publicChannelCmd,
            publicChannelAclCmd,
        )

        // The local apply must succeed before anything is broadcast. If it fails, nothing is sent
        // and the fresh id is still returned.
        try {
            db.transaction {
                handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now())
            }
        } catch (e: Exception) {
            return networkIdHash
        }

        val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))
        val env = DagPayloadEnvelope("NetworkMessage", networkIdHash, transaction = encryptedTx)
        buildAndBroadcast(networkIdHash, env, localPlaintext = null)

        selfProfileCommand()?.let { profileCmd ->
            val profileJson = DagTransactionCommand.listToJson(listOf(profileCmd))
            val profileEnv  = DagPayloadEnvelope("NetworkMessage", networkIdHash,
                transaction = CryptoManager.encryptPayloadGcm(networkKey, profileJson))
            buildAndBroadcast(networkIdHash, profileEnv, localPlaintext = profileJson)
        }

        log("[Network Created] '$networkName'")
        return networkIdHash
    }

    /** Builds a UOV-signed invite token. */
    fun buildInviteToken(
        networkIdHash: ByteArray,
        networkPerms: Int = 3,
        username: String,
        first: String,
        last: String,
    ): String = exec.submit(Callable {
        // The token expires 24 h after signing, which is 86,400,000 ms.
        val expiry  = now() + 24 * 60 * 60 * 1000L
        // Payload layout is inviter hash, network id, expiry as little-endian long, then perms as
        // one byte. A perms value of 256 is signed as 0. This must match generateHandshake byte
        // for byte, or verification fails.
        val payload = myUserHash + networkIdHash + leLong(expiry) + byteArrayOf(networkPerms.toByte())
        val uovSig  = identity.sign(payload)
        JSONObject().apply {
            put("InviterHash",        b64(myUserHash))
            put("NetworkIdHash",      b64(networkIdHash))
            put("Expiry",             expiry)
            put("NetworkPerms",       networkPerms)
            put("UOVSig",             b64(uovSig))
            put("InviterUovPub",      b64(identity.uovPub))
            put("InviterMcEliecePub", b64(identity.mceliecePub))
            put("AssignedUsername",   username)
            put("AssignedFirstName",  first)
            put("AssignedLastName",   last)
        }.toString()
    }).get()

    /** @return handshake JSON, or null if [token] is malformed, invalid or expired. */
    fun generateHandshake(token: String): String? {
        val result = exec.submit(Callable<String?> {
            try {
                val j = JSONObject(token)
                val inviterHash      = j.getString("InviterHash").unb64()
                val networkIdHash    = j.getString("NetworkIdHash").unb64()
                val expiry           = j.getLong("Expiry")
                val perms            = j.getInt("NetworkPerms")
                val uovSig           = j.getString("UOVSig").unb64()
                val inviterUovPub       = j.getString("InviterUovPub").unb64()
                val inviterMcEliecePub  = j.getString("InviterMcEliecePub").unb64()

                fun fail(reason: String): String? { log("[Invite] $reason"); return null }
                // Expiry is checked before the costlier hash and signature checks.
                if (now() > expiry) return@Callable fail("Token expired.")

                // This rebuilds the exact byte layout that buildInviteToken signed.
                val payload = inviterHash + networkIdHash + leLong(expiry) + byteArrayOf(perms.toByte())
                // This binds the supplied UOV key to the claimed inviter hash before that key is
                // trusted to check the signature.
                if (!inviterHash.contentEquals(Hashes.id(inviterUovPub)))
                    return@Callable fail("Inviter hash mismatch.")
                if (!KeyCodec.uovVerify(inviterUovPub, payload, uovSig))
                    return@Callable fail("Invalid invite signature!")

                // The inviter is stored only after the expiry, hash and signature checks have all
                // passed.
                db.exec(
                    "INSERT OR REPLACE INTO User " +
                    "(PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) " +
                    "VALUES (?,?,?,?,?)",
                    inviterHash, inviterUovPub, inviterMcEliecePub, Hashes.id(inviterMcEliecePub), now()
                )
                log("[Step] Invite verified — inviter identity OK ✓")
                drainQuarantine()
                nextLocalSeq()

                val handshake = JSONObject().apply {
                    put("InviterHash",           b64(inviterHash))
                    put("NetworkIdHash",         b64(networkIdHash))
                    put("Expiry",                expiry)
                    put("NetworkPerms",          perms)
                    put("UOVSig",                b64(uovSig))
                    // Self commands that come back null are dropped. If both are null,
                    // UserTransaction is an empty array.
                    val userCmds = listOfNotNull(selfUserCommand(), selfProfileCommand())
                    put("UserTransaction", JSONArray(DagTransactionCommand.listToJson(userCmds)))
                }.toString()
                val env = DagPayloadEnvelope("InviteHandshake", otherData = handshake)
                // This uses the same envelope form that ingestHandshake stores for a received
                // handshake.
                dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
                log("[Action] Validated token. Prepped secure handshake.")
                handshake
            } catch (e: Exception) {
                log("[Invite] Malformed token: ${e.message}")
                null
            }
        }).get()
        // The sync tick runs on the caller's thread, and only after a handshake was built and
        // stored.
        if (result != null) {
            broadcaster.onSyncTick()
        }
        return result
    }

    /** Stores a received handshake as an immutable entry for the network. */
    fun ingestHandshake(networkIdHash: ByteArray, handshakeJson: String) {
        exec.submit {
            val env = DagPayloadEnvelope("InviteHandshake", otherData = handshakeJson)
            dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
        }
    }

    fun createDmChannel(networkIdHash: ByteArray, targetUserHash: ByteArray) {
        exec.submit { createDmLocked(networkIdHash, targetUserHash) }
    }

}

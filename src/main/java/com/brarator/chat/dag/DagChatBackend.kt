package com.brarator.chat.dag

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.brarator.chat.core.ChatService
import com.brarator.chat.core.Session
import com.brarator.chat.core.id.Id
import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.b64
import com.brarator.chat.dagchat.dag.cmd
import com.brarator.chat.dagchat.dag.unb64
import com.brarator.chat.dagchat.net.InviteRendezvous
import com.brarator.chat.dagchat.net.LoRaBleClient
import com.brarator.chat.dagchat.net.TransportHub
import com.brarator.chat.dagchat.net.TransportKind
import com.brarator.chat.dagchat.sync.buildSyncEngine
import com.brarator.chat.protocol.FileWire
import com.brarator.chat.protocol.Hashes
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Composition root for the DAG chat backend. Wires storage, transports, the DAG node, invite
 * rendezvous, sync and the chat service together, and exposes network / channel management.
 */
class DagChatBackend(
    /** Android context. */
    context: Context,
    /** Database file name. */
    dbName: String = "dagchat.db",
    /** Sink for one-line transport/debug status messages. */
    private val status: (String) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val log: (String) -> Unit = { line -> status(line) }

    val notifier = DagChangeNotifier()
    val hub = TransportHub(appContext, status)
    val node = ChatNode(appContext, dbName, hub, log, notifier::advance)
    val rendezvous = InviteRendezvous(hub, log)
    val loRa = LoRaBleClient(appContext, log) { framed -> hub.onLoRaMessage(framed) }
    val local = LocalStateStore(node, notifier)
    val fileStore = LocalDiskFileStore(appContext)
    val syncEngine = buildSyncEngine(hub, node, log)
    val slashCommands = StaticSlashCommandService()
    val settings: LocalUserSettingsStore = LocalUserSettingsStore(appContext, notifier)

    /** Currently selected network; persisted in [settings]. */
    @Volatile
    private var activeNetworkId: ByteArray? = settings.getLastActiveNetwork()

    internal val repository: DagChatRepository = DagChatRepository(node, local) { activeNetworkId }
    val currentUserId: Id = Id.ofBytes(node.myUserHash)
    val session: Session = object : Session {
        override val currentUserId: Id = this@DagChatBackend.currentUserId
    }
    val presence: DagPresenceTracker = DagPresenceTracker(node, currentUserId)

    /** Chat service over [repository]. */
    val chat: ChatService = ChatService(repository, notifier, presence)

    /** Capabilities for the active network. */
    val capabilities: DagCapabilities = DagCapabilities(node, currentUserId) { activeNetworkId }

    /** Invoked once the inviter has confirmed that the joiner finished. */
    private var onInviteConsumed: (() -> Unit)? = null
    fun setOnInviteConsumed(listener: (() -> Unit)?) { onInviteConsumed = listener }

    /** Invoked with the username, first and last name assigned by an invite. */
    private var onProfileAssigned: ((String, String, String) -> Unit)? = null
    fun setOnProfileAssigned(listener: ((String, String, String) -> Unit)?) { onProfileAssigned = listener }

    /** Invoked once the invite token has been fetched from the inviter. */
    private var onContactEstablished: (() -> Unit)? = null
    fun setOnContactEstablished(listener: (() -> Unit)?) { onContactEstablished = listener }

    init {
        hub.attach(node)
        hub.attachRendezvous(rendezvous)
        hub.attachLoRa(loRa)
        hub.attachSync(syncEngine)
        runCatching { loRa.start() }

        // Mirror completed files into the local file store, keyed by the hex file hash.
        node.fileReadyListener = { fh ->
            node.fileBytes(fh)?.let { bytes ->
                fileStore.putBytes(fh.joinToString("") { "%02x".format(it) }, bytes)
                notifier.advance()
            }
        }
        hub.attachDictStore(node.dictStore)

        rendezvous.onHandshakeReceived = { handshakeJson, _, rzvId ->
            thread(name = "InviteHandshake-Worker") {
                val result = processInviteHandshakeJson(handshakeJson)
                if (result != null) {
                    val bundle = result.second
                    val wrapped = JSONObject().apply {
                        put("Signer", node.myUserHash.b64())
                        put("Cmds", bundle)
                    }.toString()
                    rendezvous.serveKeys(rzvId, wrapped)
                }
            }
        }
        rendezvous.onJoinerConfirmed = { _ -> onInviteConsumed?.invoke() }
        rendezvous.onNetworkKeysReceived = { text, rzvId ->
            thread(name = "NetworkKeys-Worker") {
                try {
                    val o = JSONObject(text)
                    val signer = o.getString("Signer").unb64()
                    val cmds = o.getString("Cmds")
                    node.applyNetworkKeys(signer, cmds)
                    notifier.advance()
                    log("[Step] Joined! 🎉")
                    rendezvous.confirmJoined(rzvId)
                } catch (e: Exception) {
                    log("[Invite Error] Failed to apply network keys: ${e.message}")
                }
            }
        }
        node.inviteHandshakeListener = { env ->
            thread(name = "InviteHandshake-Worker") { processInviteHandshake(env) }
        }
        node.keyRequestListener = { networkId, targetUser ->
            thread(name = "KeyRequest-Worker") {
                val perms = node.read { db ->
                    db.queryFirst("SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", networkId, targetUser) { it.intOf("Perms") }
                } ?: 0
                if (perms > 0) deliverKeys(networkId, targetUser, perms)
            }
        }

        if (activeNetworkId == null) {
            activeNetworkId = availableNetworks().firstOrNull()?.id?.bytes
            activeNetworkId?.let { settings.setLastActiveNetwork(it) }
        }
    }

    /** The active network; falls back to the first available one and persists that choice. */
    val activeNetwork: Id?
        get() {
            if (activeNetworkId == null) {
                val firstNet = availableNetworks().firstOrNull()
                if (firstNet != null) {
                    activeNetworkId = firstNet.id.bytes
                    settings.setLastActiveNetwork(activeNetworkId!!)
                }
            }
            return activeNetworkId?.let { Id.ofBytes(it) }
        }

    /** Persists the chosen network and notifies observers. */
    fun setActiveNetwork(networkId: Id) {
        activeNetworkId = networkId.bytes
        settings.setLastActiveNetwork(networkId.bytes)
        notifier.advance()
    }

    // ── Networks ──────────────────────────────────────────────────────────────────────────────────

    fun availableNetworks(): List<NetworkSummary> = node.read { db ->
        val out = mutableListOf<NetworkSummary>()
        db.queryEach(
            "SELECT s.IdHash, s.Name, s.DisplayName, s.IconFileHash FROM Network s LEFT JOIN NetworkACL acl ON acl.NetworkIdHash = s.IdHash AND acl.UserHash = ? WHERE s.IsDeleted = 0 AND (s.CreatorHash = ? OR (acl.Perms IS NOT NULL AND acl.Perms > 0))",
            node.myUserHash,
            node.myUserHash,
        ) { r ->
            out.add(NetworkSummary(
                Id.ofBytes(r.blobOrNull("IdHash")!!),
                r.strOrNull("Name") ?: "",
                r.strOrNull("DisplayName") ?: "",
                r.blobOrNull("IconFileHash")?.let { Id.ofBytes(it).asString() }
            ))
        }
        out
    }

    /**
     * Provisions the local user's visible profile into the DAG and then publishes that row into
     * every local network the user can see, so peers in the same network can resolve it.
     */
    fun provisionLocalProfile(username: String, firstName: String = "", lastName: String = "", avatarFileId: String? = null) {
        val cmds = node.read { db ->
            db.transaction {
                val seq = notifier.advance()
                db.exec(
                    "INSERT OR REPLACE INTO UserProfile (PublicKeyHash, Username, FirstName, LastName, CustomStatus, AvatarFileHash, LocalSeq, TimestampChanged) VALUES (?,?,?,?,?,?,?,?)",
                    node.myUserHash, username, firstName, lastName, "", avatarFileId?.toByteArray(), seq, System.currentTimeMillis()
                )
            }
            node.selfProfileCommand()
        } ?: return
        // Publish into every visible network so peers can resolve the profile.
        for (n in availableNetworks()) node.submitNetworkTx(n.id.bytes, listOf(cmds))
    }

    fun hasLocalProfile(): Boolean = node.read { db ->
        db.queryFirst("SELECT 1 FROM UserProfile WHERE PublicKeyHash = ?", node.myUserHash) { true }
    } ?: false

    fun openDirectMessage(targetUserId: Id) {
        val netId = activeNetworkId ?: return
        node.createDmChannel(netId, targetUserId.bytes)
    }

    // ── Network Management ────────────────────────────────────────────────────────────────────────

    fun createNetwork(name: String): Id {
        val id = Id.ofBytes(node.createNetworkAndChannelBlocking(name, "general"))
        setActiveNetwork(id)
        return id
    }

    fun joinFromInviteLink(ephemeralKey: ByteArray, peerIps: List<String>) {
        com.brarator.chat.ui.RendezvousProgress.clear()
        // Tracks how far the handshake got: 1 waiting · 2 token in · 3 new network appeared (done).
        val stage = java.util.concurrent.atomic.AtomicInteger(1)

        // Stage 1 → 2 — fetch the invite token, re-requesting it once a second for up to ~30 s.
        Thread({
            for (i in 0 until 30) {
                if (stage.get() != 1) break
                if (i > 0) rendezvous.resendRequest()
                Thread.sleep(1000)
            }
            if (stage.get() == 1) log("[Rendezvous Error] Could not reach the inviter.")
        }, "Rendezvous-Fetch").start()

        rendezvous.fetch(ephemeralKey, peerIps) { tokenJson: String ->
            if (stage.get() >= 2) return@fetch  // guard against duplicate firings
            stage.set(2)
            onContactEstablished?.invoke()
            log("[Rendezvous] Invite Token fetched successfully!")
            // Apply the inviter's pre-assigned profile so we join under the name they chose.
            try {
                val inviteJson = org.json.JSONObject(tokenJson)
                val assignedUsername = inviteJson.optString("AssignedUsername", "NewUser")
                val assignedFirst    = inviteJson.optString("AssignedFirstName", "")
                val assignedLast     = inviteJson.optString("AssignedLastName", "")
                provisionLocalProfile(assignedUsername, assignedFirst, assignedLast)
                onProfileAssigned?.invoke(assignedUsername, assignedFirst, assignedLast)
            } catch (_: Exception) {}

            val handshakeJson = node.generateHandshake(tokenJson) ?: run {
                log("[Rendezvous Error] Handshake generation failed (likely bad signature).")
                return@fetch
            }

            log("[Step] Sending your keys to inviter…")

            // Stage 2 → 3 — push the handshake, then confirm by watching for our new network to
            // materialize.
            Thread({
                // Joining is confirmed the moment a network appears beyond the ones known now.
                val baseline = availableNetworks().size
                var sendCount = 0
                while (stage.get() == 2 && sendCount < 180) {
                    rendezvous.sendHandshake(ephemeralKey, handshakeJson)
                    Thread.sleep(1000)
                    if (availableNetworks().size > baseline) { stage.set(3); break }
                    sendCount++
                }
                if (stage.get() != 3) log("[Rendezvous Error] Timed out waiting for network keys.")
            }, "Rendezvous-Handshake").start()
        }
    }

    fun applyBootstrap(ips: List<String>) {
        hub.addDirectPeers(ips)
        log("[Bootstrap] Applied direct peer routes: ${ips.joinToString(", ")}")
    }

    fun getPublicIps(): List<String> = hub.getPublicIps()

    fun stopServingInvite() {
        rendezvous.stopServing()
    }

    /**
     * Inviter side of an invite handshake: verifies the token signature, registers the newcomer,
     * grants them network access via `NetworkACL` and submits the resulting commands to the network.
     */
    private fun processInviteHandshake(env: com.brarator.chat.dagchat.dag.DagPayloadEnvelope) {
        val inJson = env.plaintextJson ?: return
        processInviteHandshakeJson(inJson)
    }

    private fun processInviteHandshakeJson(inJson: String): Pair<ByteArray, String>? {
        try {
            log("[Invite] Processing incoming handshake...")
            val handshake = org.json.JSONObject(inJson)
            
            val userTxArray = handshake.getJSONArray("UserTransaction")
            val txJson = userTxArray.toString()
            val inviterHash = handshake.getString("InviterHash").unb64()
            val networkIdHash = handshake.getString("NetworkIdHash").unb64()
            val expiry = handshake.getLong("Expiry")
            val perms = handshake.getInt("NetworkPerms")
            val uovSig = handshake.getString("UOVSig").unb64()

            if (!inviterHash.contentEquals(node.myUserHash)) {
                log("[Invite Error] Handshake intended for someone else.")
                return null
            }

            // Reconstruct payload and UOV-verify
            val payload = node.myUserHash + networkIdHash + leLong(expiry) + byteArrayOf(perms.toByte())
            val uovPub = node.identity.uovPub
            if (!com.brarator.chat.dagchat.crypto.KeyCodec.uovVerify(uovPub, payload, uovSig)) {
                log("[Invite Error] Cryptographic signature invalid on token.")
                return null
            }

            if (expiry < System.currentTimeMillis()) {
                log("[Invite Error] Invite token has expired.")
                return null
            }

            log("[Step] Member invite verified ✓")

            // Parse the DAG commands embedded in the TX.
            val cmds = com.brarator.chat.dagchat.dag.DagTransactionCommand.listFromJson(txJson)
            val userCmd = cmds.firstOrNull { it.table == "User" } ?: return null
            val newcomerHash = (userCmd.data["PublicKeyHash"] as String).unb64()
            val newcomerUOV = (userCmd.data["UOVPublicKey"] as String).unb64()
            val newcomerMce = (userCmd.data["McEliecePublicKey"] as String).unb64()
            if (!Hashes.id(newcomerUOV).contentEquals(newcomerHash)) {
                log("[Invite Error] Newcomer's key does not match its hash.")
                return null
            }

            // Register the newcomer's keys locally, then submit their commands plus a NetworkACL
            // grant to the network's DAG.
            node.registerNewcomer(newcomerHash, newcomerUOV, newcomerMce, txJson)

            // Build the key bundle for the newcomer.
            val keysJson = deliverKeys(networkIdHash, newcomerHash, perms)

            val aclCmd = com.brarator.chat.dagchat.dag.cmd("NetworkACL",
                "NetworkIdHash" to networkIdHash.b64(),
                "UserHash" to newcomerHash.b64(),
                "Perms" to perms.toLong(),
            )

            val allCommands = cmds.filter {
                (it.table == "User" || it.table == "UserProfile") && it.data["PublicKeyHash"] == userCmd.data["PublicKeyHash"]
            } + aclCmd
            node.submitNetworkTx(networkIdHash, allCommands)

            notifier.advance() // Force UI refresh
            log("[Invite] Handshake COMPLETE. Newcomer granted full E2E access.")
            log("[Step] New member added — sending keys…")
            // Return the key bundle so the caller can hand it to the newcomer.
            return if (keysJson != null) networkIdHash to keysJson else null
        } catch (e: Exception) {
            log("[Invite Error] Failed to process handshake: ${e.message}")
            return null
        }
    }

    /**
     * Collects this network's membership and key commands for [targetUserHash], stores them as an
     * encrypted `KeyDelivery` envelope in the network's dict store, and returns the plain command
     * JSON (null when the network is unknown).
     */
    private fun deliverKeys(networkId: ByteArray, targetUserHash: ByteArray, targetPerms: Int): String? =
        node.read { db ->
            val net = db.queryFirst("SELECT * FROM Network WHERE IdHash = ?", networkId) { r ->
                cmd("Network","IdHash" to r.blobOrNull("IdHash")?.b64(), "CreatorHash" to r.blobOrNull("CreatorHash")?.b64(), "Name" to r.strOrNull("Name"), "DisplayName" to r.strOrNull("DisplayName"), "IconFileHash" to r.blobOrNull("IconFileHash")?.b64(), "AES256EncryptionKey" to r.blobOrNull("AES256EncryptionKey")?.b64(), "DefaultPerms" to r.longOf("DefaultPerms"), "IsDeleted" to r.longOf("IsDeleted"))
            } ?: return@read null

            val commands = mutableListOf<com.brarator.chat.dagchat.dag.DagTransactionCommand>()
            val networkMembers = hashSetOf<String>()
            db.queryEach("SELECT UserHash FROM NetworkACL WHERE NetworkIdHash = ?", networkId) { r -> r.blobOrNull("UserHash")?.let { networkMembers.add(it.b64()) } }
            net.data["CreatorHash"]?.let { networkMembers.add(it.toString()) }
            networkMembers.add(targetUserHash.b64())

            for (mb in networkMembers) {
                val memHash = mb.unb64()
                db.queryFirst("SELECT * FROM User WHERE PublicKeyHash = ?", memHash) { r -> commands.add(com.brarator.chat.dagchat.dag.cmd("User", "PublicKeyHash" to r.blobOrNull("PublicKeyHash")?.b64(), "UOVPublicKey" to r.blobOrNull("UOVPublicKey")?.b64(), "McEliecePublicKey" to r.blobOrNull("McEliecePublicKey")?.b64(), "McEliecePublicKeyHash" to r.blobOrNull("McEliecePublicKeyHash")?.b64())) }
                db.queryFirst("SELECT * FROM UserProfile WHERE PublicKeyHash = ?", memHash) { r -> commands.add(com.brarator.chat.dagchat.dag.cmd("UserProfile", "PublicKeyHash" to r.blobOrNull("PublicKeyHash")?.b64(), "Username" to r.strOrNull("Username"), "FirstName" to r.strOrNull("FirstName"), "LastName" to r.strOrNull("LastName"), "CustomStatus" to r.strOrNull("CustomStatus"), "AvatarFileHash" to r.blobOrNull("AvatarFileHash")?.b64())) }
            }
            commands.add(net)
            db.queryEach("SELECT UserHash, Perms FROM NetworkACL WHERE NetworkIdHash = ? AND Perms > 0", networkId) { r -> r.blobOrNull("UserHash")?.let { commands.add(com.brarator.chat.dagchat.dag.cmd("NetworkACL","NetworkIdHash" to networkId.b64(),"UserHash" to it.b64(),"Perms" to r.longOf("Perms"))) } }
            commands.add(com.brarator.chat.dagchat.dag.cmd("NetworkACL","NetworkIdHash" to networkId.b64(),"UserHash" to targetUserHash.b64(),"Perms" to targetPerms.toLong()))
            db.queryEach("SELECT AES256EncryptionKey FROM PreviousNetworkKeys WHERE IdHash = ?", networkId) { r -> r.blobOrNull("AES256EncryptionKey")?.let { commands.add(com.brarator.chat.dagchat.dag.cmd("PreviousNetworkKeys","IdHash" to networkId.b64(),"AES256EncryptionKey" to it.b64())) } }

            db.queryEach("SELECT IdHash, Type FROM Channel WHERE NetworkIdHash = ?", networkId) { r ->
                val chanId = r.blobOrNull("IdHash"); val type = r.longOf("Type")
                if (chanId != null && type == 3L) {
                    db.queryFirst("SELECT * FROM Channel WHERE IdHash = ?", chanId) { cr -> commands.add(com.brarator.chat.dagchat.dag.cmd("Channel","IdHash" to cr.blobOrNull("IdHash")?.b64(),"NetworkIdHash" to cr.blobOrNull("NetworkIdHash")?.b64(),"CreatorHash" to cr.blobOrNull("CreatorHash")?.b64(),"Name" to cr.strOrNull("Name"),"DisplayName" to cr.strOrNull("DisplayName"),"Purpose" to cr.strOrNull("Purpose"),"AES256EncryptionKey" to cr.blobOrNull("AES256EncryptionKey")?.b64(),"Type" to cr.longOf("Type"),"DefaultPerms" to cr.longOf("DefaultPerms"),"IsDeleted" to cr.longOf("IsDeleted"))) }
                    db.queryEach("SELECT AES256EncryptionKey FROM PreviousChannelKeys WHERE IdHash = ?", chanId) { kr -> kr.blobOrNull("AES256EncryptionKey")?.let { commands.add(com.brarator.chat.dagchat.dag.cmd("PreviousChannelKeys","IdHash" to chanId.b64(),"AES256EncryptionKey" to it.b64())) } }
                }
            }

            val commandsJson = com.brarator.chat.dagchat.dag.DagTransactionCommand.listToJson(commands)
            val targetMcceliecePub = db.queryFirst("SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?", targetUserHash) { r -> r.blobOrNull("McEliecePublicKey") }
            if (targetMcceliecePub != null) {
                val (enc, mKey) = com.brarator.chat.dagchat.crypto.CryptoManager.encapsulateFor(targetMcceliecePub)
                val encPayload = com.brarator.chat.dagchat.crypto.CryptoManager.encryptPayloadGcm(mKey, commandsJson)
                val keyPayload = com.brarator.chat.dagchat.dag.DagPayloadEnvelope("KeyDelivery",null,null,targetUserHash,enc,null,encPayload,null)
                node.dictStore.createImmutable(networkId, keyPayload.toJson().toByteArray())
            }

            // Return the unencrypted key bundle for the caller to hand to the newcomer directly.
            commandsJson
        }

    /** Updates the network's display name by submitting a `Network` update to its DAG. */
    fun updateNetwork(networkId: Id, displayName: String) {
        val command = node.read { db ->
            // Look up the existing Network row.
            db.queryFirst("SELECT * FROM Network WHERE IdHash = ?", networkId.bytes) { r ->
                com.brarator.chat.dagchat.dag.cmd("Network",
                    "IdHash" to r.blobOrNull("IdHash")?.b64(),
                    "DisplayName" to displayName,
                )
            }
        } ?: return
        
        node.submitNetworkTx(networkId.bytes, listOf(command))
    }

    /** Members + their permissions in [networkId] (NetworkACL, Perms > 0). */
    fun getNetworkMembers(networkId: Id): Map<Id, Int> = node.read { db ->
        val out = mutableMapOf<Id, Int>()
        db.queryEach("SELECT UserHash, Perms FROM NetworkACL WHERE NetworkIdHash = ? AND Perms > 0", networkId.bytes) { r ->
            out[Id.ofBytes(r.blobOrNull("UserHash")!!)] = r.intOf("Perms")
        }
        out
    }

    /** Changes a member's network permissions, synced to the network's DAG. */
    fun updateNetworkMemberPerms(networkId: Id, memberId: Id, perms: Int) {
        val cmd = com.brarator.chat.dagchat.dag.cmd("NetworkACL",
            "NetworkIdHash" to networkId.bytes.b64(),
            "UserHash" to memberId.bytes.b64(),
            "Perms" to perms.toLong())
        node.submitNetworkTx(networkId.bytes, listOf(cmd))
    }

    /** Revokes a member from the network. */
    fun removeNetworkMember(networkId: Id, memberId: Id) {
        node.revokeNetwork(networkId.bytes, memberId.bytes)
    }

    /** Creates a channel in the active network; null when no network is active. */
    fun createChannelInActive(name: String, isPrivate: Boolean): Id? {
        val netId = activeNetworkId ?: return null
        val type = if (isPrivate) 2 else 3
        return node.createChannelBlocking(netId, name, type)?.let { Id.ofBytes(it) }
    }

    /** Opens a direct-message channel with [target] in the active network. */
    fun openDirectBlocking(target: Id): Id? {
        val netId = activeNetworkId ?: return null
        return node.createDmChannelBlocking(netId, target.bytes)?.let { Id.ofBytes(it) }
    }

    /** Opens a group chat with [members] in the active network. */
    fun openGroupBlocking(members: List<Id>): Id? {
        val netId = activeNetworkId ?: return null
        return node.createGmBlocking(netId, members.map { it.bytes })?.let { Id.ofBytes(it) }
    }

    /** Grants [userId] channel permissions, admin-level when [admin]. */
    fun grantChannelMember(channelId: Id, userId: Id, admin: Boolean) {
        node.grantChannel(channelId.bytes, userId.bytes, channelMemberPerms(admin))
    }

    /** Grants explicit channel permissions. */
    fun grantChannelMemberPerms(channelId: Id, userId: Id, perms: Int) {
        node.grantChannel(channelId.bytes, userId.bytes, perms)
    }

    /** Revokes [memberId] from a channel. */
    fun revokeChannelMember(channelId: Id, memberId: Id) {
        node.revokeChannel(channelId.bytes, memberId.bytes)
    }

    fun leavePrivateChannel(channelId: Id) {
        node.revokeChannel(channelId.bytes, node.myUserHash)
    }

    private fun channelMemberPerms(admin: Boolean): Int {
        val base = 7
        return if (admin) base or 8 or 0x10 or 0x20 else base
    }

    // ── Transports ────────────────────────────────────────────────────────────────────────────────
    fun syncTick(): Long = syncEngine.tick()

    fun enableLan() { hub.enable(TransportKind.UDP_MESH) }
    fun enableBluetooth() { hub.enable(TransportKind.BLE) }
    fun enableBluetoothIfPermitted() { if (hasBluetoothPermissions(appContext)) hub.enable(TransportKind.BLE) }
    fun enableNan() { hub.enable(TransportKind.NAN) }
    fun enableNanIfPermitted() { if (hasHardwarePermissions(appContext)) hub.enable(TransportKind.NAN) }

    /** Whether any transport is currently running. */
    fun anyTransportActive(): Boolean = hub.anyActive()
    fun stopTransports() { hub.stopAll() }

    /** Requests [att]'s bytes from the mesh unless they are already stored locally. */
    fun openAttachment(att: com.brarator.chat.core.model.Attachment) {
        if (att.fileId.isNotBlank() && fileStore.getBytes(att.fileId) != null) return  // already local
        val m = att.manifest ?: return
        node.requestFile(Base64.decode(m, Base64.NO_WRAP))
    }

    /** How much of [att] has arrived, 0‥1; 1 when it has no manifest, 0 when the manifest is unreadable. */
    fun attachmentProgress(att: com.brarator.chat.core.model.Attachment): Float {
        val m = att.manifest ?: return 1f
        val fileHash = runCatching { FileWire.decodeManifest(Base64.decode(m, Base64.NO_WRAP)).root }.getOrNull()
            ?: return 0f
        val (have, total) = node.fileProgress(fileHash)
        return if (total == 0) 0f else have.toFloat() / total
    }

    /** Emits a presence proof now. */
    fun emitPresence() {
        node.emitTipProof()
    }

    /** Little-endian 8-byte encoding of [v]. */
    private fun leLong(v: Long): ByteArray = ByteArray(8) { i -> ((v shr (8 * i)) and 0xFF).toByte() }

    companion object {
        fun hardwarePermissions(): Array<String> {
            val list = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                list.add(Manifest.permission.BLUETOOTH_SCAN)
                list.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                list.add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                list.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
            return list.toTypedArray()
        }

        // Both checks require the full hardware permission set to be granted.
        fun hasBluetoothPermissions(context: Context): Boolean = hardwarePermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        fun hasHardwarePermissions(context: Context): Boolean = hardwarePermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}

/*
 * Ingests and publishes nodes of a per-network DAG of signed nodes. Received compact bytes are
 * decoded on the caller's thread and then checked on the serial executor. There the id is
 * recomputed, known or rejected ids are skipped, and the node goes through tryAcceptNode, which
 * can accept, defer to quarantine or reject it. publish builds our own node and sends it through
 * the same gate while acceptingOwn is set, then updates personalHeads and drains the quarantine.
 * The create methods run on the executor, seal command lists into a single NetworkMessage node
 * through publishNetworkCommands, and may then issue a ring key with rekeyLocked.
 */
package com.brarator.dag

import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.RingProtocol
import com.brarator.protocol.UnresolvedHintException
import com.brarator.protocol.b64
import com.brarator.protocol.short6
import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger

class ChatNode internal constructor(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
    private val executor: SerialExecutor,
    private val personalHeads: HashMap<String, ByteArray>,
    private val keys: KeyStore,
    private val epochs: EpochKeys,
    private val handler: DagPayloadHandler,
    private val hintDropsLogged: AtomicInteger,
) : Closeable {

    // Set while our own node passes through tryAcceptNode.
    private var acceptingOwn = false

    /**
     * Invoked after a node this device creates (not a received one) is accepted.
     * It stays set and fires again on every later publish.
     */
    @Volatile
    var onLocalNodeCreated: (() -> Unit)? = null

    /** Decode a compact node received from sync and ingest it on the executor. */
    fun handleIncomingBytes(payload: ByteArray) {
        // Decoding happens before anything is submitted, so an unresolved hint or a malformed
        // frame is caught below and never reaches the executor.
        try {
            val packet = DagNodePacket.decodeWire(
                payload,
                { hint -> resolveUserHint(hint) },
                { hint -> resolveNetworkHint(hint) },
            )
            executor.submit {
                // A node missing either its network or its user hash after decoding is not
                // ingested, and the submitted block yields false.
                if (packet.networkIdHash != null && packet.userHash != null) {
                    // The id is recomputed from the decoded fields rather than trusted from the
                    // wire, so lookups and storage use an id that matches the content.
                    val id = computeIdHash(packet.timestamp, packet.networkIdHash,
                        packet.mother, packet.father, packet.userHash, packet.payload)
                    packet.idHash = id
                    // Order matters: an already stored id returns true without re-running
                    // acceptance, and a previously rejected id returns false before any rule is
                    // evaluated again.
                    if (dagExists(id)) return@submit true
                    if (isRejected(id)) return@submit false
                    when (tryAcceptNode(packet)) {
                        Accept.Defer -> quarantine(packet)
                        // An accepted node may be the parent that quarantined nodes were waiting
                        // on, so the quarantine is retried right away.
                        Accept.Accepted -> drainQuarantine()
                        Accept.Rejected -> recordRejected(id, "rejected on legacy ingest")
                    }
                    true
                } else {
                    false
                }
            }
        } catch (e: UnresolvedHintException) {
            // getAndSet(1) returns 0 only for the first drop that reaches here on the shared
            // counter, so only that drop is logged and later ones stay silent.
            if (hintDropsLogged.getAndSet(1) == 0) {
                log("[Sync] dropped a compact node: ${e.message} (unknown or ambiguous); it will arrive through normal sync")
            }
        } catch (_: Exception) {
            // Undecodable frames are dropped silently.
        }
    }

    /** Sign & publish a payload node; returns its IdHash, or null if it was not published. */
    internal fun publish(networkIdHash: ByteArray, env: DagPayloadEnvelope): ByteArray? {
        if (identityReadOnly) {
            log("[Identity] this device is read-only (the network has newer messages signed with this identity than it has) - not publishing")
            return null
        }
        processDirty()
        val network = b64(networkIdHash)

        val (mother, father) = currentParents(networkIdHash)
        val motherTime = mother?.let {
            db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(it)) { row -> row.longOf("Timestamp") } ?: 0L
        } ?: 0L
        val fatherTime = father?.let {
            db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(it)) { row -> row.longOf("Timestamp") } ?: 0L
        } ?: 0L

        // Worked example: now is 1000, mother is 1005, father is 900 and the last receipt is 1010.
        // The timestamp becomes 1006, stays 1006 against the father, then becomes 1011. The result
        // is always strictly greater than each of the three values.
        var timestamp = now()
        if (timestamp <= motherTime) timestamp = motherTime + 1
        if (timestamp <= fatherTime) timestamp = fatherTime + 1
        // Stay above the latest receipt held for this network.
        val lastReceipt = lastReceiptTs(this, networkIdHash)
        if (timestamp <= lastReceipt) timestamp = lastReceipt + 1

        // A suspended member may still publish objections.
        if (env.type != "Objection" &&
            isSuspended(this, networkIdHash, myUserHash, timestamp)
        ) {
            log("[DAG] not publishing: we are suspended in ${short6(networkIdHash)} until an owner reinstates us")
            return null
        }
        // Refuse a node that would have no effect on the state we already hold.
        val preview = dryRun(this, networkIdHash, env, timestamp)
        if (preview != ApplyOutcome.Applied) {
            log("[DAG] not publishing: our own node would have no effect ($preview) - see the lines above")
            return null
        }

        val payload = env.toJson()
        // The id hash and the signature are both computed over the same content bytes, built from
        // the same six fields that computeIdHash uses on ingest.
        val content = nodeContent(timestamp, networkIdHash, mother, father, myUserHash, payload)
        val idHash = Hashes.id(content)
        val signature = identity.sign(content)
        val node = DagNodePacket(
            idHash, networkIdHash, timestamp, mother, father, myUserHash, payload, signature,
        )
        // Our own node passes the same gate a received one does.
        acceptingOwn = true
        // The finally block clears the flag even if tryAcceptNode throws, so a later received node
        // is never handled as one of ours.
        val outcome = try {
            tryAcceptNode(node)
        } finally {
            acceptingOwn = false
        }
        if (outcome != Accept.Accepted) {
            log("[DAG] our own node was ${if (outcome == Accept.Defer) "deferred" else "refused"} by our own rules - not published (see the lines above)")
            return null
        }
        // The packet was built with a non-null idHash, so the assertion holds. personalHeads is
        // keyed by the base64 network string, not by the raw bytes.
        val storedIdHash = node.idHash!!
        personalHeads[network] = storedIdHash
        // The volatile field is read once into a local, so a concurrent reset to null between the
        // check and the call cannot cause a null dereference.
        val localNodeCreated = onLocalNodeCreated
        if (localNodeCreated != null) localNodeCreated()
        drainQuarantine()   // this node may have been the missing parent others were waiting on
        return node.idHash
    }

    /**
     * Seal the commands under the network's current key (or [keyId] when given)
     * and publish them as one NetworkMessage node.
     */
    internal fun publishNetworkCommands(
        networkIdHash: ByteArray,
        commands: List<DagTransactionCommand>,
        keyId: ByteArray? = null,
    ): Boolean {
        // seal yields a pair whose first element becomes the envelope keyId and whose second
        // becomes the nonce. A null result means no usable key, and nothing is published.
        val sealed = handler.seal(
            networkIdHash,
            DagTransactionCommand.listToJson(commands),
            keyId,
        )
            ?: run {
                log("[Network] no current key held for ${short6(networkIdHash)}")
                return false
            }
        // The result is true only when publish returned an id. Every refusal path inside publish
        // returns null and so maps to false.
        return publish(
            networkIdHash,
            DagPayloadEnvelope(
                type = "NetworkMessage",
                networkIdHash = networkIdHash,
                keyId = sealed.first,
                nonce = sealed.second,
            ),
        ) != null
    }

    /** Create a new network with a fresh root signing key and a first channel; returns the network id and root seed. */
    fun createNetwork(networkName: String, channelName: String, ownerQuorum: Boolean = false): Pair<ByteArray, ByteArray>? = executor.submit {
        // The root secret seed is not stored by this method. It is only returned to the caller in
        // the result pair.
        val rootPair = CryptoBridge.uov.generateKeyPair()
        val rootPublic = rootPair.publicKey
        val rootSeed = rootPair.secretSeed
        val rootHash = keys.putTrusted(rootPublic)!!
        val nonce = DagRandom.bytes(16)
        val networkId = NetworkRoot.networkId(rootHash, nonce, myPersonHash)
        val defaultChannel = randomIdHash()
        // The network key is stored at epoch 0 under the new network id, and its id is passed
        // explicitly to publishNetworkCommands so the first node is sealed under it.
        val currentKeyId = epochs.put(networkId, 0, randomKey())!!

        // The genesis record lists only the creator as owner, with version 1 and a mode chosen by
        // ownerQuorum.
        val mode = if (ownerQuorum) "OwnersQuorum" else "Owners"
        val genesis = NetworkRoot.sign(rootSeed, networkId, 1, mode, NetworkRoot.ownersBody(listOf(myPersonHash)))
        // All of these commands go out in one NetworkMessage node. The user record, the optional
        // profile, the network, its root record, the ACL, the default channel, the channel ACL and
        // the follow are therefore published together or not at all.
        val commands = arrayListOf(selfUserCommand())
        val profile = selfProfileCommand()
        if (profile != null) commands.add(profile)
        commands.add(
            DagTransactionCommand.create("Network", "IdHash" to b64(networkId), "RootHash" to b64(rootHash),
                "Nonce" to b64(nonce), "CreatorHash" to b64(myPersonHash), "Name" to slug(networkName),
                "DisplayName" to networkName, "CurrentKeyId" to b64(currentKeyId), "DefaultPerms" to 0L,
                "IsDeleted" to false),
        )
        commands.add(NetworkRoot.toCommand(genesis))
        commands.add(
            DagTransactionCommand.create("NetworkACL", "NetworkIdHash" to b64(networkId),
                "UserHash" to b64(myPersonHash), "Perms" to 0L),
        )
        commands.add(
            DagTransactionCommand.create("Channel", "IdHash" to b64(defaultChannel), "NetworkIdHash" to b64(networkId),
                "CreatorHash" to b64(myPersonHash), "Name" to slug(channelName), "DisplayName" to channelName,
                "Purpose" to "", "Type" to 3L, "DefaultPerms" to 263L,
                "IsDeleted" to false),
        )
        commands.add(
            DagTransactionCommand.create("ChannelACL", "ChannelIdHash" to b64(defaultChannel),
                "UserHash" to b64(myPersonHash), "Perms" to 128L),
        )
        commands.add(
            DagTransactionCommand.create("ChannelFollow", "ChannelIdHash" to b64(defaultChannel),
                "UserHash" to b64(myPersonHash), "IsFollowing" to true),
        )
        // A failed publish yields null for the whole call. The key pair and the epoch key stored
        // above are not removed here.
        if (!publishNetworkCommands(networkId, commands, currentKeyId)) return@submit null

        log("[Network Created] '$networkName' ${short6(networkId)} (root ${short6(rootHash)})")
        Pair(networkId, rootSeed)
    }

    /** Create a channel; unless it is of type 3, also issue its first ring key. */
    fun createChannel(networkIdHash: ByteArray, name: String, type: Int): ByteArray? = executor.submit {
        val channelId = randomIdHash()
        // Type 3 channels get default permission 263, a follow entry and no ring key of their own.
        // Every other type starts at 0 and is rekeyed after publishing.
        val defaultPermission = if (type == 3) {
            263L
        } else {
            0L
        }
        val commands = arrayListOf(
            DagTransactionCommand.create("Channel", "IdHash" to b64(channelId), "NetworkIdHash" to b64(networkIdHash),
                "CreatorHash" to b64(myPersonHash), "Name" to slug(name), "DisplayName" to name,
                "Purpose" to "", "Type" to type.toLong(), "DefaultPerms" to defaultPermission,
                "IsDeleted" to false),
            DagTransactionCommand.create("ChannelACL", "ChannelIdHash" to b64(channelId),
                "UserHash" to b64(myPersonHash), "Perms" to 128L),
        )
        if (type == 3) {
            commands.add(DagTransactionCommand.create("ChannelFollow", "ChannelIdHash" to b64(channelId),
                "UserHash" to b64(myPersonHash), "IsFollowing" to true))
        }
        if (!publishNetworkCommands(networkIdHash, commands)) return@submit null

        // For non-type-3 channels a failed rekey returns null, although the Channel node is
        // already published at that point.
        if (type != 3 && !rekeyLocked(networkIdHash, channelId)) return@submit null
        log("[Channel Created] '$name' (${DagChannelKind.name(type)}) -> ${b64(channelId)}")
        channelId
    }

    /**
     * Create a DM (type 0) or group with us and the given members, each granted the
     * same permissions, and issue its first ring key. Returns the channel IdHash,
     * or null on failure.
     */
    fun createConversation(networkIdHash: ByteArray, members: List<ByteArray>, type: Int): ByteArray? = executor.submit {
        val channelId = randomIdHash()
        val displayName = if (type == 0) "dm" else "group"
        // We are always first in the list. Copies of our own hash are filtered out, but repeated
        // entries among the other members are kept, and each one gets its own ACL command.
        val everyone = arrayListOf(myPersonHash).also { list ->
            list.addAll(members.filter { !it.contentEquals(myPersonHash) })
        }

        val commands = arrayListOf(
            DagTransactionCommand.create("Channel", "IdHash" to b64(channelId), "NetworkIdHash" to b64(networkIdHash),
                "CreatorHash" to b64(myPersonHash), "Name" to slug("$displayName-${short6(channelId)}"),
                "DisplayName" to displayName, "Purpose" to "",
                "Type" to type.toLong(), "DefaultPerms" to 0L, "IsDeleted" to false),
        )
        // Every participant, us included, receives the same ACL permission value of 271.
        for (member in everyone) {
            commands.add(DagTransactionCommand.create("ChannelACL", "ChannelIdHash" to b64(channelId),
                "UserHash" to b64(member),
                "Perms" to 271L))
        }
        if (!publishNetworkCommands(networkIdHash, commands)) return@submit null
        // The Channel and ACL node is published before the ring key is issued. A failure at either
        // step makes the call return null.
        if (!rekeyLocked(networkIdHash, channelId)) return@submit null
        log("[${DagChannelKind.name(type)} Created] -> ${b64(channelId)}")
        channelId
    }

    /** A member's KEM public key in [network], requesting it when it is not held yet. */
    internal fun kemPublicIn(network: ByteArray, member: ByteArray): ByteArray? {
        // Null comes back when no KEM hash is known for the member. When the hash is known but the
        // key is not held, want(hash, 2) requests it and this call still returns null.
        val hash = handler.networkKemHash(network, member) ?: return null
        val key = keys.get(hash)
        if (key == null) keys.want(hash, 2)
        return key
    }

    /**
     * Mint a new key for [scope], store it and publish it as a Keyring wrapped for
     * every ring member. Returns false when a member's KEM key is missing or the
     * publish fails.
     */
    internal fun rekeyLocked(networkIdHash: ByteArray, scope: ByteArray): Boolean {
        processDirty()
        val members = handler.ringMembers(scope, networkIdHash, myPersonHash, Long.MAX_VALUE - 1)
        // Every member needs a KEM public key before the new key can be wrapped for them.
        for (member in members) {
            if (kemPublicIn(networkIdHash, member) == null) {
                log("[Ring] cannot rekey ${short6(scope)} yet: no KEM key for ${short6(member)}")
                return false
            }
        }
        val (ring, key) = RingProtocol.build(scope, members) { member -> kemPublicIn(networkIdHash, member)!! }
        // The new key is stored at epoch 0 when the scope is the network itself and at epoch 1 for
        // a channel. It is stored before publishing, so it stays held even when publish returns
        // null.
        epochs.put(scope, if (scope.contentEquals(networkIdHash)) 0 else 1, key)
        val published = publish(networkIdHash, DagPayloadEnvelope(type = "Keyring", networkIdHash = networkIdHash, wire = RingProtocol.toBytes(ring))) != null
        if (published) log("[Ring] issued key ${short6(ring.keyId)} for ${short6(scope)} to ${members.size} member(s)")
        return published
    }

}

/*
 * Runs the chat-side write operations of a node: sending channel posts, proposing and contributing
 * ring rekeys, removing members from a channel or the network, and test hooks that publish
 * deliberately inconsistent keyrings or ratchet messages. Every public entry point does its work
 * inside the serial executor, so database reads, epoch key writes and publishes run one at a time,
 * and the Locked helpers are called directly from inside those blocks. Conversation messages are
 * sealed under this writer's ratchet chain, which myConversationKey finds and checks. Other
 * channels use the shared scope key from the payload handler. Removing a member publishes a
 * negative ACL command first and only then rekeys the affected scopes.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptoManager
import com.brarator.protocol.KemSeeds
import com.brarator.protocol.Ratchet
import com.brarator.protocol.RingProtocol
import com.brarator.protocol.b64
import com.brarator.protocol.short6
import java.io.Closeable

// This file holds one section of the ChatNode class: the operations that send
// chat messages, rekey a network or scope, remove members and run ratchet checks.
// Members used here but declared in other sections:
//   fun getMyUserHash(): ByteArray
//   fun getMyPersonHash(): ByteArray
//   fun publish(networkIdHash: ByteArray, env: DagPayloadEnvelope): ByteArray?
//   fun publishNetworkCommands(networkIdHash: ByteArray, commands: List<DagTransactionCommand>, keyId: ByteArray? = null): Boolean
//   fun kemPublicIn(network: ByteArray, member: ByteArray): ByteArray?
//   fun rekeyLocked(networkIdHash: ByteArray, scope: ByteArray): Boolean
//   private fun debugPublishRatchet(network: ByteArray, conversation: ByteArray, keyId: ByteArray, epoch: ByteArray, counter: Long, message: String): Boolean
//   fun resolveNetworkForChannel(channelIdHash: ByteArray): ByteArray?
//   fun isStale(scope: ByteArray): Boolean
//   companion object
class ChatNode(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
    private val executor: SerialExecutor,
    private val keys: KeyStore,
    private val epochs: EpochKeys,
    private val handler: DagPayloadHandler,
    private val ratchets: RatchetStore
) : Closeable {

    /** Remove [userHash] from one channel and immediately rekey its scope. */
    fun removeFromChannel(channelId: ByteArray, userHash: ByteArray): Boolean =
        executor.submit {
            // A channel with no known network ends the call with false before anything is
            // published.
            val network = resolveNetworkForChannel(channelId)
                ?: return@submit false
            // Because && short-circuits, the scope is rekeyed only after the ACL command with
            // Perms -1 was published, and true is returned only if both steps succeed.
            publishNetworkCommands(
                network,
                listOf(DagTransactionCommand.create(
                    "ChannelACL",
                    "ChannelIdHash" to b64(channelId),
                    "UserHash" to b64(userHash),
                    "Perms" to -1L))) && rekeyLocked(network, channelId)
        } as Boolean

    /**
     * Test hook that publishes a keyring whose first ciphertext slot comes from a random seed, so
     * that member decapsulates a different secret while this node stores the real key.
     */
    fun debugPublishBadKeyring(networkIdHash: ByteArray, scope: ByteArray): Boolean {
        return executor.submit<Boolean> {
            // With fewer than two members no ring is built and false is returned without
            // publishing.
            val members = handler.ringMembers(scope, networkIdHash, getMyPersonHash(), Long.MAX_VALUE - 1)
            if (members.size < 2) return@submit false
            // The !! means a member with no KEM public key throws inside the executor block
            // instead of returning false.
            val (ring, key) = RingProtocol.build(scope, members) { kemPublicIn(networkIdHash, it)!! }
            // tamper the first member's slot so its decap yields a wrong secret
            val fakeCt = KemSeeds.encapsulateFromSeed(keys.get(ring.kemKeys[0])!!, randomKey()).ciphertext
            ring.ciphertexts[0] = fakeCt
            // Epoch index 0 is used when the scope is the network itself and 1 for any other
            // scope; contributeRekey stores its key by the same rule.
            epochs.put(scope, if (scope.contentEquals(networkIdHash)) 0 else 1, key)
            publish(networkIdHash, DagPayloadEnvelope(
                table = "Keyring", networkIdHash = networkIdHash,
                payload = RingProtocol.toBytes(ring))) != null
        }
    }

    /** Propose a rekey of [scope] among [contributors], expiring after [ttlMs].
     *  Returns the proposal id, or null if it was not published. */
    fun proposeRekey(networkIdHash: ByteArray, scope: ByteArray,
                     contributors: Iterable<ByteArray>, ttlMs: Long): ByteArray? =
        executor.submit<ByteArray?> {
            // The fresh 16-byte random id names the proposal, and contributeRekey later looks it
            // up by this id in RekeyProposal.
            val id = DagRandom.bytes(16)
            val owners = NetworkRoot.ownersBody(contributors)
            // When the network scope is stale, the current key id is passed explicitly; otherwise
            // null is passed, the same as the default.
            val keyId = if (handler.isStale(networkIdHash)) handler.currentKeyId(networkIdHash) else null
            val ok = publishNetworkCommands(
                networkIdHash,
                listOf(DagTransactionCommand.create(
                    "RekeyProposal",
                    "Id" to b64(id),
                    "NetworkIdHash" to b64(networkIdHash),
                    "Scope" to b64(scope),
                    "Proposer" to b64(getMyPersonHash()),
                    "Contributors" to b64(owners),
                    "Expiry" to (now() + ttlMs))),
                keyId)
            // Returns the id only when publishing succeeded, so a null result never refers to a
            // published proposal.
            if (ok) id else null
        }

    /** Build and publish this node's ring contribution for a rekey proposal. */
    fun contributeRekey(networkIdHash: ByteArray, proposalId: ByteArray): Boolean {
        return executor.submit<Boolean> {
            processDirty()
            // Only the proposal's Scope is read. The ring below is built from ringMembers, not
            // from the proposal's contributor list.
            val scope = db.queryFirst("SELECT Scope FROM RekeyProposal WHERE Id = ?", proposalId) {
                it.blobOrNull("Scope")
            } ?: run {
                log("[Ring] no such proposal (yet) ${short6(proposalId)}")
                return@submit false
            }
            val members = handler.ringMembers(scope, networkIdHash, getMyPersonHash(), Long.MAX_VALUE - 1)
            // Returning false here, rather than throwing, keeps the !! in the build call below
            // from failing on a member without a KEM key.
            if (members.any { kemPublicIn(networkIdHash, it) == null }) {
                log("[Ring] cannot contribute yet: missing KEM keys")
                return@submit false
            }
            val (ring, key) = RingProtocol.build(scope, members) { kemPublicIn(networkIdHash, it)!! }
            // The key is stored locally before the keyring is published, so this node holds it
            // even if the publish fails.
            epochs.put(scope, if (scope.contentEquals(networkIdHash)) 0 else 1, key)
            // The proposal id is serialized together with the ring, which ties this keyring to its
            // proposal.
            publish(networkIdHash, DagPayloadEnvelope(
                table = "Keyring", networkIdHash = networkIdHash,
                payload = RingProtocol.toBytes(ring, proposalId))) != null
        }
    }

    /** Mint this scope a fresh key on the executor. */
    fun rekey(networkIdHash: ByteArray, scope: ByteArray): Boolean =
        executor.submit { rekeyLocked(networkIdHash, scope) } as Boolean

    /** Remove [userHash] from the network, then rekey the network scope and
     *  every private channel they could see. Returns true only if every
     *  rekey succeeded. */
    fun removeMember(networkIdHash: ByteArray, userHash: ByteArray): Boolean =
        executor.submit {
            // Private channels (Type 2) where the user has a non-negative ACL entry are collected
            // before the revocation is published.
            val privateScopes = ArrayList<ByteArray>()
            db.queryEach(
                "SELECT c.IdHash FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                    "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0",
                networkIdHash, userHash) { row -> privateScopes.add(row.blobOrNull("IdHash")!!) }
            val revoked = publishNetworkCommands(
                networkIdHash,
                listOf(DagTransactionCommand.create(
                    "NetworkACL",
                    "NetworkIdHash" to b64(networkIdHash),
                    "UserHash" to b64(userHash),
                    "Perms" to -1L)))
            // If the revocation is not published, nothing is rekeyed.
            if (!revoked) return@submit false
            var ok = rekeyLocked(networkIdHash, networkIdHash)
            // The non-short-circuiting and rekeys every scope even after an earlier failure. The
            // result stays true only if all rekeys succeeded.
            for (scope in privateScopes) ok = ok and rekeyLocked(networkIdHash, scope)
            // With two private channels this logs 3 scopes: the network plus both channels.
            log("[Network] removed ${short6(userHash)} and rekeyed ${1 + privateScopes.size} scope(s)")
            ok
        } as Boolean

    // ---- messaging ----

    /**
     * Send a chat message into a channel. Returns true if it was sealed and
     * published.
     */
    fun sendMessage(channelIdHash: ByteArray, message: String): Boolean {
        return executor.submit<Boolean> {
            // The row yields the channel's network hash paired with its type, and both are used
            // below.
            val chan = db.queryFirst(
                "SELECT NetworkIdHash, Type FROM Channel WHERE IdHash = ?", channelIdHash) { c ->
                c.blobOrNull("NetworkIdHash")!! to c.intOf("Type")
            }
            if (chan == null) {
                log("Channel not found locally!")
                return@submit false
            }

            val time = now()
            // The post gets a random 16-byte id, and CreateAt and UpdateAt share one timestamp.
            val post = DagTransactionCommand.create(
                "Post",
                "Id" to b64(DagRandom.bytes(16)),
                "ChannelIdHash" to b64(channelIdHash),
                "UserHash" to b64(getMyPersonHash()),
                "Message" to message,
                "SystemMessage" to false,
                "CreateAt" to time,
                "UpdateAt" to time,
                "IsPinned" to false,
                "IsEdited" to false,
                "IsDeleted" to false)
            // The post is wrapped as a one-element command list, and that JSON is what gets
            // sealed.
            val json = DagTransactionCommand.listToJson(listOf(post))

            // conversations are sealed with the ratchet; other channels use
            // the shared scope key
            val env =
            if (DagChannelKind.isConversation(chan.second)) {
                // sealRatchet returns null when it refuses or cannot seal; the env check below
                // handles that case.
                sealRatchet(channelIdHash, json)
            } else {
                // type 3 channels seal under their network's key
                val scopeHash = if (chan.second == 3)
                    // For example, a type 3 channel is sealed under its network hash, while any
                    // other non-conversation channel is sealed under its own hash.
                    chan.first else channelIdHash
                // seal yields the key id and ciphertext, or null when no current key is held for
                // the scope.
                val (keyId, ciphertext) = handler.seal(scopeHash, json) ?: run {
                    log("No current key held for channel ${short6(channelIdHash)}")
                    return@submit false
                }
                DagPayloadEnvelope(table = "ChannelMessage", channelIdHash = channelIdHash,
                    keyId = keyId, ciphertext = ciphertext)
            }
            // Only the ratchet branch can reach this point with null, because the seal branch
            // already returned.
            env ?: run {
                log("No current key held for channel ${short6(channelIdHash)}")
                return@submit false
            }
            // The envelope is published under the channel's network hash, not under the channel
            // hash.
            return@submit publish(chan.first, env) != null
        } as Boolean
    }

    /** Our latest chain key id in a conversation, or null if we lack its
     *  epoch key, the chain is retired, or its recorded members or KEM keys
     *  no longer match the current ones. */
    private fun myConversationKey(conversation: ByteArray, network: ByteArray): ByteArray? {
        // The newest row by rowid for our writer is taken as the current chain. A missing KemKeys
        // value becomes empty, which then fails the length check below unless there are no
        // members.
        val cur = db.queryFirst(
            "SELECT KeyId, Members, KemKeys FROM ConversationKey " +
                "WHERE ChannelIdHash = ? AND Writer = ? ORDER BY rowid DESC LIMIT 1",
            conversation, getMyUserHash()
        ) { row ->
            Triple(row.blobOrNull("KeyId")!!, row.blobOrNull("Members")!!, row.blobOrNull("KemKeys") ?: ByteArray(0))
        }
        // A chain with no stored epoch key, or one that isRetiredChain rejects, is unusable.
        if (cur == null || epochs.get(conversation, cur.first) == null
            || isRetiredChain(this, cur.first)) return null
        val members = handler.ringMembers(conversation, network, getMyPersonHash(), Long.MAX_VALUE - 1)
        // Members are compared as a concatenation in ringMembers order, so a reordered list also
        // counts as a mismatch.
        if (!ByteUtil.concat(*members.toTypedArray()).contentEquals(cur.second)) return null
        // membership matches; each member's current KEM hash must also match
        // the one recorded in KemKeys, index-aligned with Members
        val cited = cur.third
        for (i in members.indices) {
            val current = handler.networkKemHash(network, members[i])
            // KemKeys must hold exactly 32 bytes per member. With 3 members it must be 96 bytes,
            // and member 1's hash sits at bytes 32 to 63. With no members the loop does not run.
            if (cited.size != members.size * 32 || current == null
                || !current.contentEquals(cited.copyOfRange(i * 32, i * 32 + 32))) return null
        }
        return cur.first
    }

    /** Seal [json] under our ratchet chain in [conversation]. While someone in
     *  it is out of the network, only a delete-only post may be sealed, and
     *  only under our latest chain. */
    internal fun sealRatchet(conversation: ByteArray, json: String): DagPayloadEnvelope? {
        // A conversation that resolves to no network cannot be sealed.
        val network = resolveNetworkForChannel(conversation) ?: return null
        val complete = handler.conversationComplete(conversation, network)
        val retiredKey = if (!complete) {
            // incomplete: only a delete-only payload may still use our latest chain
            val deleteOnly = DagTransactionCommand.listFromJson(json).all {
                // A payload is delete-only when every command is a Post whose fields are only Id
                // and IsDeleted. An empty command list also passes, because all() is true on an
                // empty list.
                it.table == "Post" && it.data.keys.all { k -> k == "Id" || k == "IsDeleted" }
            }
            if (deleteOnly) {
                // This takes our latest key id without the membership and KEM checks that
                // myConversationKey applies.
                db.queryFirst("SELECT KeyId FROM ConversationKey WHERE ChannelIdHash = ? AND Writer = ? " +
                    "ORDER BY rowid DESC LIMIT 1", conversation, getMyUserHash()) { it.blobOrNull("KeyId") }
            } else null
        } else null
        // When the conversation is incomplete, only a delete-only payload whose latest chain still
        // has an epoch key gets past this check.
        if (!complete && (retiredKey == null || epochs.get(conversation, retiredKey) == null)) {
            log("[Conversation] ${short6(conversation)} is read-only while someone in it is out of the network")
            return null
        }
        // 1. our chain and its seed must exist
        val keyId = retiredKey ?: myConversationKey(conversation, network) ?: run {
            // no usable chain yet: rekey and look again
            if (!rekeyLocked(network, conversation)) return null
            processDirty()
            myConversationKey(conversation, network) ?: run {
                log("[Ratchet] could not seed our chain in ${short6(conversation)}")
                return null
            }
        }
        // 2. peek the key for the next counter
        val counter = ratchets.nextCounter(getMyUserHash(), conversation, keyId)
        val msgKey = ratchets.peek(conversation, keyId, getMyUserHash(), counter) ?: return null
        val header = Ratchet.header(counter)
        // The JSON is encrypted with AES-GCM under the per-message key. The envelope records the
        // chain's key id, not the message key.
        val ct = CryptoManager.encryptPayloadGcm(msgKey, json)
        return DagPayloadEnvelope(table = "ChannelMessage", channelIdHash = conversation,
            keyId = keyId, ciphertext = ct, ratchetHeader = header)
    }

    /**
     * Test hook that publishes under the counter one below nextCounter, so the message key of the
     * previous counter is used again.
     */
    fun debugRatchetReuse(conversation: ByteArray, message: String): Boolean =
        executor.submit {
            val network = resolveNetworkForChannel(conversation) ?: return@submit false
            val keyId = myConversationKey(conversation, network) ?: return@submit false
            val epochKey = epochs.get(conversation, keyId) ?: return@submit false
            // re-derive the LAST counter's key without advancing: same bytes
            val counter = ratchets.nextCounter(getMyUserHash(), conversation, keyId) - 1
            // When nextCounter is 0 the counter becomes -1 and false is returned, because no
            // earlier key exists to reuse.
            if (counter < 0) return@submit false
            debugPublishRatchet(network, conversation, keyId, epochKey, counter, message)
        } as Boolean

}

/*
 * Gives the app one entry point to a local DAG chat store. Nearly every public method passes its
 * arguments unchanged to a matching Impl method and returns its result. Reads that touch the
 * payload handler or database run inside read { }. Signer liveness lives in receiptHeard:
 * noteAlive stamps a signer with the current tick, and receiptsHeard copies the map, so callers
 * hold a snapshot that later writes leave untouched. The companion object builds node identities:
 * nodeContent assembles the bytes to sign, computeIdHash hashes those same bytes, and so any field
 * change yields a different id.
 */
package com.brarator.dag

import com.brarator.protocol.Clock
import com.brarator.protocol.Hashes
import com.brarator.protocol.TelaNode
import com.brarator.protocol.hex
import com.brarator.sync.TipReceipt
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

class ChatNode : Closeable {

    private var person: ByteArray
    private val db: DagDatabase

    /** Hex of a signer's hash → tick at which a receipt from it was last heard. */
    private val receiptHeard: ConcurrentHashMap<String, Long>
    private val handler: DagPayloadHandler

    /** The network a channel belongs to, or null when the channel is unknown. */
    internal fun resolveNetworkForChannel(channelIdHash: ByteArray?): ByteArray? {
        // A null channel returns null without touching the database.
        if (channelIdHash == null) {
            return null
        }
        // Yields null both when no Channel row has this IdHash and when the matching row's
        // NetworkIdHash column is null, so callers cannot tell the two apart.
        return db.queryFirst("SELECT NetworkIdHash FROM Channel WHERE IdHash = ?", arrayOf(channelIdHash)) { row ->
            row.blobOrNull("NetworkIdHash")
        }
    }

    fun noteFrontier(network: ByteArray, allKnown: Boolean) {
        noteFrontierImpl(network, allKnown)
    }

    /** Sign receipts for the tips that [include] accepts. */
    fun signReceipts(include: (ByteArray) -> Boolean): List<TipReceipt> = signReceiptsImpl(include)

    /** A snapshot of when each signer was last heard. */
    fun receiptsHeard(): Map<String, Long> = HashMap(receiptHeard)

    /**
     * The key is the hex string rather than the ByteArray, because ByteArray keys compare by
     * identity and two copies of one signer would become separate entries. A later call for the
     * same signer overwrites the earlier tick.
     */
    fun noteAlive(signer: ByteArray) {
        receiptHeard[hex(signer)] = Ticks.now()
    }

    fun onReceipt(receipt: TipReceipt) {
        onReceiptImpl(receipt)
    }

    fun reinstate(network: ByteArray, user: ByteArray): Boolean = reinstateImpl(network, user)

    fun suspensions(network: ByteArray): List<Triple<ByteArray, Long, String>> = suspensionsImpl(network)

    fun debugRevealHonestLink(network: ByteArray, issuer: ByteArray): Boolean =
        debugRevealHonestLinkImpl(network, issuer)

    fun debugFalseObjection(network: ByteArray, user: ByteArray): Boolean =
        debugFalseObjectionImpl(network, user)

    fun noteHandout(network: ByteArray, peer: ByteArray, ts: Long) {
        noteHandoutImpl(network, peer, ts)
    }

    fun clock(): ClockReport = clockImpl()

    /** Submit typed transaction commands to an existing DAG channel scope. */
    fun submitChannelCommands(channelIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
        submitChannelCommandsImpl(channelIdHash, commands)

    fun publishProfile(
        username: String,
        firstName: String,
        lastName: String,
        customStatus: String,
        avatar: ByteArray?,
    ): Int = publishProfileImpl(username, firstName, lastName, customStatus, avatar)

    fun publishProfile(customStatus: String, avatar: ByteArray?): Int = publishProfileImpl(customStatus, avatar)

    fun setChannelSettings(channelIdHash: ByteArray, defaultPerms: Int?, mandatory: Boolean?): Boolean =
        setChannelSettingsImpl(channelIdHash, defaultPerms, mandatory)

    fun editChannel(channelIdHash: ByteArray, displayName: String, purpose: String): Boolean =
        editChannelImpl(channelIdHash, displayName, purpose)

    fun renameNetwork(networkIdHash: ByteArray, displayName: String): Boolean =
        renameNetworkImpl(networkIdHash, displayName)

    @JvmOverloads
    fun setNetworkPerms(networkIdHash: ByteArray, userHash: ByteArray, perms: Int, denied: Int? = null): Boolean =
        setNetworkPermsImpl(networkIdHash, userHash, perms, denied)

    fun setNetworkDefaults(networkIdHash: ByteArray, perms: Int): Boolean =
        setNetworkDefaultsImpl(networkIdHash, perms)

    /**
     * Same overload rule as setNetworkPerms: callers that leave out denied pass null.
     */
    @JvmOverloads
    fun setChannelPerms(channelIdHash: ByteArray, userHash: ByteArray, perms: Int, denied: Int? = null): Boolean =
        setChannelPermsImpl(channelIdHash, userHash, perms, denied)

    fun setMemberName(
        networkIdHash: ByteArray,
        userHash: ByteArray,
        username: String,
        firstName: String,
        lastName: String,
    ): Boolean = setMemberNameImpl(networkIdHash, userHash, username, firstName, lastName)

    fun setCustomEmoji(networkIdHash: ByteArray, name: String, fileId: ByteArray): Boolean =
        setCustomEmojiImpl(networkIdHash, name, fileId)

    fun deleteCustomEmoji(networkIdHash: ByteArray, name: String): Boolean =
        deleteCustomEmojiImpl(networkIdHash, name)

    fun followDefaultChannel(networkIdHash: ByteArray): Boolean = followDefaultChannelImpl(networkIdHash)

    fun followChannel(channelIdHash: ByteArray, following: Boolean): Boolean =
        followChannelImpl(channelIdHash, following)

    /**
     * Runs inside read { }, like isStale and changeCounter, and returns null when the handler
     * holds no private key for this hash.
     */
    fun kemPrivateFor(kemHash: ByteArray): ByteArray? = read { handler.kemPrivateFor(kemHash) }

    fun publishTyping(networkIdHash: ByteArray, channelIdHash: ByteArray): Boolean =
        publishTypingImpl(networkIdHash, channelIdHash)

    fun typing(): List<Pair<ByteArray, ByteArray>> = typingImpl()

    /** SQLite's running count of changed rows, 0 when unavailable. */
    fun changeCounter(): Long = read { database ->
        database.queryFirst("SELECT total_changes() AS N", arrayOf()) { row -> row.longOf("N") } ?: 0L
    }

    fun canUseScope(scope: ByteArray): Boolean = canUseScopeImpl(scope)

    fun isStale(scope: ByteArray): Boolean = read { handler.isStale(scope) }

    companion object {
        /**
         * Post ids are 16 fresh random bytes and are not derived from content.
         */
        fun newPostId(): ByteArray = DagRandom.bytes(16)

        internal fun now(): Long = Clock.nowMs()

        /**
         * Hashing 16 random bytes with SHA-256 gives a 32-byte id, the same length as a SHA-256
         * digest of real content.
         */
        internal fun randomIdHash(): ByteArray = Hashes.sha256(DagRandom.bytes(16))

        /**
         * Keys are 32 raw random bytes with no hashing step.
         */
        internal fun randomKey(): ByteArray = DagRandom.bytes(32)

        /** The bytes a node signs, built from its header fields and UTF-8 payload. */
        internal fun nodeContent(
            timestamp: Long,
            networkIdHash: ByteArray?,
            mother: ByteArray?,
            father: ByteArray?,
            userHash: ByteArray?,
            payload: String?,
        ): ByteArray {
            // userHash and networkIdHash are asserted non-null, so a null for either throws
            // NullPointerException. A null payload is encoded as an empty string, so a null
            // payload and an empty one produce identical content. The signature slot is empty
            // because this node only supplies the bytes to sign.
            val node = TelaNode(userHash!!, networkIdHash!!, timestamp, mother, father, utf8(payload ?: ""), ByteArray(0))
            return TelaNode.contentToSign(node)
        }

        /**
         * Fed the same six fields as nodeContent, so an id can be recomputed from a stored node's
         * header. Changing only the timestamp, for example from 1000 to 1001, changes the id.
         */
        internal fun computeIdHash(
            timestamp: Long,
            networkIdHash: ByteArray?,
            mother: ByteArray?,
            father: ByteArray?,
            userHash: ByteArray?,
            payload: String?,
        ): ByteArray = Hashes.id(nodeContent(timestamp, networkIdHash, mother, father, userHash, payload))

        /**
         * Only spaces are replaced after lowercasing. "General Chat" becomes "general-chat", while
         * "a  b" with two spaces becomes "a--b", and tabs or other whitespace pass through
         * unchanged.
         */
        internal fun slug(value: String): String = lowerInvariant(value).replace(" ", "-")
    }

    class DeviceView(val device: ByteArray, val name: String, val primary: Boolean, val me: Boolean, val since: Long)

    /**
     * seize defaults to null, so a DevicesView can be built without it.
     */
    class DevicesView(
        val person: ByteArray,
        val me: ByteArray,
        val admitted: Boolean,
        val iAmPrimary: Boolean,
        val devices: List<DeviceView>,
        val proposals: List<ProposalView>,
        val networks: Int,
        val seize: SeizeView? = null,
    )

    class ProposalView(val id: ByteArray, val primary: ByteArray, val devices: List<DeviceView>, val signers: List<ByteArray>, val signed: Boolean, val needed: Int)

    /**
     * votes pairs two byte arrays per entry, and ownerQuorum is stored alongside as its own flag.
     */
    class RootState(val rootHash: ByteArray, val seq: Long, val ownerQuorum: Boolean, val votes: List<Pair<ByteArray, ByteArray>>)

    class SeizeView(val id: ByteArray, val seizer: ByteArray, val effectiveAt: Long, val mine: Boolean)
}

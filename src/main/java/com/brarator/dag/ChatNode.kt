/*
 * Keeps a local chat DAG node: it opens a DagDatabase, runs database work through one
 * SerialExecutor, and wires the key, epoch, payload, ratchet and dictionary stores around that
 * database. Public calls either hand a block to the executor and wait for its result, or forward
 * to matching Impl functions. The subcomponents get lambdas instead of values, so they read
 * identity, the person hash and the sequence counter at call time. Identity must be set before
 * anything reads myUserHash or myPersonHash. close() stops the replay timer, then the executor,
 * then the database.
 */
package com.brarator.dag

import com.brarator.sync.TipReceipt
import java.io.Closeable
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class ChatNode(
    databasePath: String,
    internal val broadcaster: IDagBroadcaster,
    internal val log: (String) -> Unit,
) : Closeable {

    /**
     * Opened once per node from databasePath and shared by every store below; close() releases it
     * last.
     */
    internal val db = DagDatabase(databasePath)

    /** Single thread that all database work runs on. */
    internal val executor = SerialExecutor()

    /**
     * As a lateinit var, reading it before it is assigned throws
     * UninitializedPropertyAccessException, and so does every getter built on it.
     */
    lateinit var identity: Identity
        private set
    internal var acceptingOwn = false
    /**
     * Starts at 0, so nextLocalSeq() hands out 1, 2, 3 and so on for the life of this object.
     */
    private var localSeq = 0L

    @Volatile private var networksCache: Pair<Long, List<ByteArray>>? = null
    @Volatile internal var clockNotice: Pair<String, Long>? = null
    @Volatile internal var lastQuarantineRetry = 0L
    @Volatile var onLocalNodeCreated: (() -> Unit)? = null
    /**
     * Marked volatile so that a callback set on one thread is seen by the thread that later
     * invokes it.
     */
    @Volatile var receiptOf: ((ByteArray, ByteArray) -> TipReceipt)? = null

    internal var foldingNetwork: ByteArray? = null
    internal var foldingNode: ByteArray? = null
    internal var replayTimer: ScheduledExecutorService? = null

    internal val personalHeads = HashMap<String, ByteArray>()
    internal val notYet = ConcurrentHashMap<String, Long>()

    /** Packets that can't be stored yet; waitingBytes tracks their total size. */
    internal val waiting = ConcurrentHashMap<String, DagNodePacket>()
    internal val waitingBytes = AtomicLong(0L)

    internal val bootstrapMembers = HashSet<String>()
    internal val pendingObjections = ArrayList<Pair<ByteArray, Objection>>()
    internal val objected = HashSet<String>()
    internal val firstFrontier = ConcurrentHashMap<String, Long>()
    internal val caughtUp = ConcurrentHashMap<String, Boolean>()
    internal val receiptChecked = HashMap<String, Long>()
    internal val receiptHeard  = ConcurrentHashMap<String, Long>()
    internal val clockSamples  = ConcurrentHashMap<String, List<Pair<Long, Long>>>()
    internal val handoutTick   = ConcurrentHashMap<String, Long>()
    /** Starts far in the past so the first heartbeat is due at once. */
    internal var lastHeartbeat = Long.MIN_VALUE / 2

    internal val devicesPending = HashSet<String>()
    internal val carried = HashMap<String, Long>()
    internal val staleSeen = LinkedHashMap<String, Long>()
    internal val quorumTried = HashMap<String, Long>()
    internal val loggedOnce = HashSet<String>()

    // Stable subcomponents
    val keys = KeyStore(db)
    internal val epochs = EpochKeys(db)

    /**
     * The lambdas for the person hash and the sequence number defer those reads until the handler
     * runs, because identity is not yet set while this initializer runs. onBadKeyring routes
     * failures back to this node.
     */
    internal val handler: DagPayloadHandler = DagPayloadHandler(db, keys, epochs, { myPersonHash }, log, { nextLocalSeq() }).also {
        it.onBadKeyring = { issuer, network, kr -> onBadKeyring(issuer, network, kr) }
    }
    /**
     * Assigned into the handler through also, so the handler has its ratchets only from this point
     * on. That is why this field must stay below handler.
     */
    internal val ratchets = RatchetStore(db, epochs).also { handler.ratchets = it }
    /**
     * The identity lambda and the member callback both resolve late. The DictStore sees the
     * identity set later and uses this node's isMemberLocked for membership checks.
     */
    val dictStore = DictStore(db, keys, { identity }, broadcaster, log).also { it.member = { net, uh -> isMemberLocked(net, uh) } }

    /**
     * Kotlin runs property initializers and init blocks in textual order. The fields declared
     * below this block are therefore still unset while wireClock and startReplayTimer run.
     */
    init { wireClock(); startReplayTimer() }

    private val hintDropsLogged = AtomicInteger(0)
    private val memberCache = ConcurrentHashMap<String, Pair<Long, Boolean>>()

    /**
     * Reads identity directly, so it throws the same way identity does until identity is set.
     */
    val myUserHash: ByteArray get() = identity.userHash
    internal var person: ByteArray? = null
    /** The Person hash used to act on networks (defaults to userHash). */
    val myPersonHash: ByteArray get() = person ?: myUserHash

    fun proposeSeize(): ByteArray = proposeSeizeImpl()

    fun cancelSeize(removeSeizer: Boolean): Boolean = cancelSeizeImpl(removeSeizer)

    fun myDevices(): DevicesView = myDevicesImpl()

    /** The person that currently owns [device], or [device] itself if none does. */
    fun personOfDevice(device: ByteArray): ByteArray = read { database ->
        database.queryFirst(
            "SELECT PersonHash FROM PersonDevice WHERE DeviceHash = ? AND ToTs IS NULL LIMIT 1",
            arrayOf(device)) { row -> row.blobOrNull("PersonHash") } ?: device
    }

    /** True if [key] is another current device of my own person. */
    fun isSiblingDevice(key: ByteArray): Boolean = read { database ->
        if (key contentEquals myUserHash) false
        else database.queryFirst("SELECT 1 FROM PersonDevice WHERE PersonHash = ? AND DeviceHash = ? AND ToTs IS NULL LIMIT 1",
            arrayOf(myPersonHash, key)) { true } ?: false
    }

    /** The public identity of [user] — (UserCommand, UOV, KEM) — or null if any part is missing. */
    fun publicIdentityOf(user: ByteArray): Triple<DagTransactionCommand, ByteArray, ByteArray>? = read {
        // Runs inside read, on the executor. All three lookups must succeed; for example, a known
        // user command with no stored KEM key still yields null.
        val cmd = userCommandOf(user)
        val uov = keys.uovOf(user)
        val kem = keys.kemOf(user)
        if (cmd != null && uov != null && kem != null) Triple(cmd, uov, kem) else null
    }

    /** My best device chain: each statement with its signatures. */
    fun myChain(): List<Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>> =
        executor.submit { bestChainLocked(myPersonHash).second }

    /** Publishes the given device statements to [network]; returns how many were published. */
    fun carryStatements(network: ByteArray, links: List<Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>>): Int =
        executor.submit { links.count { publishDevicesLocked(network, it.first, it.second) } }

    fun deviceConsent(who: ByteArray): ByteArray = deviceConsentImpl(who)

    fun addDevice(device: ByteArray, name: String, consent: ByteArray): Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>> =
        addDeviceImpl(device, name, consent)

    fun removeDevice(device: ByteArray): Boolean = removeDeviceImpl(device)

    fun makePrimary(device: ByteArray): Boolean = makePrimaryImpl(device)

    fun proposePrimary(remove: List<ByteArray>): ByteArray = proposePrimaryImpl(remove)

    fun agreeProposal(statementId: ByteArray): Boolean = agreeProposalImpl(statementId)

    fun freshDeviceKey(): ByteArray = freshDeviceKeyImpl()

    fun takeOver(): Boolean = takeOverImpl()

    fun buildPairingBundle(s: DeviceStatement, signatures: List<Pair<ByteArray, ByteArray>>): String =
        buildPairingBundleImpl(s, signatures)

    fun applyPairingBundle(json: String, primary: ByteArray): List<ByteArray> =
        applyPairingBundleImpl(json, primary)

    /**
     * The timer is stopped first so that it cannot schedule more work. The executor is closed
     * before the database, so executor work is done with before the database it runs against is
     * closed.
     */
    override fun close() {
        replayTimer?.shutdownNow()
        executor.close()
        db.close()
    }

    /**
     * Only calls close(); a caller may use either of the two.
     */
    fun dispose() {
        close()
    }

    /** Runs [block] against the database on the executor and returns its result. */
    fun <T> read(block: (DagDatabase) -> T): T = executor.submit { block(db) }

    /**
     * Gives null when no row exists for this network, meaning nothing has been recorded for it.
     */
    fun loRaKeyringSentAt(network: ByteArray): Long? = executor.submit {
        db.queryFirst("SELECT SentAt FROM LoRaKeyringSent WHERE NetworkIdHash = ?",
            arrayOf(network)) { row -> row.longOf("SentAt") }
    }

    /**
     * An upsert. The first call inserts a row, and later calls for the same network overwrite
     * SentAt with the newer value.
     */
    fun recordLoRaKeyringSent(network: ByteArray, at: Long) {
        executor.submit {
            db.exec("INSERT INTO LoRaKeyringSent (NetworkIdHash, SentAt) VALUES (?,?) ON CONFLICT(NetworkIdHash) DO UPDATE SET SentAt = excluded.SentAt",
                network, at)
            // Gives the block a result for submit; the caller ignores it.
            true
        }
    }

    fun nextLocalSeq(): Long {
        localSeq += 1
        return localSeq
    }

    companion object {
        /**
         * 60000 ms is one minute; FutureGraceMs uses the same span.
         */
        const val ClockWarnMs = 60000L
        const val FutureGraceMs = 60000L
        const val MaxNotYet = 10000
        const val MaxQuarantine = 50000
        const val MaxWaiting = 2000
        /**
         * 16777216 bytes is 16 × 1024 × 1024, or 16 MiB.
         */
        const val MaxWaitingBytes = 16777216L
        const val StopNewestHeld = 6
        const val StopNewestWaiting = 4
        const val TypingTtlMs = 8000L

        private val EnvelopeTypes = hashSetOf("NetworkMessage",
            "ChannelMessage", "KeyDelivery", "Keyring", "Objection", "Devices")

        /**
         * JvmField exposes this as a plain static field to Java callers, with no getter.
         */
        @JvmField val TypingTopic: ByteArray = ascii("brarator/typing")
    }
}

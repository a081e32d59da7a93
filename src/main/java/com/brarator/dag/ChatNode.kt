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

import com.brarator.platform.Platform
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.CryptoManager
import com.brarator.protocol.Hashes
import com.brarator.protocol.KemSeeds
import com.brarator.protocol.Ratchet
import com.brarator.protocol.RingProtocol
import com.brarator.protocol.TelaNode
import com.brarator.protocol.UnresolvedHintException
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.protocol.unb64
import com.brarator.protocol.json.JsonArray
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
import kotlin.collections.listOf

/**
 * A chat node: its identity, its DAG and the profile and key commands it publishes.
 * Database work for identity, profile and key rotation runs on the serial [executor].
 */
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
     * Assigned only inside ensureIdentity's executor task.
     * As a lateinit var, reading it before it is assigned throws
     * UninitializedPropertyAccessException, and so does every getter built on it.
     */
    lateinit var identity: Identity
        private set
    // Set while our own node passes through tryAcceptNode.
    /**
     * While true, a node signed with myUserHash is not taken as a sign that a second copy of this
     * identity exists.
     */
    internal var acceptingOwn = false
    /**
     * Starts at 0, so nextLocalSeq() hands out 1, 2, 3 and so on for the life of this object.
     */
    private var localSeq = 0L

    @Volatile private var networksCache: Pair<Long, List<ByteArray>>? = null
    @Volatile internal var clockNotice: Pair<String, Long>? = null
    @Volatile internal var lastQuarantineRetry = 0L
    /**
     * Invoked after a node this device creates (not a received one) is accepted.
     * It stays set and fires again on every later publish.
     */
    @Volatile var onLocalNodeCreated: (() -> Unit)? = null
    /**
     * Marked volatile so that a callback set on one thread is seen by the thread that later
     * invokes it.
     */
    @Volatile var receiptOf: ((ByteArray, ByteArray) -> TipReceipt?)? = null

    internal var foldingNetwork: ByteArray? = null
    internal var foldingNode: ByteArray? = null
    internal var replayTimer: ScheduledExecutorService? = null

    /** Our latest DAG node per network, keyed by the network's base64 id hash. */
    internal val personalHeads = HashMap<String, ByteArray>()
    // node-id-hex -> the node's timestamp, for nodes signed by a known key but dated in our future.
    /**
     * hex id mapped to the time in milliseconds until which that node counts as not yet due;
     * notYetDue clears an entry lazily once its time passes, and takeDueWaiting clears it when the
     * held packet is taken.
     */
    internal val notYet = ConcurrentHashMap<String, Long>()

    /**
     * Packets that can't be stored yet; waitingBytes tracks their total size.
     * Held packets are keyed by the hex of their id hash, so a second copy of the same node is never
     * held twice.
     */
    internal val waiting = ConcurrentHashMap<String, DagNodePacket>()
    /**
     * running total of the size estimate of every packet in waiting, checked against the 16 MiB
     * cap.
     */
    internal val waitingBytes = AtomicLong(0L)

    internal val bootstrapMembers = HashSet<String>()
    internal val pendingObjections = ArrayList<Pair<ByteArray, Objection>>()
    internal val objected = HashSet<String>()
    internal val firstFrontier = ConcurrentHashMap<String, Long>()
    internal val caughtUp = ConcurrentHashMap<String, Boolean>()
    internal val receiptChecked = HashMap<String, Long>()
    /** Hex of a signer's hash → tick at which a receipt from it was last heard. */
    internal val receiptHeard  = ConcurrentHashMap<String, Long>()
    internal val clockSamples  = ConcurrentHashMap<String, MutableList<Pair<Long, Long>>>()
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
    val dictStore = DictStore(db, keys, { identity }, broadcaster, log).also { it.isMember = { net, uh -> isMemberLocked(net, uh) } }

    /**
     * Kotlin runs property initializers and init blocks in textual order. The fields declared
     * below this block are therefore still unset while wireClock and startReplayTimer run.
     */
    init { wireClock(); startReplayTimer() }

    private val hintDropsLogged = AtomicInteger(0)
    // The key is networkHex:userHex and the value is the write version together with the
    // membership result.
    private val memberCache = ConcurrentHashMap<String, Pair<Long, Boolean>>()

    /**
     * Reads identity directly, so it throws the same way identity does until identity is set.
     */
    val myUserHash: ByteArray get() = identity.userHash
    // The person this node is a device of, if any; null when the identity is its own person.
    internal var person: ByteArray? = null
    /** The Person hash used to act on networks (defaults to userHash). */
    val myPersonHash: ByteArray get() = person ?: myUserHash

    fun proposeSeize(): ByteArray? = proposeSeizeImpl()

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

    fun addDevice(device: ByteArray, name: String, consent: ByteArray): Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>? =
        addDeviceImpl(device, name, consent)

    fun removeDevice(device: ByteArray): Boolean = removeDeviceImpl(device)

    fun makePrimary(device: ByteArray): Boolean = makePrimaryImpl(device)

    fun proposePrimary(remove: List<ByteArray>): ByteArray? = proposePrimaryImpl(remove)

    fun agreeProposal(statementId: ByteArray): Boolean = agreeProposalImpl(statementId)

    fun freshDeviceKey(): ByteArray = freshDeviceKeyImpl()

    fun takeOver(): Boolean = takeOverImpl()

    fun buildPairingBundle(s: DeviceStatement, signatures: List<Pair<ByteArray, ByteArray>>): String =
        buildPairingBundleImpl(s, signatures)

    fun applyPairingBundle(json: String, primary: ByteArray): List<ByteArray>? =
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

    /*
     * Manages this node's post-quantum identity and its DAG bookkeeping in the database.
     * ensureIdentity must run first: it loads or creates the signing and KEM key pairs and sets
     * identity, which the other methods read through identity or myUserHash. Identity creation, KEM
     * rotation and profile edits each run as a task on the serial executor, so they never interleave.
     * Rotation signs a new KEM binding, stores it, then publishes selfUserCommand to each network.
     * currentParents supplies the mother and father heads for a network, caching our own latest node
     * per network in personalHeads, and insertDagNodeRaw stores nodes with a depth one past their
     * father's.
     */

    /**
     * Runs as one executor task. Private halves are stored sealed with Platform.secrets and opened
     * on load. A stored identity is reused only when all four key blobs are found; otherwise a new
     * one is generated, and only then are the username and name arguments written.
     */
    fun ensureIdentity(username: String, firstName: String, lastName: String) {
        executor.submit {
            // Only the first PrivateUser row is read, so the code works with a single local
            // identity per database.
            val existing = db.queryFirst(
                "SELECT PublicKeyHash FROM PrivateUser LIMIT 1", emptyArray(),
            ) { it.blobOrNull("PublicKeyHash") }
            if (existing != null) {
                val pub = keys.uovOf(existing); val kemPub = keys.kemOf(existing)
                val priv = db.queryFirst("SELECT UOVPrivateKey FROM PrivateUser WHERE PublicKeyHash = ?",
                    arrayOf<Any?>(existing)) { it.blobOrNull("UOVPrivateKey") }?.let { Platform.secrets.open(it) }
                val kemPriv = db.queryFirst("SELECT KemPrivateKey FROM PrivateUser WHERE PublicKeyHash = ?",
                    arrayOf<Any?>(existing)) { it.blobOrNull("KemPrivateKey") }?.let { Platform.secrets.open(it) }
                // If any of the four values is null, control falls through to generating a new
                // identity instead of failing.
                if (pub != null && kemPub != null && priv != null && kemPriv != null) {
                    identity = Identity.fromBlobs(pub, priv, kemPub, kemPriv)
                    // Make sure the current KEM private half is on record.
                    rememberKemPrivate()
                    loadPerson()
                    log("[Identity] Loaded ${identity.userHash.short6()}" +
                        person?.let { " (a device of ${it.short6()})" }.orEmpty()); return@submit true
                }
            }
            log("[Identity] Generating a new post-quantum identity (OV-Is + X-Wing)...")
            val generated = Identity.generate(); identity = generated
            val ts = now()
            // The signature covers the user hash, the KEM key hash and ts, the same three values
            // stored beside it in the User row.
            val sig = identity.sign(KeyStore.kemBindingContent(identity.userHash, identity.kemPubHash, ts))
            // Trusted public keys, the signed binding, the sealed private halves and the profile
            // are written in one transaction, so they are committed together. INSERT OR REPLACE
            // overwrites any partial rows left from earlier.
            db.transaction {
                if (existing != null) db.exec("DELETE FROM PrivateUser WHERE PublicKeyHash = ?", existing)
                keys.putTrusted(identity.uovPub); keys.putTrusted(identity.kemPub)
                db.exec("INSERT OR REPLACE INTO User (PublicKeyHash, KemPublicKeyHash, KemKeyTimestamp, KemKeySignature) VALUES (?,?,?,?)",
                    identity.userHash, identity.kemPubHash, ts, sig)
                db.exec("INSERT OR REPLACE INTO PrivateUser (PublicKeyHash, UOVPrivateKey, KemPrivateKey) VALUES (?,?,?)",
                    identity.userHash, Platform.secrets.seal(identity.uovPriv),
                    Platform.secrets.seal(identity.kemPriv))
                db.exec("INSERT OR REPLACE INTO UserProfile (PublicKeyHash, Username, FirstName, LastName, LocalSeq, TimestampChanged) VALUES (?,?,?,?,?,?)",
                    identity.userHash, username, firstName, lastName, nextLocalSeq(), ts)
            }
            // Called after the transaction, so the KemPrivate history also holds the very first
            // KEM key.
            rememberKemPrivate()
            loadPerson()
            log("[Identity] Created ${identity.userHash.short6()}"); true
        }
    }

    /** Stashes the current KEM private half so packets sealed to it can still be opened later. */
    private fun rememberKemPrivate() {
        // INSERT OR IGNORE keeps the first record for a KEM hash, so calling this on every load
        // adds no duplicates and leaves the original CreatedAt unchanged.
        db.exec("INSERT OR IGNORE INTO KemPrivate (KemHash, PrivateKey, CreatedAt) VALUES (?,?,?)",
            identity.kemPubHash, Platform.secrets.seal(identity.kemPriv), now())
    }

    /**
     * Rotates our published KEM key: a fresh pair and a freshly signed binding, published to our
     * networks. Throttled to once per 24 h unless [debugIgnoreLimit] is set. Returns the number of
     * networks the new key was sent to, or -1 when throttled.
     */
    fun rotateKem(debugIgnoreLimit: Boolean = false): Int = executor.submit {
        val lastTs = db.queryFirst("SELECT KemKeyTimestamp FROM User WHERE PublicKeyHash = ?",
            arrayOf<Any?>(myUserHash)) { it.longOf("KemKeyTimestamp") } ?: 0L
        // 86,400,000 ms is 24 hours. A missing row reads as 0, so a user with no recorded
        // timestamp is never throttled. For example, a last rotation at T and a clock at
        // T+3,600,000 gives a difference below the limit, so the task returns -1.
        if (!debugIgnoreLimit && now() - lastTs < 86_400_000L) {
            log("[Identity] KEM key already rotated within the last 24 hours; try again later"); return@submit -1
        }
        val kp = CryptoBridge.kem.generateKeyPair()
        val pub = kp.publicKey; val priv = kp.privateKey; val hash = Hashes.id(pub)
        // Strictly newer than both our clock and the last key we published.
        val ts = maxOf(now(), (db.queryFirst(
            "SELECT KemKeyTimestamp FROM User WHERE PublicKeyHash = ?",
            arrayOf<Any?>(myUserHash)) { it.longOf("KemKeyTimestamp") } ?: 0L) + 1)
        // For example, with a clock at 1,000 and a stored timestamp of 1,500, ts is 1,501. A clock
        // that runs behind therefore never yields a binding older than the previous one.
        val sig = identity.sign(KeyStore.kemBindingContent(myUserHash, hash, ts))
        // The new private half goes into KemPrivate, which keeps earlier halves, and into
        // PrivateUser, which holds only the current one. User gets the new hash, timestamp and
        // signature in the same transaction.
        db.transaction {
            keys.putTrusted(pub)
            db.exec("INSERT OR IGNORE INTO KemPrivate (KemHash, PrivateKey, CreatedAt) VALUES (?,?,?)",
                hash, Platform.secrets.seal(priv), ts)
            db.exec("UPDATE User SET KemPublicKeyHash = ?, KemKeyTimestamp = ?, KemKeySignature = ? WHERE PublicKeyHash = ?",
                hash, ts, sig, myUserHash)
            db.exec("UPDATE PrivateUser SET KemPrivateKey = ? WHERE PublicKeyHash = ?",
                Platform.secrets.seal(priv), myUserHash)
        }
        // The in-memory key is swapped only after the transaction returns, so an exception in the
        // transaction leaves identity on the old KEM pair.
        identity.replaceKem(pub, priv)
        log("[Identity] rotated our KEM key to ${hash.short6()}")
        // Publish the new binding to our networks.
        var told = 0
        // The count only goes up for networks where the publish call returned true.
        for (network in myNetworks()) {
            if (debugIgnoreLimit) {
                // Debug path: publish the raw command to every network.
                if (debugPublishRaw(network, null, DagTransactionCommand.listToJson(listOf(selfUserCommand())))) told++
            } else {
                // Only networks with a current group key get the new binding.
                if (handler.currentKeyId(network) == null) continue
                if (publishNetworkCommands(network, listOf(selfUserCommand()))) told++
            }
        }
        // The block's value comes back through submit and is converted with toInt; the -1 from the
        // throttle path passes through unchanged.
        told
    }.toInt()

    /**
     * Only updates an existing UserProfile row for our user hash. If there is no row, nothing is
     * written.
     */
    fun setProfile(username: String, firstName: String, lastName: String) {
        executor.submit<Boolean> {
            db.exec("UPDATE UserProfile SET Username = ?, FirstName = ?, LastName = ? WHERE PublicKeyHash = ?",
                username, firstName, lastName, myUserHash); true
        }
    }

    /** Our current profile as an in-network transaction command; the person's row wins over the device's. */
    fun selfProfileCommand(): DagTransactionCommand? = db.queryFirst(
        "SELECT Username, FirstName, LastName FROM UserProfile WHERE PublicKeyHash IN (?, ?) ORDER BY PublicKeyHash = ? DESC LIMIT 1",
        arrayOf(myPersonHash, myUserHash, myPersonHash)) { r ->
        DagTransactionCommand.create("UserProfile",
            "PublicKeyHash" to myPersonHash.b64(),
            "Username" to (r.strOrNull("Username") ?: "user"),
            "FirstName" to (r.strOrNull("FirstName") ?: ""),
            "LastName" to (r.strOrNull("LastName") ?: ""))
    }

    /** Our published KEM binding (key hash, timestamp, signature) as an in-network transaction command. */
    fun selfUserCommand(): DagTransactionCommand = db.queryFirst(
        "SELECT KemPublicKeyHash, KemKeyTimestamp, KemKeySignature FROM User WHERE PublicKeyHash = ?",
        arrayOf<Any?>(myUserHash)) { r ->
        DagTransactionCommand.create("User",
            "PublicKeyHash" to myUserHash.b64(),
            "KemPublicKeyHash" to (r.blobOrNull("KemPublicKeyHash")?.b64()),
            "KemKeyTimestamp" to r.longOf("KemKeyTimestamp"),
            "KemKeySignature" to (r.blobOrNull("KemKeySignature")?.b64()))
    }!!

    /** Our current heads (mother, father) for a network: network tip and our own latest node. */
    internal fun currentParents(networkIdHash: ByteArray): Pair<ByteArray?, ByteArray?> {
        // The map is keyed by the base64 form because ByteArray compares by reference and would
        // not work as a HashMap key.
        val key = networkIdHash.b64()
        // The father comes from the cache first, then from our newest node in that network by
        // Timestamp, and that node is cached. When we have no node there, the father stays null
        // and nothing is cached.
        val father = personalHeads[key] ?: db.queryFirst(
            "SELECT IdHash FROM DAG WHERE NetworkIdHash = ? AND UserHash = ? ORDER BY Timestamp DESC LIMIT 1",
            arrayOf<Any?>(networkIdHash, myUserHash)) { it.blobOrNull("IdHash") }?.also { personalHeads[key] = it }
        // The mother is never cached: it is the newest node in the network from any user, re-read
        // on every call. Both heads are null for a network with no nodes.
        val mother = db.queryFirst(
            "SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
            arrayOf<Any?>(networkIdHash)) { it.blobOrNull("IdHash") }
        return mother to father
    }

    // --- identity resolution (short hints to full hashes) -------------------------------

    /** Maps a 3-byte hash prefix to the one full user hash it matches; null when none or several match. */
    private fun resolveUserHint(hint: ByteArray): ByteArray? =
        uniqueByHint("SELECT PublicKeyHash FROM User WHERE substr(PublicKeyHash,1,3) = ? LIMIT 2", hint,
            "PublicKeyHash")

    /**
     * Same prefix rule as resolveUserHint, applied to network ids.
     */
    private fun resolveNetworkHint(hint: ByteArray): ByteArray? =
        uniqueByHint("SELECT IdHash FROM Network WHERE substr(IdHash,1,3) = ? LIMIT 2", hint, "IdHash")

    // Anything but exactly one matching row counts as unresolved.
    private fun uniqueByHint(sql: String, hint: ByteArray, column: String): ByteArray? {
        // The callers' LIMIT 2 is enough to tell one match from several. For example, a hint
        // matching three users yields two rows, so size is 2 and the result is null.
        val found = ArrayList<ByteArray>(2)
        db.queryEach(sql, arrayOf<Any?>(hint)) { row ->
            val value = row.blobOrNull(column)
            if (value != null) found.add(value)
        }
        return if (found.size == 1) found[0] else null
    }

    // --- local accept -----------------------------------------------------------------------

    internal fun insertDagNodeRaw(node: DagNodePacket, applied: Boolean) {
        // Depth counts steps along father links. A node with no father gets 0, and a node whose
        // father has depth 4 gets 5. A father missing from DAG reads as 0, so its child gets 1.
        val depth = if (node.father == null) 0L
            else (db.queryFirst("SELECT Depth FROM DAG WHERE IdHash = ?", arrayOf<Any?>(node.father)) { it.longOf("Depth") } ?: 0L) + 1
        // Applied is stored as the integer 1 or 0. recordRatchetUse runs only after this insert
        // has returned.
        db.exec("INSERT INTO DAG (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, Applied, Depth) VALUES (?,?,?,?,?,?,?,?,?,?)",
            node.idHash, node.networkIdHash, node.timestamp, node.mother, node.father, node.userHash,
            node.payload, node.uovSignature, if (applied) 1L else 0L, depth)
        recordRatchetUse(node)
    }

    /**
     * A missing row maps to false through the elvis operator.
     */
    private fun userKnown(hash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM User WHERE PublicKeyHash = ?", arrayOf<Any?>(hash)) { true } ?: false

    // --- quarantine and rejection -------------------------------------------------------------------------

    /** Whether a node with this IdHash was rejected before; a null IdHash never is. */
    internal fun isRejected(idHash: ByteArray?): Boolean =
        idHash != null && (db.queryFirst("SELECT 1 FROM RejectedNode WHERE IdHash = ?", arrayOf<Any?>(idHash)) { true } ?: false)

    /**
     * INSERT OR IGNORE keeps the first reason and time if the same node is rejected again.
     * Quarantine is then cleared for that IdHash in either case.
     */
    internal fun recordRejected(idHash: ByteArray, reason: String) {
        db.exec("INSERT OR IGNORE INTO RejectedNode (IdHash, Reason, At) VALUES (?,?,?)", idHash, reason, now())
        deleteQuarantine(idHash)
    }

    /**
     * True when DAG holds a row with this IdHash, whether or not it was applied.
     */
    internal fun dagExists(idHash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM DAG WHERE IdHash = ?", arrayOf<Any?>(idHash)) { true } ?: false

    /*
     * Decides whether a signed DAG node may enter the local store, and parks undecidable nodes in a
     * bounded quarantine table. tryAcceptNode checks fields, refused parents, the author's key and
     * signature, the node's date, its envelope, the author's own chain and the Mother, in that order,
     * and returns Accepted, Rejected, Defer (a key or parent is missing) or NotYet (dated in the
     * future and held). An accepted node is stored unapplied and then projected. drainQuarantine
     * re-runs tryAcceptNode over held nodes whose parents are now stored, until a pass changes
     * nothing. dagFrontier and noteNotYet report childless nodes per network and keep a capped map of
     * future-dated ids.
     */

    /**
     * Verify signature, validate and store one node - the trust core.
     */
    internal fun tryAcceptNode(packet: DagNodePacket): Accept {
        val idHash = packet.idHash
        val userHash = packet.userHash
        val payloadJson = packet.payload
        val networkIdHash = packet.networkIdHash
        val uovSignature = packet.uovSignature
        // Author and network hashes must be exactly 32 bytes; the id and signature only need to be
        // present.
        if (idHash == null || userHash == null || payloadJson == null || networkIdHash == null ||
            userHash.size != 32 || networkIdHash.size != 32 || uovSignature == null
        ) return Accept.Rejected

        // Checked before any key lookup, so a child of a refused node is refused even when its
        // author's key is still unknown.
        if (isRejected(packet.mother) || isRejected(packet.father)) {
            log("[DAG] REJECT ${idHash.short6()}: built on a node we refused")
            return Accept.Rejected
        }

        // 1. The sender's identity must be known to verify the signature.
        val uovPublicKey = keys.uovOf(userHash)
        if (uovPublicKey == null) {
            // Defer leaves the node undecided, so it can be tried again once the key is present.
            keys.want(userHash, 1)               // request the key
            return Accept.Defer
        }
        // The signed content is rebuilt from the packet's own fields, so changing the timestamp,
        // either parent, the network, the author or the payload makes verification fail.
        val content = nodeContent(packet.timestamp, networkIdHash, packet.mother, packet.father, userHash, payloadJson)
        if (!handler.verifySignatures(content, userHash, uovSignature)) {
            log("[DAG] REJECT ${idHash.short6()}: bad signature from ${userHash.short6()}")
            return Accept.Rejected
        }
        // A verified node signed with our own identity that this device never wrote means
        // a second copy of this key is in use: stop sending. Checked after signature
        // verification so an unsigned impostor cannot disable us.
        // A node we already hold or have quarantined is our own write coming back, not a clone.
        if (userHash.contentEquals(myUserHash) && !acceptingOwn && !identityReadOnly && !dagExists(idHash)) {
            // A quarantined copy of this id counts as our own write coming back, just like a
            // stored one.
            val quarantined = db.queryFirst("SELECT 1 FROM DAGQuarantine WHERE IdHash = ?", idHash) { true } ?: false
            if (!quarantined) {
                // Only the flag is written; this node is not refused here and goes on through the
                // checks below.
                db.exec("INSERT OR REPLACE INTO LocalState (Key, Value) VALUES (?, 1)", "identity-readonly")
                log("[Identity] READ-ONLY: the network has a message signed with this identity that this device never wrote (restored backup or a second copy?). Nothing more is sent from here.")
            }
        }
        // 2. A node dated in our future is neither stored nor rejected: its id is remembered
        // and the node is held until it is due.
        val future = packet.timestamp
        // Strictly later than now: a node dated exactly now is processed at once. A node 5000 ms
        // ahead is logged as 5s in our future.
        if (future > now()) {
            noteNotYet(idHash, future)
            // Keep the node itself until it is due.
            holdUntilDue(packet)
            // The hold is otherwise invisible; say so once per sender.
            logOnce(("future:${userHash.hex()}"),
                "[DAG] not yet: ${idHash.short6()} from ${userHash.short6()} is dated ${(future - now()) / 1000}s in our future - taking it when its time comes",
            )
            // Nothing is stored in the DAG and nothing is recorded as rejected.
            return Accept.NotYet
        }
        // 3. The payload must be a known envelope type; a node with a ratchet header must be
        // a ChannelMessage whose counter does not exceed its chain depth.
        var isObjection = false
        // Any exception thrown in this block, from parsing or from the queries, ends in Rejected.
        try {
            val father = packet.father
            val envelope = DagPayloadEnvelope.fromJson(payloadJson)
            val type = envelope.type
            // A missing type is treated the same as an unknown one.
            if (type == null || !EnvelopeTypes.contains(type)) {
                log("[DAG] REJECT ${idHash.short6()}: unknown envelope type")
                return Accept.Rejected
            }
            val header = envelope.ratchetHeader
            if (header != null) {
                // A counter that cannot be read comes back null, and such a header is rejected
                // below.
                val n = Ratchet.counter(header)
                // Deferring here keeps a not-yet-stored Father from being misread as a chain that
                // starts at depth 0.
                if (father != null && !dagExists(father)) return Accept.Defer
                // No Father gives depth 0; a Father stored at Depth 4 gives 5, so counters 0 to 5
                // pass and 6 fails. A Father row without a Depth value counts as depth 0 and gives
                // 1.
                val chainDepth = father?.let { db.queryFirst("SELECT Depth FROM DAG WHERE IdHash = ?", it) { r -> r.longOf("Depth") } ?: 0L }
                    ?.let { it + 1 } ?: 0L
                // Only a ChannelMessage may carry a ratchet header; any other type that has one is
                // rejected.
                if (!(envelope.type == "ChannelMessage" && n != null && n <= chainDepth)) {
                    log("[DAG] REJECT ${idHash.short6()}: bad ratchet header (${envelope.type}, counter ${n?.toString() ?: "?"}, chain depth $chainDepth)")
                    return Accept.Rejected
                }
            }
            // An objection's references are its evidence: none may be refused, and all must
            // resolve locally, else the node waits.
            if (envelope.type == "Objection") {
                val objection = objectionOf(envelope)
                // The network named inside the envelope must match the packet's network.
                if (objection == null || !networkIdHash.contentEquals(envelope.networkIdHash)) {
                    log("[DAG] REJECT ${idHash.short6()}: malformed objection")
                    return Accept.Rejected
                }
                // References are checked in order: a refused one rejects at once, even if a later
                // one is missing, and the first missing one defers.
                for (reference in objection.references()) {
                    if (isRejected(reference)) {
                        log("[DAG] REJECT ${idHash.short6()}: objection cites a node we refused")
                        return Accept.Rejected
                    }
                    if (!dagExists(reference)) return Accept.Defer
                }
                // The flag's only use is to mark the network dirty once the node is stored.
                isObjection = true
            }
            // A device statement must parse and belong to this network.
            if (envelope.type == "Devices") {
                if (DeviceStatement.fromEnvelopeJson(envelope.plaintextJson) == null ||
                    !networkIdHash.contentEquals(envelope.networkIdHash)
                ) {
                    log("[DAG] REJECT ${idHash.short6()}: malformed device statement")
                    return Accept.Rejected
                }
                // A device statement sets the same flag, so it marks the network dirty too.
                isObjection = true
            }
        } catch (e: Exception) {
            log("[DAG] REJECT ${idHash.short6()}: malformed envelope")
            return Accept.Rejected
        }
        // The structural author rules: a Father continues the author's own chain in this network.
        var fatherTs = 0L
        val fatherId = packet.father
        // A fork does not reject the node; it is logged and marks the network dirty.
        var forked = false
        if (fatherId != null) {
            // The Father is the author's previous node in this network.
            val fatherRow = db.queryFirst(
                "SELECT UserHash, Timestamp, NetworkIdHash FROM DAG WHERE IdHash = ?", fatherId,
            ) { Triple(it.blobOrNull("UserHash"), it.longOf("Timestamp"), it.blobOrNull("NetworkIdHash")) }
                ?: return Accept.Defer
            // Kept for the Mother check in step 4; it stays 0 for a root node, so any Mother time
            // passes that check.
            fatherTs = fatherRow.second
            // A Father row without an author is treated as unresolved, not as a mismatch.
            val fatherAuthor = fatherRow.first ?: return Accept.Defer    // a hole: resolve later
            // A Father row with no network hash never matches, so the node is rejected.
            if (!fatherAuthor.contentEquals(userHash) || !networkIdHash.contentEquals(fatherRow.third)) {
                log("[DAG] REJECT ${idHash.short6()}: Father must continue the sender's own chain in this network")
                return Accept.Rejected
            }
            // Equal timestamps are rejected too: the chain must strictly advance.
            if (packet.timestamp <= fatherTs) {
                log("[DAG] REJECT ${idHash.short6()}: timestamp not after its Father")
                return Accept.Rejected
            }
            // A continuing node must name the latest node its author had seen.
            if (packet.mother == null) {
                // Only a root node, one without a Father, may leave out the Mother.
                log("[DAG] REJECT ${idHash.short6()}: a continuing node must name the latest node its author had seen")
                return Accept.Rejected
            }
            // A second continuation of the same Father is a fork of the author's own
            // chain; both branches are kept as evidence.
            forked = db.queryFirst(
                "SELECT 1 FROM DAG WHERE UserHash = ? AND Father = ? LIMIT 1", userHash, fatherId,
            ) { true } ?: false
        } else {
            // A second root of the author's chain in this network is a fork too.
            forked = db.queryFirst(
                "SELECT 1 FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? AND Father IS NULL LIMIT 1",
                userHash, networkIdHash,
            ) { true } ?: false
        }
        // The query above runs before this node is inserted, so any match is an earlier sibling on
        // the same Father, or an earlier root.
        if (forked) {
            log("[Equivocation] OBJECTION! ${userHash.short6()} forked its own chain in ${networkIdHash.short6()} - both branches kept as evidence; the author is suspended from the fork point")
        }
        // 4. The Mother must be known, in this network, and older than this node.
        val motherId = packet.mother
        if (motherId != null) {
            // An unknown Mother defers the node rather than rejecting it.
            val motherRow = db.queryFirst(
                "SELECT Timestamp, NetworkIdHash FROM DAG WHERE IdHash = ?", motherId,
            ) { it.longOf("Timestamp") to it.blobOrNull("NetworkIdHash") } ?: return Accept.Defer
            val motherTs = motherRow.first
            // A Mother row with no network hash counts as another network.
            if (!networkIdHash.contentEquals(motherRow.second)) {
                log("[DAG] REJECT ${idHash.short6()}: Mother is in another network")
                return Accept.Rejected
            }
            // Strictly later: a node dated the same as its Mother is refused.
            if (packet.timestamp <= motherTs) {
                log("[DAG] REJECT ${idHash.short6()}: timestamp not after its Mother")
                return Accept.Rejected
            }
            // A Mother behind the author's own Father is a lie about what they had seen.
            if (motherTs < fatherTs) {
                // With the Father at 100, a Mother at 90 is rejected and a Mother at 100 passes,
                // provided the node itself is later than both.
                log("[DAG] REJECT ${idHash.short6()}: Mother is older than the author's own previous node")
                return Accept.Rejected
            }
        }
        // 5. Store unapplied, then project it.
        insertDagNodeRaw(packet, applied = false)
        // A fork, an objection or a device statement marks the network dirty.
        if (forked || isObjection) markDirty(networkIdHash)
        // The node is stored before projection, and projection runs before checkAgainstReceipt.
        project(packet)
        checkAgainstReceipt(packet)
        return Accept.Accepted
    }

    /** Hold an unprocessable node - the "hole" (handled at the quarantine drain). */
    internal fun quarantine(packet: DagNodePacket) {
        // A packet without an id is dropped without a log entry.
        val idHash = packet.idHash ?: return
        // Failures are logged and swallowed, so a caller's loop carries on.
        try {
            quarantineRaw(packet, idHash)
        } catch (e: Exception) {
            log("[DAG] could not quarantine ${idHash.short6()}: ${e.message}")
        }
    }

    // Bounded: a flood of never-resolvable nodes must not grow the store without limit. Full = drop.
    private fun quarantineRaw(packet: DagNodePacket, idHash: ByteArray) {
        // The count is taken before inserting, so the table tops out at exactly 50,000 rows.
        val stored = db.queryFirst("SELECT COUNT(*) AS N FROM DAGQuarantine") { it.longOf("N") } ?: 0L
        // Once full, every new node is dropped, including a fresh copy of an id already held.
        if (stored >= 50_000L) return
        // Re-quarantining the same id replaces the row and resets FirstSeen to now.
        db.exec(
            "INSERT OR REPLACE INTO DAGQuarantine (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, FirstSeen) VALUES (?,?,?,?,?,?,?,?,?)",
            idHash, packet.networkIdHash, packet.timestamp, packet.mother, packet.father, packet.userHash,
            packet.payload, packet.uovSignature, now(),
        )
    }

    /**
     * Deleting an id that is not held does nothing.
     */
    internal fun deleteQuarantine(idHash: ByteArray) {
        db.exec("DELETE FROM DAGQuarantine WHERE IdHash = ?", idHash)
    }

    /**
     * Re-evaluate every quarantined node whose parents are now present and drain the whole
     * dependency chain. Loops until no progress, so the full chain heals now, not one node
     * per round. A node rejected once decidable is recorded as rejected, and so is a held
     * node built on a refused node.
     */
    internal fun drainQuarantine() {
        var progress = true
        // One pass can only pick up nodes whose parents are already in the DAG, so a chain of held
        // nodes heals one generation per pass. The loop repeats until a pass makes no progress.
        while (progress) {
            progress = false
            val ready = mutableListOf<DagNodePacket>()
            // Each parent must be absent or already stored. Oldest first means that, among ready
            // nodes, earlier ones are tried before later ones.
            db.queryEach(
                "SELECT * FROM DAGQuarantine WHERE (Mother IS NULL OR Mother IN (SELECT IdHash FROM DAG)) AND (Father IS NULL OR Father IN (SELECT IdHash FROM DAG)) ORDER BY Timestamp ASC",
            ) { ready.add(
                DagNodePacket(
                    it.blobOrNull("IdHash"), it.blobOrNull("NetworkIdHash"), it.longOf("Timestamp"),
                    it.blobOrNull("Mother"), it.blobOrNull("Father"), it.blobOrNull("UserHash"),
                    it.strOrNull("Payload"), it.blobOrNull("UOVSignature"),
                )
            ) }
            for (packet in ready) {
                val id = packet.idHash ?: continue
                when {
                    // Already stored, so the held copy is dropped without running the checks
                    // again.
                    dagExists(id) -> { deleteQuarantine(id); progress = true }          // arrived by another path
                    else -> when (tryAcceptNode(packet)) {
                        Accept.Accepted -> { deleteQuarantine(id); progress = true }
                        // A contradiction now decidable: remember it.
                        Accept.Rejected -> { recordRejected(id, "rejected from quarantine"); progress = true }
                        // Deleted without setting progress: the NotYet path has already handed the
                        // node to holdUntilDue.
                        Accept.NotYet -> deleteQuarantine(id)     // now a future hole, not a corrupt one
                        // The node stays held, for example while its author's key or a cited
                        // reference is still missing.
                        Accept.Defer -> {}                         // still waiting on a parent
                    }
                }
            }
            // A held node that cites a node we have since refused can never be accepted.
            val tainted = mutableListOf<ByteArray>()
            // Catches held nodes whose parent was refused after they were quarantined; such nodes
            // never reach the ready query, because a refused parent is not in the DAG.
            db.queryEach(
                "SELECT IdHash FROM DAGQuarantine WHERE Mother IN (SELECT IdHash FROM RejectedNode) OR Father IN (SELECT IdHash FROM RejectedNode)",
            ) { val id = it.blobOrNull("IdHash") ?: return@queryEach; tainted.add(id) }
            // Each tainted id is recorded as rejected and counts as progress, so the loop runs one
            // more pass.
            for (id in tainted) {
                log("[DAG] REJECT ${id.short6()}: built on a node we refused")
                recordRejected(id, "built on a refused node")
                progress = true
            }
        }
    }

    /**
     * The graph's frontier per network: nodes with no known child.
     *
     * @return pairs of (networkIdHash, the frontier node ids), one per network
     */
    fun dagFrontier(): List<Pair<ByteArray, List<ByteArray>>> = read {
        // Keyed by the base64 of the network hash because a ByteArray key would compare by
        // identity; LinkedHashMap keeps networks in first-seen order.
        val grouped = LinkedHashMap<String, Pair<ByteArray, ArrayList<ByteArray>>>()
        // A node that any stored node names as Mother or Father is not frontier; children still in
        // quarantine do not count.
        it.queryEach(
            "SELECT NetworkIdHash, IdHash FROM DAG d WHERE NOT EXISTS (SELECT 1 FROM DAG c WHERE c.Mother = d.IdHash OR c.Father = d.IdHash)",
        ) { row ->
            val net = row.blobOrNull("NetworkIdHash") ?: return@queryEach
            val id = row.blobOrNull("IdHash") ?: return@queryEach
            grouped.getOrPut(net.b64()) { net to ArrayList() }.second.add(id)
        }
        ArrayList(grouped.values)
    }

    /** Does the store hold this node (by id hash)? */
    fun dagHas(id: ByteArray): Boolean = read { dagExists(id) }

    /** Remember a future-dated node's id with its timestamp. Bounded: once full, entries
     *  already due are dropped first, and past that no new id is remembered. */
    internal fun noteNotYet(id: ByteArray, timestamp: Long) {
        // Pruning runs only when the map is full, and it drops only entries whose time has come.
        if (notYet.size >= 10_000) {
            notYet.entries.filter { it.value <= now() }.map { it.key }.forEach(notYet::remove)
            // Still full after pruning: this id is not remembered, though the caller still holds
            // the node itself.
            if (notYet.size >= 10_000) return
        }
        // Keyed by hex; noting the same id again overwrites its timestamp.
        notYet[id.hex()] = timestamp
    }

    /*
     * keeps nodes of a message DAG that arrive ahead of their timestamp in a bounded in-memory map,
     * then feeds them through acceptance when they fall due. it also answers peers' sync queries over
     * the DAG table: known and quarantined checks, stop lists, bounded ancestor walks and node bytes.
     * before handing out a node it applies a membership check, and it ingests fetched bytes on the
     * executor. waiting and waitingBytes must change together; holdUntilDue and takeDueWaiting both
     * pair each map change with its byte delta.
     */

    /**
     * maps the first DAG row with this id hash into a packet, and returns null when no row
     * matches.
     */
    internal fun getPacket(idHash: ByteArray): DagNodePacket? =
        db.queryFirst("SELECT * FROM DAG WHERE IdHash = ?", idHash) { r ->
            DagNodePacket(
                timestamp = r.longOf("Timestamp"), networkIdHash = r.blobOrNull("NetworkIdHash"), mother = r.blobOrNull("Mother"),
                father = r.blobOrNull("Father"), userHash = r.blobOrNull("UserHash"), payload = r.strOrNull("Payload"),
                uovSignature = r.blobOrNull("UOVSignature"), idHash = r.blobOrNull("IdHash"),
            )
        }

    /** holds a packet in memory until its timestamp is due. a packet more than
     *  sixty seconds ahead is dropped, not held, and so is any packet past the
     *  caps of 2000 held packets or 16 MiB, counting the payload plus 256 bytes
     *  per packet. */
    internal fun holdUntilDue(packet: DagNodePacket) {
        // a rough size, not the packet's real size: a payload of 1000 characters counts as 1256.
        val size = (packet.payload?.length ?: 0).toLong() + 256
        if (packet.timestamp > now() + 60_000L
            || waiting.size >= 2000 || waitingBytes.get() + size > 16_777_216L) return
        // idHash must already be set, since the key is built from it.
        val k = hex(packet.idHash!!)
        // only a packet that was not already held adds to the byte count, so a duplicate cannot
        // inflate it.
        if (waiting.putIfAbsent(k, packet) == null) waitingBytes.addAndGet(size)
    }

    /**
     * takes the held packets that are now due off the map, in timestamp order,
     * and accepts, quarantines or rejects each one. the byte count drops as each
     * packet leaves the map, so the held packets and their bytes cannot drift.
     */
    internal fun takeDueWaiting() {
        val now = now()
        // a snapshot taken once, so packets added while the loop runs wait for the next call.
        val due = waiting.values.filter { it.timestamp <= now }.sortedBy { it.timestamp }
        for (p in due) {
            val k = hex(p.idHash!!)
            // only the caller that actually removes the entry handles it, so a packet is processed
            // and subtracted once even under concurrent calls.
            if (waiting.remove(k) != null) {
                // subtracts the same estimate holdUntilDue added, payload length plus 256.
                waitingBytes.addAndGet(-((p.payload?.length ?: 0).toLong() + 256))
                notYet.remove(hex(p.idHash!!))
                // a node stored in the meantime needs no second attempt.
                if (dagExists(p.idHash!!)) continue
                val outcome = tryAcceptNode(p)
                when (outcome) {
                    Accept.Accepted -> {}
                    Accept.Defer -> quarantine(p)
                    // a node still not due when taken is simply dropped from memory here.
                    Accept.NotYet -> {}
                    Accept.Rejected -> recordRejected(p.idHash!!, "rejected when due")
                }
            }
        }
        // runs once after the batch, so newly accepted nodes can release quarantined children.
        if (due.isNotEmpty()) drainQuarantine()
    }

    internal fun anyWaitingDue(): Boolean {
        // lets a caller poll cheaply before paying for the filter and sort in takeDueWaiting.
        val now = now(); return waiting.values.any { it.timestamp <= now }
    }

    /** true while a node recorded as not yet due still has its due time ahead.
     *  the entry is cleared once that time has passed. */
    fun notYetDue(id: ByteArray): Boolean {
        val until = notYet[hex(id)] ?: return false
        if (until <= now()) { notYet.remove(hex(id)); return false }
        return true
    }

    /** true when LocalState marks the identity as read-only. */
    val identityReadOnly: Boolean
        get() = db.queryFirst("SELECT Value FROM LocalState WHERE Key = ?", "identity-readonly") { it.longOf("Value") } == 1L

    /** true when the node is stored or has been rejected. */
    fun dagKnown(id: ByteArray): Boolean = read {
        dagExists(id) || isRejected(id)
    }
    fun dagQuarantined(id: ByteArray): Boolean =
        read { db -> db.queryFirst("SELECT 1 FROM DAGQuarantine WHERE IdHash = ?", id) { true } ?: false }

    /** the stop hashes for an ancestor walk: the six newest nodes of the network and
     *  the four newest quarantined ones older than beforeTs. */
    fun dagStopList(network: ByteArray, beforeTs: Long): List<ByteArray> = read { db ->
        val stop = ArrayList<ByteArray>()
        // at most ten hashes in all: six from the DAG table and four from quarantine.
        db.queryEach("SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 6", network) { stop.add(it.blobOrNull("IdHash")!!) }
        db.queryEach("SELECT IdHash FROM DAGQuarantine WHERE NetworkIdHash = ? AND Timestamp < ? ORDER BY Timestamp DESC LIMIT 4", network, beforeTs) { stop.add(it.blobOrNull("IdHash")!!) }
        stop
    }

    /** walks up from id through its parents in the same network, skipping the stop
     *  nodes and anything not newer than the newest stored stop node. returns at most
     *  max ancestor ids, ordered by timestamp. */
    fun dagAncestorsFor(id: ByteArray, max: Int, stop: List<ByteArray>): List<ByteArray> {
        // a max of zero or less does no queries at all.
        if (max <= 0) return emptyList()
        return read { db ->
            val stops = stop.map { hex(it) }.toHashSet()
            var since = Long.MIN_VALUE
            // since becomes the largest timestamp among stop nodes found in DAG; stops with no
            // stored row are ignored, and with none stored since stays at Long.MIN_VALUE and
            // filters nothing.
            for (s in stop) db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", s) { it.longOf("Timestamp") }?.takeIf { it > since }?.let { since = it }
            // an id that is not stored has no network to walk, so the result is empty.
            val network = db.queryFirst("SELECT NetworkIdHash FROM DAG WHERE IdHash = ?", id) { it.blobOrNull("NetworkIdHash") } ?: return@read emptyList()
            val seen = hashSetOf(hex(id)); val queue = ArrayDeque<ByteArray>(); queue.addLast(id)
            val found = ArrayList<Pair<ByteArray, Long>>(); var lookups = 0
            // the walk is breadth-first and also capped at max * 4 lookups, counting both
            // parent-pair and parent-row queries; with max 10 it stops after 40 queries even if
            // few ancestors matched.
            while (queue.isNotEmpty() && found.size < max && lookups < max * 4) {
                // a queued id with no row counts as having no parents.
                val mother = db.queryFirst("SELECT Mother, Father FROM DAG WHERE IdHash = ?", queue.removeFirst()) { it.blobOrNull("Mother") to it.blobOrNull("Father") }
                    ?: (null to null)
                lookups++
                for (parent in listOf(mother.first, mother.second)) {
                    // seen.add returning false means this parent was already visited from another
                    // child.
                    if (parent == null || !seen.add(hex(parent)) || hex(parent) in stops) continue
                    val row = db.queryFirst("SELECT NetworkIdHash, Timestamp FROM DAG WHERE IdHash = ?", parent) { it.blobOrNull("NetworkIdHash") to it.longOf("Timestamp") }
                    lookups++
                    if (row?.first != null && row.first.contentEquals(network) && row.second > since) { found.add(parent to row.second); if (found.size >= max) break; queue.addLast(parent) }
                }
            }
            // breadth-first order is discarded; the caller gets oldest first.
            found.sortedBy { it.second }.map { it.first }
        }
    }

    /** a node's bytes for a peer. a peer that is no longer a member gets only nodes
     *  no newer than the node that carried its removal. */
    fun dagNodeBytesFor(id: ByteArray, peerHash: ByteArray): ByteArray? = read { database ->
        val network = database.queryFirst("SELECT NetworkIdHash FROM DAG WHERE IdHash = ?", id) { it.blobOrNull("NetworkIdHash") }
            ?: return@read null
        if (!isMemberLocked(network, peerHash)) {
            // a non-member with no recorded removal gets nothing at all.
            val left = removalOfLocked(network, peerHash) ?: return@read null
            // a node whose timestamp cannot be read counts as 0 and so passes the cutoff.
            if ((db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", id) { it.longOf("Timestamp") } ?: 0L) > left.second) return@read null
        }
        val packet = getPacket(id)
        // one of our own nodes going out: record when it was handed to this peer.
        if (packet?.userHash?.contentEquals(myUserHash) == true) {
            // an own node more than one second in the future is withheld and no handout is noted.
            if (packet.timestamp > now() + 1000) return@read null
            noteHandoutLocked(network, peerHash, packet.timestamp)
        }
        // null when the packet is not stored.
        packet?.let(NodeWire::encode)
    }

    fun removalOf(network: ByteArray, user: ByteArray): Pair<ByteArray, Long>? =
        read { removalOfLocked(network, user) }

    /** the node that carried a user's removal and its timestamp. when the user still
     *  maps to a person, the person's member_out event, otherwise the device's last
     *  unlink from its person. */
    private fun removalOfLocked(network: ByteArray, user: ByteArray): Pair<ByteArray, Long>? {
        // a current member has no removal, so callers get null.
        if (isMemberLocked(network, user)) return null
        // no current person for the user: falls back to the latest closed PersonDevice link,
        // taking the carrier of the PersonChain entry whose T equals that link's ToTs.
        val person = handler.currentPersonOf(network, user) ?: return db.queryFirst(
                "SELECT c.CarrierId, d.Timestamp FROM PersonDevice p JOIN PersonChain c ON c.NetworkIdHash = p.NetworkIdHash AND c.PersonHash = p.PersonHash AND c.T = p.ToTs JOIN DAG d ON d.IdHash = c.CarrierId WHERE p.NetworkIdHash = ? AND p.DeviceHash = ? AND p.ToTs IS NOT NULL ORDER BY p.ToTs DESC LIMIT 1",
                network, user) { it.blobOrNull("CarrierId")!! to it.longOf("Timestamp") }
        // the newest member_out event targeting the person wins when there are several.
        return db.queryFirst(
            "SELECT NodeId, Timestamp FROM SystemEvent WHERE NetworkIdHash = ? AND Kind = 'member_out' AND Target = ? ORDER BY Timestamp DESC LIMIT 1",
            network, person) { it.blobOrNull("NodeId")!! to it.longOf("Timestamp") }
    }

    /** a stored node's wire bytes, or null when it is not stored. */
    fun dagNodeBytes(id: ByteArray): ByteArray? = read { db ->
        val packet = getPacket(id) ?: return@read null
        // the wire bytes carry the requested id, whatever the row held.
        packet.idHash = id
        NodeWire.encode(packet)
    }

    /** the id hash a node's bytes compute to, or null when they do not decode or
     *  lack a network or user hash. */
    fun dagIdOf(bytes: ByteArray): ByteArray? {
        return try {
            val packet = NodeWire.decode(bytes)
            // the id is recomputed from the decoded fields, not taken from the bytes.
            if (packet.networkIdHash == null || packet.userHash == null) null
            else computeIdHash(packet.timestamp, packet.networkIdHash, packet.mother, packet.father, packet.userHash, packet.payload)
        } catch (_: Exception) {
            // any decode or hashing failure is reported as null rather than thrown.
            null
        }
    }

    /** the node ids a node's bytes name, mother and father, or nothing when the
     *  bytes do not decode. */
    fun dagParents(bytes: ByteArray): List<ByteArray> = try {
        val packet = NodeWire.decode(bytes)
        buildList {
            packet.mother?.let(::add)
            packet.father?.let(::add)
            // the nodes an objection refers to are listed like parents.
            objectionOfPayload(packet.payload)?.let { addAll(it.references()) }
        }
    } catch (_: Exception) {
        // malformed bytes give an empty list, the same as a node with no parents.
        emptyList()
    }

    /** ingests fetched node bytes. false when they do not decode, lack a network or
     *  user hash, or the node is rejected. */
    fun dagIngest(bytes: ByteArray): Boolean {
        val packet = try {
            NodeWire.decode(bytes)
        } catch (_: Exception) {
            return false
        }
        // checked before the executor is used, so bad input costs no queued task.
        if (packet.networkIdHash == null || packet.userHash == null) return false
        // the id, the existence checks and acceptance all run in one executor task, and its
        // Boolean is the result.
        return executor.submit<Boolean> {
            val id = computeIdHash(packet.timestamp, packet.networkIdHash, packet.mother, packet.father, packet.userHash, packet.payload)
            packet.idHash = id
            when {
                // a node already stored counts as success without another acceptance attempt.
                dagExists(id) -> true
                // a node rejected earlier fails again without another acceptance attempt.
                isRejected(id) -> false
                else -> {
                    val outcome = tryAcceptNode(packet)
                    when (outcome) {
                        Accept.Accepted -> { drainQuarantine(); true }
                        Accept.Defer -> { quarantine(packet); true }
                        // a node not yet due is not a failure.
                        Accept.NotYet -> true
                        // drains quarantine even on rejection, so children waiting on this node
                        // can be settled.
                        Accept.Rejected -> { recordRejected(id, "rejected on ingest"); drainQuarantine(); false }
                    }
                }
            }
        }
    }

    /** a user's UOV public key, or null. */
    fun uovPubOf(userHash: ByteArray): ByteArray? = read { keys.uovOf(userHash) }

    /*
     * Ingests and publishes nodes of a per-network DAG of signed nodes. Received compact bytes are
     * decoded on the caller's thread and then checked on the serial executor. There the id is
     * recomputed, known or rejected ids are skipped, and the node goes through tryAcceptNode, which
     * can accept, defer to quarantine or reject it. publish builds our own node and sends it through
     * the same gate while acceptingOwn is set, then updates personalHeads and drains the quarantine.
     * The create methods run on the executor, seal command lists into a single NetworkMessage node
     * through publishNetworkCommands, and may then issue a ring key with rekeyLocked.
     */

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
                        // Already held until due by tryAcceptNode.
                        Accept.NotYet -> {}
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
        val lastReceipt = lastReceiptTs(networkIdHash)
        if (timestamp <= lastReceipt) timestamp = lastReceipt + 1

        // A suspended member may still publish objections.
        if (env.type != "Objection" &&
            isSuspended(networkIdHash, myUserHash, timestamp)
        ) {
            log("[DAG] not publishing: we are suspended in ${short6(networkIdHash)} until an owner reinstates us")
            return null
        }
        // Refuse a node that would have no effect on the state we already hold.
        val preview = dryRun(networkIdHash, env, timestamp)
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
        // Pushed at once as a typed DAG packet (type 0, NodeWire bytes as sync ships them) to every
        // keyed peer and the LoRa link; sync still carries it to anyone this misses.
        broadcaster.broadcastTyped(0, NodeWire.encode(node))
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
        // the ciphertext. A null result means no usable key, and nothing is published.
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
                ciphertextBase64 = sealed.second,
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
        val published = publish(networkIdHash, DagPayloadEnvelope(type = "Keyring", networkIdHash = networkIdHash, keyring = RingProtocol.toBytes(ring))) != null
        if (published) log("[Ring] issued key ${short6(ring.keyId)} for ${short6(scope)} to ${members.size} member(s)")
        return published
    }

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
            val members = handler.ringMembers(scope, networkIdHash, myPersonHash, Long.MAX_VALUE - 1)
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
                type = "Keyring", networkIdHash = networkIdHash,
                keyring = RingProtocol.toBytes(ring))) != null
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
                    "Proposer" to b64(myPersonHash),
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
            val members = handler.ringMembers(scope, networkIdHash, myPersonHash, Long.MAX_VALUE - 1)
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
                type = "Keyring", networkIdHash = networkIdHash,
                keyring = RingProtocol.toBytes(ring, proposalId))) != null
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
                "UserHash" to b64(myPersonHash),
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
                DagPayloadEnvelope(type = "ChannelMessage", channelIdHash = channelIdHash,
                    keyId = keyId, ciphertextBase64 = ciphertext)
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
            conversation, myUserHash
        ) { row ->
            Triple(row.blobOrNull("KeyId")!!, row.blobOrNull("Members")!!, row.blobOrNull("KemKeys") ?: ByteArray(0))
        }
        // A chain with no stored epoch key, or one that isRetiredChain rejects, is unusable.
        if (cur == null || epochs.get(conversation, cur.first) == null
            || isRetiredChain(cur.first)) return null
        val members = handler.ringMembers(conversation, network, myPersonHash, Long.MAX_VALUE - 1)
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
                    "ORDER BY rowid DESC LIMIT 1", conversation, myUserHash) { it.blobOrNull("KeyId") }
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
        val counter = ratchets.nextCounter(myUserHash, conversation, keyId)
        val msgKey = ratchets.peek(conversation, keyId, myUserHash, counter) ?: return null
        val header = Ratchet.header(counter)
        // The JSON is encrypted with AES-GCM under the per-message key. The envelope records the
        // chain's key id, not the message key.
        val ct = CryptoManager.encryptPayloadGcm(msgKey, json)
        return DagPayloadEnvelope(type = "ChannelMessage", channelIdHash = conversation,
            keyId = keyId, ciphertextBase64 = ct, ratchetHeader = header)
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
            val counter = ratchets.nextCounter(myUserHash, conversation, keyId) - 1
            // When nextCounter is 0 the counter becomes -1 and false is returned, because no
            // earlier key exists to reuse.
            if (counter < 0) return@submit false
            debugPublishRatchet(network, conversation, keyId, epochKey, counter, message)
        } as Boolean

    /*
     * Ties a DagDatabase to key stores, epoch keys and a payload handler so that this device
     * can author and check DAG nodes for its networks. Public entry points run their database work on
     * one serial executor and cast the value the submitted block returns, while reads such as root go
     * through read. Outgoing data is built as a DagPayloadEnvelope or a list of transaction commands
     * and handed to publish or publishNetworkCommands. personalHeads holds this device's latest
     * personal node per network and is updated whenever a node is authored here.
     */

    /**
     * Sends the peer all epoch keys of [scope], encrypted to the peer's KEM public key.
     */
    internal fun sendKeyDeliveryLocked(networkIdHash: ByteArray, scope: ByteArray, target: ByteArray): Boolean {
        // The peer's KEM public key comes from the network when it is known there, otherwise from the key cache.
        val personal = handler.personKemAt(networkIdHash, target, Long.MAX_VALUE) != null
        val encapsKey = if (personal) kemPublicIn(networkIdHash, target) else keys.kemOf(target)
        // Without a key nothing is published and false is returned.
        if (encapsKey == null) {
            log("[KeyDelivery] no KEM key for ${short6(target)} yet; cannot deliver."); return false
        }
        // This local shadows the KeyStore field, so from here on keys means the JSON array of
        // Base64 epoch keys; a scope with no epochs still sends an empty array.
        val keys = JsonArray().apply { epochs.all(scope).forEach { add(jv(b64(it))) } }
        // One encapsulation and one GCM encryption cover all keys of the scope.
        val blob = jsonObjectOf("Scope" to jv(b64(scope)), "Keys" to keys).toJsonString()
        // The encapsulation ciphertext travels in the envelope so the recipient can recover
        // master, which is the GCM key for the blob.
        val encapsulated = CryptoManager.encapsulateFor(encapsKey)
        val kd = DagPayloadEnvelope(
            "KeyDelivery",
            networkIdHash = networkIdHash,
            targetUserHash = target, kemCiphertext = encapsulated.ciphertext,
            ciphertextBase64 = CryptoManager.encryptPayloadGcm(encapsulated.master, blob))
        // Delivery counts as successful only when publish returns a non-null result.
        return publish(networkIdHash, kd) != null
    }

    // ownerQuorum is true only when the stored column equals 1.
    /**
     * votes pairs two byte arrays per entry, and ownerQuorum is stored alongside as its own flag.
     */
    class RootState(val rootHash: ByteArray, val seq: Long, val ownerQuorum: Boolean,
                    /** Votes (voter, new root hash) for the next root sequence, seq + 1. */
                    val votes: List<Pair<ByteArray, ByteArray>>)

    /** Debug: publishes [message] to the conversation as a ratchet message, using the latest key written by another member. */
    fun debugForeignChain(conversation: ByteArray, message: String): Boolean = executor.submit {
        val netForCh = resolveNetworkForChannel(conversation) ?: return@submit false
        /**
         * Picks the most recently inserted key, by highest rowid, that was written by anyone other
         * than this user.
         */
        val keyId = db.queryFirst("SELECT KeyId FROM ConversationKey WHERE ChannelIdHash = ? AND Writer <> ? ORDER BY rowid DESC LIMIT 1",
            conversation, myUserHash) { it.blobOrNull("KeyId") }
        /**
         * A missing key id or an unknown epoch for it yields false without publishing.
         */
        val epoch = keyId?.let { epochs.get(conversation, it) } ?: return@submit false
        debugPublishRatchet(netForCh, conversation, keyId!!, epoch, 0L, message)
    } as Boolean

    private fun debugPublishRatchet(netForCh: ByteArray, conversationIdHash: ByteArray, keyId: ByteArray, epoch: ByteArray, reuseCounter: Long, text: String): Boolean {
        // The chain is derived from the epoch, the conversation and this user's hash, and is then
        // stepped reuseCounter times; with reuseCounter 2 it advances twice, and the step at the
        // message key yields the key for counter 2.
        var chain = Ratchet.chainStart(epoch, conversationIdHash, myUserHash)
        for (i in 0 until reuseCounter) chain = Ratchet.step(chain).component2()
        val ts = now()
        val plain = DagTransactionCommand.listToJson(listOf(DagTransactionCommand.create("Post",
            "Id" to b64(DagRandom.bytes(16)),
            "ChannelIdHash" to b64(conversationIdHash), "UserHash" to b64(myPersonHash),
            "Message" to text, "SystemMessage" to false, "CreateAt" to ts, "UpdateAt" to ts,
            "IsPinned" to false, "IsEdited" to false, "IsDeleted" to false)))
        // The first component of a step is the message key; the advanced chain key is discarded.
        val (mk, _) = Ratchet.step(chain)
        val envelope = DagPayloadEnvelope("ChannelMessage",
            channelIdHash = conversationIdHash, ratchetHeader = Ratchet.header(reuseCounter),
            keyId = keyId,
            ciphertextBase64 = CryptoManager.encryptPayloadGcm(mk, plain))
        val parents = currentParents(netForCh); val (mother, father) = parents
        val mTs = mother?.let { db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", it) { c -> c.longOf("Timestamp") } } ?: 0L
        // The node time must exceed both the last receipt and the mother node; with ts 1000, last
        // receipt 1200 and mother 1100 it becomes 1201.
        val nodeTs = maxOf(ts, lastReceiptTs(netForCh) + 1, mTs + 1)
        val payloadStr = envelope.toJson()
        // The same content hash serves as the node id and as the data signed, so any change to
        // timestamp, parents or payload changes the id.
        val toHash = nodeContent(nodeTs, netForCh, mother, father, myUserHash, payloadStr)
        val packet = DagNodePacket(Hashes.id(toHash), netForCh, nodeTs, mother, father, myUserHash, payloadStr, identity.sign(toHash))
        insertDagNodeRaw(packet, false); markDirty(netForCh)
        // Recording the new head lets the next personal node on this network build on it.
        personalHeads[b64(netForCh)] = packet.idHash!!
        onLocalNodeCreated?.invoke()
        return true
    }

    /** Records the ratchet counter of a stored channel message; a reused counter is logged as equivocation. */
    private fun recordRatchetUse(node: DagNodePacket) {
        // Payloads that fail to parse are ignored silently.
        val env = try { DagPayloadEnvelope.fromJson(node.payload!!) } catch (_: Exception) { return }
        val c = Ratchet.counter(env.ratchetHeader) ?: return
        if (env.type != "ChannelMessage" || env.channelIdHash == null || env.keyId == null) return
        // A row that clashes with a table constraint is skipped rather than raising an error.
        db.exec("INSERT OR IGNORE INTO RatchetUse (UserHash, ChannelIdHash, KeyId, Counter, IdHash, NetworkIdHash, Timestamp) VALUES (?,?,?,?,?,?,?)",
            node.userHash, env.channelIdHash, env.keyId, c, node.idHash, node.networkIdHash, node.timestamp)
        // Counts stored nodes from the same author, channel and key that use this counter; two
        // nodes both carrying counter 5 give n = 2 and trigger the objection.
        val n = db.queryFirst("SELECT COUNT(*) AS N FROM RatchetUse WHERE UserHash = ? AND ChannelIdHash = ? AND KeyId = ? AND Counter = ?",
            node.userHash, env.channelIdHash, env.keyId, c) { it.longOf("N") } ?: 0L
        if (n > 1) {
            log("[Equivocation] OBJECTION! ${short6(node.userHash!!)} reused ratchet counter $c - both messages kept as evidence; the author is suspended")
            markDirty(node.networkIdHash!!)   // re-evaluate the network state
        }
    }

    // =================================================================
    //   Channels
    // =================================================================

    /** Grants [perms] on a channel to a user and delivers the channel keys to them. */
    fun grantChannel(channelId: ByteArray, userHash: ByteArray, perms: Int): Boolean = executor.submit {
        // An unknown channel returns false; a channel row with a null network id throws.
        val ch = db.queryFirst("SELECT NetworkIdHash, Type FROM Channel WHERE IdHash = ?", channelId) {
            it.blobOrNull("NetworkIdHash")!! to it.intOf("Type") } ?: return@submit false
        // Conversation channels are refused, so their membership cannot be widened here.
        if (DagChannelKind.isConversation(ch.second)) { log("[Channel] DM/GM membership is fixed at creation."); return@submit false }
        val ok = publishNetworkCommands(ch.first, listOf(DagTransactionCommand.create("ChannelACL",
            "ChannelIdHash" to b64(channelId), "UserHash" to b64(userHash), "Perms" to perms.toLong())))
        // Keys are delivered only after the ACL command published and only for channel types other
        // than 3; the delivery result does not affect the returned value.
        if (ok && ch.second != 3) sendKeyDeliveryLocked(ch.first, channelId, userHash)
        ok
    }

    // =================================================================
    //   Network root
    // =================================================================

    fun root(network: ByteArray): RootState? = read { d ->
        val r = d.queryFirst("SELECT RootHash, Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", network) {
            // No row, or a row with a null root hash, means the root is unknown and null is
            // returned.
            Triple(it.blobOrNull("RootHash"), it.longOf("Seq"), it.longOf("OwnerQuorum")) } ?: return@read null
        val rootHash = r.first ?: return@read null
        val seq = r.second
        val votes = ArrayList<Pair<ByteArray, ByteArray>>()
        // Only votes for the next sequence are collected; with seq 4 this reads votes for 5.
        d.queryEach("SELECT Voter, NewRoot FROM RootVote WHERE NetworkIdHash = ? AND Seq = ?", network, seq + 1) {
            votes.add(it.blobOrNull("Voter")!! to it.blobOrNull("NewRoot")!!) }
        RootState(rootHash, seq, r.third == 1L, votes)
    }

    /**
     * Signs a root statement of [kind] over [body] for the next root sequence and publishes it.
     * [newRootPublicKey], if given, is trusted locally before publishing.
     * Returns the encoded statement (null when nothing was signed) and an error message (null on success).
     */
    fun signAndPublishRoot(network: ByteArray, rootSeed: ByteArray, kind: String,
                           body: ByteArray, newRootPublicKey: ByteArray? = null): Pair<String?, String?> {
        // The statement targets the next sequence after the root this device currently knows.
        val rs = root(network) ?: return null to "This device doesn't know the network's root yet."
        val rootPublicKey = keys.get(rs.rootHash)
        // A seed that cannot sign is reported as not being a root key.
        val st = try { NetworkRoot.sign(rootSeed, network, rs.seq + 1, kind, body) }
                 catch (_: Exception) { return null to "That isn't a root key." }
        // Verifying the fresh signature against the stored root public key confirms the supplied
        // seed belongs to the current root, not just to any valid key.
        if (rootPublicKey == null || !NetworkRoot.verify(rootPublicKey, st)) {
            return null to "That isn't this network's current root key."
        }
        val published = publishRootStatement(st, newRootPublicKey)
        // The encoded statement is returned even when publishing failed, so the caller can still
        // pass it on.
        return NetworkRoot.encode(st) to (if (published) null else "Signed, but the network refused it (see the log).")
    }

    fun proposeRootReplacement(network: ByteArray): Pair<ByteArray, ByteArray>? {
        val rs = root(network) ?: return null
        // Replacement is only proposed when the stored root has owner quorum; otherwise null is
        // returned.
        if (!rs.ownerQuorum) return null
        val generated = CryptoBridge.uov.generateKeyPair()
        val newPublic = generated.publicKey
        val newSecret = generated.secretSeed
        // The new public key is trusted locally on the executor before voting; a null hash from
        // putTrusted throws.
        val newHash = executor.submit { keys.putTrusted(newPublic)!! }
        // the proposer votes for its own proposal
        return if (voteRootReplacement(network, newHash)) Pair(newHash, newSecret) else null
    }

    /** Votes to replace the network root with [newRoot] at the next root sequence. */
    fun voteRootReplacement(network: ByteArray, newRoot: ByteArray): Boolean {
        // Reads the root outside the executor, so the vote targets the sequence seen at this
        // moment.
        val rs = root(network) ?: return false
        return executor.submit {
            publishNetworkCommands(network, listOf(DagTransactionCommand.create("RootVote",
            "NetworkIdHash" to b64(network), "Voter" to b64(myPersonHash),
            "Seq" to rs.seq + 1, "NewRoot" to b64(newRoot))))
        } as Boolean
    }

    fun publishRootStatement(statement: NetworkRoot.Statement, newRootPublicKey: ByteArray?): Boolean =
        executor.submit {
            // The new root key is trusted before the command is published, and stays trusted even
            // if publishing fails.
            if (newRootPublicKey != null) keys.putTrusted(newRootPublicKey)
            publishNetworkCommands(statement.networkId, listOf(NetworkRoot.toCommand(statement)))
        } as Boolean

    /** Counts of ratchet chains, skipped message keys and stored plaintexts. */
    fun ratchetStats(): Triple<Long, Long, Long> = read { d ->
        Triple(d.queryFirst("SELECT COUNT(*) AS N FROM RatchetChain") { it.longOf("N") } ?: 0L,
               d.queryFirst("SELECT COUNT(*) AS N FROM RatchetSkipped") { it.longOf("N") } ?: 0L,
               d.queryFirst("SELECT COUNT(*) AS N FROM NodePlaintext") { it.longOf("N") } ?: 0L)
    }

    /*
     * Runs a local DAG chat node: it publishes signed nodes that carry sealed command payloads, takes
     * in network key bundles and introduced user keys, and answers membership and key queries. Every
     * mutating operation runs as an executor.submit task. After writing, a task calls markDirty,
     * nextLocalSeq, drainQuarantine or processDirty so that pending work is retried. Read-side queries
     * run inside read and cache their answers against db.writeVersion, so a cached answer is reused
     * only while that version is unchanged. The key store, epoch keys and payload handler all share
     * the one DagDatabase.
     */

    /**
     * Publishes raw commands as a local node. [mode] "fork" attaches to the father's father,
     * "backdate" reuses the father as mother and stamps the node just after it.
     */
    fun debugPublishRaw(networkIdHash: ByteArray?, channelIdHash: ByteArray?,
                        commandsJson: String, mode: String = "normal"): Boolean =
        executor.submit {
            // Without an explicit network, the channel's network is used. If neither resolves,
            // nothing is published.
            val network = networkIdHash ?: resolveNetworkForChannel(channelIdHash) ?: return@submit false
            // Type is -1 for network messages and 0 when the channel row is missing.
            val type = if (channelIdHash == null) -1
                else db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channelIdHash)) { row ->
                    row.intOf("Type")
                } ?: 0
            // Channels of type 3 are sealed with the network key
            val scope = if (channelIdHash != null && type != 3) channelIdHash else network
            // seal yields the key id hash it used and the cipher text. A null result aborts the
            // publish.
            val sealed = handler.seal(scope, commandsJson, handler.currentKeyId(scope)) ?: return@submit false
            val env = DagPayloadEnvelope(
                type = if (channelIdHash == null) "NetworkMessage" else "ChannelMessage",
                networkIdHash = if (channelIdHash == null) network else null,
                channelIdHash = channelIdHash,
                keyId = sealed.first,
                ciphertextBase64 = sealed.second)
            // These are vars because the fork and backdate modes override them below.
            var (mother, father) = currentParents(network)
            val now = now()
            val motherTs = mother?.let {
                db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(it)) { row -> row.longOf("Timestamp") }
            } ?: 0L
            val fatherTs = father?.let {
                db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(it)) { row -> row.longOf("Timestamp") }
            } ?: 0L
            // The timestamp is strictly after both parents and the last receipt. For example, with
            // now 1000, mother 1200 and father 1100 the result is 1201, and a last receipt at 1300
            // raises it to 1301.
            var timestamp = maxOf(now, maxOf(motherTs, fatherTs) + 1L)
            timestamp = maxOf(timestamp, lastReceiptTs(network) + 1L)
            // Fork swaps the father for the father's own father. That becomes null when the father
            // has none.
            if (mode == "fork" && father != null) {
                father = db.queryFirst("SELECT Father FROM DAG WHERE IdHash = ?", arrayOf(father)) { row ->
                    row.blobOrNull("Father")
                }
            } else if (mode == "backdate" && father != null) {
                // Backdate discards the computed timestamp and uses the father's timestamp plus
                // one, which can be earlier than now or the last receipt.
                mother = father
                timestamp = (db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(father)) { row ->
                    row.longOf("Timestamp")
                } ?: 0L) + 1L
            }
            val payload = env.toJson()
            // This content is both hashed into the id and signed, so the packet fields must match
            // it exactly.
            val content = nodeContent(timestamp, network, mother, father, myUserHash, payload)
            val node = DagNodePacket(Hashes.id(content), network, timestamp, mother, father,
                myUserHash, payload, identity.sign(content))
            insertDagNodeRaw(node, false)
            markDirty(network)
            // Records the new node as this node's head for the network, after it is inserted and
            // marked dirty.
            personalHeads[network.b64()] = node.idHash!!
            onLocalNodeCreated?.invoke()
            true
        }

    fun submitNetworkTx(networkIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
        executor.submit { publishNetworkCommands(networkIdHash, commands) }

    fun replaceMemberKey(networkIdHash: ByteArray, old: ByteArray,
                         newUser: DagTransactionCommand, username: String?): Boolean =
        executor.submit {
            val freshUid = JsonUtil.toBytes(newUser.data["PublicKeyHash"]) ?: return@submit false
            val channels = ArrayList<ByteArray>()
            // Collects type 2 channels where the old key holds non-negative permissions, before
            // the replacement can alter the ACLs.
            db.queryEach(
                """SELECT c.IdHash FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0""",
                arrayOf(networkIdHash, old)) { row -> channels.add(row.blobOrNull("IdHash")!!) }
            // Membership of the old key is also captured before the replacement is published.
            val oldWasLive = db.queryFirst(
                "SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ? AND Perms >= 0",
                arrayOf(networkIdHash, old)) { true } ?: false
            val replace = arrayListOf(
                "NetworkIdHash" to networkIdHash.b64(), "Old" to old.b64(), "New" to freshUid.b64())
            if (!username.isNullOrWhiteSpace()) {
                replace += "Username" to lowerInvariant(username!!.trimNet())
            }
            // Both commands go out in one network transaction. If publishing fails, nothing is
            // rekeyed.
            if (!publishNetworkCommands(networkIdHash, listOf(
                    newUser,
                    DagTransactionCommand.create("ReplaceKey", *replace.toTypedArray())))) {
                return@submit false
            }
            // Rekeying, first the network scope and then each collected channel, happens only when
            // the old key was a live member.
            if (oldWasLive) {
                rekeyLocked(networkIdHash, networkIdHash)
                for (c in channels) rekeyLocked(networkIdHash, c)
            }
            log("[Network] replaced ${short6(old)}'s key with ${short6(freshUid)}")
            true
        }

    fun applyNetworkKeys(bundleJson: String): ByteArray = executor.submit {
        // Expects NetworkIdHash plus a Keys array of base64 strings. A missing or malformed field
        // raises an exception.
        val p = jsonParse(bundleJson)!!.obj()
        val network = JsonUtil.bytesOrNull(p, "NetworkIdHash") ?: throw IllegalArgumentException("no network")
        for (k in p["Keys"]!!.arr().elements()) {
            // Every key is stored under epoch 0. A rejected key throws, but the keys stored before
            // it remain.
            epochs.put(network, 0, k.str().unb64())
                ?: throw IllegalArgumentException("bad key in bundle")
        }
        // After new keys arrive, quarantined and dirty work is retried so it can use them.
        nextLocalSeq()
        markDirty(network)
        drainQuarantine()
        processDirty()
        network
    }

    // Produces the same bundle shape that applyNetworkKeys reads, or null when the network has no
    // keys.
    fun buildKeyBundle(networkId: ByteArray): String? = read {
        val keys = epochs.all(networkId)
        if (keys.isEmpty()) null
        else jsonObjectOf("NetworkIdHash" to jv(networkId.b64()),
            "Keys" to JsonArray().apply { for (k in keys) add(jv(k.b64())) }).toJsonString()
    }

    fun introduceUser(uovPub: ByteArray, kemPub: ByteArray,
                      userCommand: DagTransactionCommand, profile: DagTransactionCommand? = null): Boolean =
        executor.submit {
            val u = JsonUtil.toBytes(userCommand.data["PublicKeyHash"])
            val kh = JsonUtil.toBytes(userCommand.data["KemPublicKeyHash"])
            // Each key must have its exact expected size and must hash to the matching field in
            // the User command.
            if (u == null || kh == null ||
                uovPub.size != 66576 ||
                kemPub.size != 1216 ||
                !Hashes.id(uovPub).contentEquals(u) ||
                !Hashes.id(kemPub).contentEquals(kh)) {
                log("[Identity] introduced keys do not match their User row")
                return@submit false
            }
            var ok = false
            // Both keys, the User row and the user's own profile, if given, are applied in one
            // transaction. A refused row throws into the catch, which returns false.
            try { db.transaction {
                keys.putTrusted(uovPub)
                keys.putTrusted(kemPub)
                ok = handler.applyUntrusted(DagTransactionCommand.listToJson(listOfNotNull(userCommand, profile)), u, now(), null)
                check(ok) { "User row refused" }
            } } catch (ex: Exception) {
                log("[Identity] could not introduce ${short6(u)}: ${ex.message}")
                return@submit false
            }
            nextLocalSeq()
            drainQuarantine()
            ok
        }

    // The Boolean returned by the task is ignored here.
    fun onKeysArrived() { executor.submit { onBlobsChanged(); true } }

    fun isMember(networkId: ByteArray, userHash: ByteArray): Boolean {
        val key = networkId.hex() + ":" + userHash.hex()
        val hit = memberCache[key]
        // A cache hit counts only while no write has changed db.writeVersion.
        if (hit != null && hit.first == db.writeVersion) return hit.second
        return read { db ->
            val v = db.writeVersion
            val m = isMemberLocked(networkId, userHash)
            // The whole cache is dropped at 4096 entries to keep its size bounded.
            if (memberCache.size >= 4096) memberCache.clear()
            memberCache[key] = v to m
            m
        }
    }

    fun noteBootstrapMember(networkId: ByteArray, userHash: ByteArray) {
        // Uses the same networkHex:userHex key format as memberCache. db.noteChanged is called
        // after every addition.
        synchronized(bootstrapMembers) { bootstrapMembers.add(networkId.hex() + ":" + userHash.hex()) }
        db.noteChanged()
    }

    // A bootstrap entry always counts as membership. Otherwise the user's current person is looked
    // up and that person's membership decides.
    internal fun isMemberLocked(networkId: ByteArray, userHash: ByteArray): Boolean {
        synchronized(bootstrapMembers) {
            if (networkId.hex() + ":" + userHash.hex() in bootstrapMembers) return true
        }
        val cert = handler.currentPersonOf(networkId, userHash) ?: return false
        return isPersonMemberLocked(networkId, cert)
    }

    fun myNetworks(): List<ByteArray> {
        // Clones are returned so callers cannot alter the cached arrays.
        networksCache?.let { if (it.first == db.writeVersion) return it.second.map { b -> b.clone() } }
        return read { db ->
            val v = db.writeVersion
            epochs.networks().also { networksCache = v to it.map { b -> b.clone() } }
        }
    }

    fun recallKeys(maxNetworks: Int, member: ByteArray? = null): List<ScopeKeys> = read { db ->
        val nets = epochs.networks().sortedBy { it.hex() }
        val out = ArrayList<ScopeKeys>()
        for (net in nets) {
            if (out.size >= maxNetworks) break
            if (member != null && !isMemberLocked(net, member)) continue
            val pairs = epochs.allWithTimes(net)
            val cur = handler.currentKeyId(net)?.let { epochs.get(net, it) }
            // Moves the current key to the front. For example, pairs [A,B,C] with current key C
            // become [C,A,B], while an index of 0 or -1 leaves the order unchanged.
            val curIdx = if (cur == null) -1 else pairs.indexOfFirst { it.first.contentEquals(cur) }
            // The current key goes first
            if (curIdx > 0) {
                val cp = pairs.removeAt(curIdx)
                pairs.add(0, cp)
            }
            // Networks without keys are skipped and do not count toward maxNetworks.
            if (pairs.isNotEmpty()) out.add(ScopeKeys(net, pairs))
        }
        out
    }

    /*
     * Gives the app one entry point to a local DAG chat store. Nearly every public method passes its
     * arguments unchanged to a matching Impl method and returns its result. Reads that touch the
     * payload handler or database run inside read { }. Signer liveness lives in receiptHeard:
     * noteAlive stamps a signer with the current tick, and receiptsHeard copies the map, so callers
     * hold a snapshot that later writes leave untouched. The companion object builds node identities:
     * nodeContent assembles the bytes to sign, computeIdHash hashes those same bytes, and so any field
     * change yields a different id.
     */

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

        /**
         * Envelope types this version knows; any other is rejected. The set of allowed envelope
         * types checked in step 3 of tryAcceptNode.
         */
        private val EnvelopeTypes = hashSetOf("NetworkMessage",
            "ChannelMessage", "KeyDelivery", "Keyring", "Objection", "Devices")

        /**
         * JvmField exposes this as a plain static field to Java callers, with no getter.
         */
        @JvmField val TypingTopic: ByteArray = ascii("brarator/typing")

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

    class SeizeView(val id: ByteArray, val seizer: ByteArray, val effectiveAt: Long, val mine: Boolean)
}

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
package com.brarator.dag

import com.brarator.platform.Platform
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.b64
import com.brarator.protocol.short6
import java.io.Closeable
import kotlin.collections.listOf

/**
 * A chat node: its identity, its DAG and the profile and key commands it publishes.
 * Database work for identity, profile and key rotation runs on the serial [executor].
 */
class ChatNode(
    internal val db: DagDatabase,
    private val log: (String) -> Unit,
    private val executor: SerialExecutor,
    private val keys: KeyStore,
    private val handler: DagPayloadHandler,
) : Closeable {

    /**
     * Assigned only inside ensureIdentity's executor task; as a lateinit property, reading it
     * before that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var identity: Identity
        private set

    // The person this node is a device of, if any; null when the identity is its own person.
    private var person: ByteArray? = null

    /** Our latest DAG node per network, keyed by the network's base64 id hash. */
    private val personalHeads = HashMap<String, ByteArray>()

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
}

/*
 * Runs one peer of a replicated, signed DAG chat. It loads or creates the local key pair, keeps
 * DAG nodes and their projected tables in DagDatabase, and exchanges nodes, dictionary entries and
 * file chunks with peers through DagBroadcaster. Almost all work is submitted to one single-thread
 * executor, so database reads, node acceptance, quarantine draining and outbound authoring never
 * overlap; the blocking entry points wait on the returned Future. An incoming node is hashed and
 * checked by tryAcceptNode, then stored and applied, parked in DAGQuarantine until its parents or
 * signer arrive, or dropped; each acceptance drains the quarantine and retries deferred payloads.
 * Outbound actions apply their plaintext locally first, then buildAndBroadcast signs an encrypted
 * envelope onto the user's own chain, while keys, ratchet setups, tip proofs and handshakes travel
 * as DictStore entries whose stored-entry callback feeds back into key handling and repair
 * requests.
 */
package com.brarator.chat.dagchat.dag

import android.content.Context
import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.dagchat.crypto.Identity
import com.brarator.chat.dagchat.crypto.KeyCodec
import com.brarator.chat.dagchat.crypto.sha256
import com.brarator.chat.dagchat.dag.DagTransactionCommand.Companion.listToJson
import com.brarator.chat.protocol.FileSync
import com.brarator.chat.protocol.FileTransfer
import com.brarator.chat.protocol.FileWire
import com.brarator.chat.protocol.Hashes
import com.brarator.chat.protocol.LoRaBridge
import com.brarator.chat.protocol.RatchetSessions
import com.brarator.chat.protocol.TelaNode
import com.brarator.chat.protocol.WireReader
import com.brarator.chat.protocol.WireWriter
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * A DAG chat node: owns the local identity, its database, the payload handler
 * and the dictionary store, and replicates DAG nodes with peers.
 */
class ChatNode(
  context: Context,
  dbName: String,
  private val broadcaster: DagBroadcaster,
  private val log: (String) -> Unit,
  private val nextLocalSeq: () -> Long = run {
    /**
     * The semicolon is required: without it Kotlin would read the following lambda as a trailing
     * argument to AtomicLong(0). The counter starts at 0, so the first call of the default
     * nextLocalSeq returns 1, and each later call returns one more.
     */
    val c = AtomicLong(0);
    { c.incrementAndGet() }
  },
) {

  // This one worker thread serializes every database access made through this class. Any method
  // that submits work and then calls get() must not be called from a task already running on this
  // executor, because the only worker would end up waiting on itself.
  private val exec: ExecutorService = Executors.newSingleThreadExecutor()
  // Opened here and closed only by close(), which queues the close on the executor behind any work
  // already submitted.
  private val db = DagDatabase(context, dbName)
  // The trailing lambda lets the payload handler ask for a network's key: it publishes a
  // KeyRequest dictionary entry through emitKeyRequest whenever the handler lacks the key for a
  // network hash.
  private val handler = DagPayloadHandler(db, log, nextLocalSeq) { netHash -> emitKeyRequest(netHash) }
  // Assigned inside bootstrapIdentity, which init runs to completion before anything else reads
  // it; the private setter keeps it from being replaced afterwards.
  lateinit var identity: Identity
    private set
  private val rng = SecureRandom()

  // In-memory DM and group ratchet state. sealChannelPayload and openConversationPayload read it,
  // and the setup handlers fill it. Nothing here saves it to the database.
  internal val sessions = RatchetSessions()
  val files = FileTransfer()

  // Called on the executor thread whenever a stored dictionary entry holds an InviteHandshake
  // envelope, whoever it is addressed to.
  var inviteHandshakeListener: ((DagPayloadEnvelope) -> Unit)? = null
  // Receives (networkIdHash, requesterHash). It is called only for a KeyRequest entry whose signer
  // is not this user and has Perms above zero in NetworkACL for that network.
  var keyRequestListener: ((ByteArray, ByteArray) -> Unit)? = null

  /** networkIdHash(b64) → this user's own self-chain head */
  private val personalHeads = ConcurrentHashMap<String, ByteArray>()
  /** Per-user dictionary store. */
  lateinit var dictStore: DictStore
    private set

  /** Group networkIdHashes (b64). */
  private val myGroupSeeds = ConcurrentHashMap.newKeySet<String>()
  // ── File transfer ───────────────────────────────────────────────────────
  private val FILE_MAX_INFLIGHT = 16
  // Each fileTick reaps chunk requests older than FILE_TIMEOUT_MS and then asks for at most
  // FILE_MAX_INFLIGHT chunks per active download.
  private val FILE_TIMEOUT_MS = 8000L
  /** Inbound LoRa fragment reassembler. */
  private val loRaReassembler = LoRaBridge.Reassembler()

  // The order matters: identity must exist before DictStore is built with it, and the decryptor
  // hook must be set before any entry or node can reach the handler.
  init {
    // Blocks the constructing thread until the executor has loaded or created the identity.
    // Future.get() also makes the executor's write to identity visible to the caller.
    exec.submit { bootstrapIdentity() }.get()
    // Lets the handler open ratchet-sealed channel envelopes through the session state held here.
    handler.conversationDecryptor = ::openConversationPayload
    // DictStore sends through the broadcaster and calls back into this class: onDictEntryStored
    // handles stored entries, and onUnknownSigner tries to learn keys from handshakes signed by
    // users not yet known.
    dictStore = DictStore(
      db, identity,
      broadcastTyped = { type, payload -> broadcaster.broadcastTyped(type, payload) },
      sendToPeer = { peer, type, payload -> broadcaster.sendTo(peer, type, payload) },
      onEntryStored = { entry -> onDictEntryStored(entry) },
      resolveSigner = { entry -> onUnknownSigner(entry) },
      log = log,
    )
  }

  /** The local user's hash. */
  val myUserHash: ByteArray get() = identity.userHash

  // ── identity bootstrap ───────────────────────────────────────────────────

  private fun bootstrapIdentity() {
    // Takes the single stored private identity. The !! calls require all three blobs to be present
    // in that row.
    val existing = db.queryFirst(
        "SELECT PublicKeyHash, UOVPrivateKey, McEliecePrivateKey FROM PrivateUser LIMIT 1"
    ) { arrayOf(it.blobOrNull("PublicKeyHash")!!,
                it.blobOrNull("UOVPrivateKey")!!,
                it.blobOrNull("McEliecePrivateKey")!!) }
    // An existing private row also requires a matching User row holding the public keys; if that
    // row is absent, the !! after the query throws during construction.
    if (existing != null) {
      val pub = db.queryFirst(
          "SELECT UOVPublicKey, McEliecePublicKey FROM User WHERE PublicKeyHash = ?",
          existing[0]) { arrayOf(it.blobOrNull("UOVPublicKey")!!,
                                  it.blobOrNull("McEliecePublicKey")!!) }!!
      // Rebuilds the identity from the public key blobs in the User row and the private key blobs
      // in the PrivateUser row.
      identity = Identity.fromBlobs(pub[0], existing[1], pub[1], existing[2])
      // Seed personalHeads from existing self-authored DAG entries.
      db.queryEach(
          "SELECT NetworkIdHash, IdHash FROM DAG WHERE UserHash = ? ORDER BY Timestamp ASC",
          identity.userHash
      ) { row ->
        val nh = b64(row.blobOrNull("NetworkIdHash") ?: return@queryEach) ?: return@queryEach
        // Rows come in ascending Timestamp order, so each later row overwrites the entry for its
        // network. Once the scan ends, every network maps to this user's newest own node. Keys are
        // base64 strings because ByteArray map keys compare by identity.
        personalHeads[nh] = row.blobOrNull("IdHash")!!
      }
    } else {
      // First run: a fresh key pair is generated, then stored as a public User row and a
      // PrivateUser row, so the next start takes the branch above.
      identity = Identity.generate()
      db.exec(
          "INSERT INTO User (PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) VALUES (?,?,?,?,?)",
          identity.userHash, identity.uovPub, identity.mceliecePub,
          identity.mceliecePubHash, now())
      db.exec(
          "INSERT INTO PrivateUser (PublicKeyHash, UOVPrivateKey, McEliecePrivateKey) VALUES (?,?,?)",
          identity.userHash, identity.uovPriv, identity.mceliecePriv)
      // short6 shortens the hash for logs only.
      log("[Identity] Generated new identity ${short6(identity.userHash)}")
    }
  }

  /** Run a read on the DB executor (safe from a non-DB thread). */
  fun <T> read(block: (DagDatabase) -> T): T = exec.submit<T> { block(db) }.get()

  // Goes through read(), so a caller on another thread waits for the executor; returns null when
  // no User row or key exists for the peer.
  fun peerMcEliecePub(peerHash: ByteArray): ByteArray? = read { db ->
    db.queryFirst("SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?", peerHash)
    { it.blobOrNull("McEliecePublicKey") }
  }

  // Thin wrappers over CryptoManager with no database access: encapsulation uses the peer's
  // McEliece public key, and decapsulation uses this identity's private key.
  fun transitEncapsulate(peerMcPub: ByteArray): Pair<ByteArray, ByteArray> =
      CryptoManager.encapsulateFor(peerMcPub)

  fun transitDecapsulate(ct: ByteArray): ByteArray =
      CryptoManager.decapsulate(ct, identity.mceliecePriv)

  // ── wire codec for replication ───────────────────────────────────────────

  private fun currentParents(networkIdHash: ByteArray): Pair<ByteArray?, ByteArray?> {
    // personalHeads is keyed by base64, so the raw network hash is encoded before the lookup.
    val nh = b64(networkIdHash)
    val father = personalHeads[nh]
    // The mother is the newest stored node on the network by timestamp, from any author and
    // possibly this user's own. The father is this user's own head, so a new node continues the
    // user's chain and also links to the shared one.
    val mother = db.queryFirst(
        "SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
        networkIdHash
    ) { it.blobOrNull("IdHash") }
    // Returned as (mother, father); buildAndBroadcast destructures the pair in that order.
    return mother to father
  }

  // ── helpers ──────────────────────────────────────────────────────────────

  private fun randomIdHash(): ByteArray { val b = ByteArray(16); rng.nextBytes(b); return sha256(b) }
  // 32 random bytes, used as AES-256 network and channel keys. randomIdHash above hashes 16 random
  // bytes with SHA-256 into an identifier.
  private fun randomKey(): ByteArray { val b = ByteArray(32); rng.nextBytes(b); return b }
  private fun now() = System.currentTimeMillis()
  // Little-endian encoding, lowest byte first. For example 0x0102 becomes 02 01 00 00 00 00 00 00.
  // Invite tokens sign the expiry in this form.
  private fun leLong(v: Long): ByteArray { val o = ByteArray(8); for (i in 0..7) o[i] = ((v shr (i * 8)) and 0xFF).toByte(); return o }

  // The same byte layout is used for hashing and for signing. The !! means callers must check
  // userHash and networkIdHash first, and a null payload becomes empty bytes.
  private fun nodeContent(ts: Long, networkIdHash: ByteArray?, mother: ByteArray?, father: ByteArray?,
                          userHash: ByteArray?, payload: String?): ByteArray {
    val payloadBytes = payload?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    return TelaNode.contentToSign(
        TelaNode(userHash!!, networkIdHash!!, ts, mother, father, payloadBytes))
  }

  // The node id is a hash of exactly the bytes the UOV signature covers, so changing any field,
  // parent or payload byte gives a different id.
  private fun computeIdHash(ts: Long, networkIdHash: ByteArray?, mother: ByteArray?, father: ByteArray?,
                             userHash: ByteArray?, payload: String?): ByteArray =
      Hashes.id(nodeContent(ts, networkIdHash, mother, father, userHash, payload))

  /** Resolve a 3-byte user hint (prefix of the userHash) against local
   *  contacts. Returns the full userHash or null. */
  internal fun resolveUserHint(h: ByteArray): ByteArray? = db.queryFirst(
      "SELECT PublicKeyHash FROM User WHERE substr(PublicKeyHash,1,3) = ? LIMIT 1",
      h) { it.blobOrNull("PublicKeyHash") }

  /** Resolve a 3-byte network hint (prefix of the network IdHash) against
   *  locally known networks. Returns the full IdHash or null. */
  internal fun resolveNetworkHint(h: ByteArray): ByteArray? = db.queryFirst(
      "SELECT IdHash FROM Network WHERE substr(IdHash,1,3) = ? LIMIT 1",
      h) { it.blobOrNull("IdHash") }

  // Short hints in the wire form are expanded through the local User and Network tables. Any
  // decode failure, including a hint that cannot be resolved, gives null, and callers drop the
  // node.
  private fun decodeNode(bytes: ByteArray): DagNodePacket? = try {
    DagNodePacket.decodeWire(
        bytes,
        { h -> resolveUserHint(h) },
        { h -> resolveNetworkHint(h) },
    )
  } catch (ignored: Exception) { null }

  // Frame layout: a uvarint count, then each node's wire encoding with its own length prefix.
  // processNodeResponse reads the same layout back.
  private fun frameNodes(list: List<DagNodePacket>): ByteArray {
    val w = WireWriter()
    w.uvarint(list.size)
    for (p in list) w.lenBytes(p.encodeWire())
    return w.toByteArray()
  }

  // ── in-process byte handoff ───────────────────────────────────────────────
  //
  // These wrap the raw wire codec so another module that already holds encoded
  // node bytes can replicate or query the DAG without touching its internals.

  /** Decode + replicate one encoded node received from another local module. */
  fun handleIncomingBytes(payload: ByteArray) {
    // Bytes that fail to decode are dropped without a log entry. Decoded packets follow the
    // asynchronous handleIncoming path.
    val pkt = decodeNode(payload) ?: return
    handleIncoming(pkt)
  }

  /** Frontier (heads with NO children) per locally known network. */
  fun dagFrontier(): List<Pair<ByteArray, List<ByteArray>>> = read { db ->
    val heads = LinkedHashMap<String, Pair<ByteArray, MutableList<ByteArray>>>()
    // A frontier node is one that no stored node names as Mother or Father. Because missing
    // parents are not stored, a node can count as a head even when its children are still in
    // quarantine.
    db.queryEach(
        "SELECT NetworkIdHash, IdHash FROM DAG d WHERE NOT EXISTS " +
        "(SELECT 1 FROM DAG c WHERE c.Mother = d.IdHash OR c.Father = d.IdHash)"
    ) { row ->
      val nh = row.blobOrNull("NetworkIdHash") ?: return@queryEach
      val id = row.blobOrNull("IdHash") ?: return@queryEach
      // Grouped by base64 network hash, since ByteArray keys would compare by identity.
      // LinkedHashMap keeps the order in which networks first appear in the result.
      heads.getOrPut(b64(nh)) { nh to mutableListOf() }.second.add(id)
    }
    // Copies each list into a read-only List before it leaves the executor.
    heads.values.map { (nh, ids) -> nh to ids.toList() }
  }

  /** Whether we already store this node. */
  fun dagHas(id: ByteArray): Boolean = read { _ -> dagExists(id) }

  /** JSON bytes of one stored node, with its IdHash set. Null if unknown. */
  fun dagNodeBytes(id: ByteArray): ByteArray? = read { _ ->
    getPacket(id)?.let { packet ->
      packet.idHash = id
      // The id is set on the packet before serializing, so the JSON carries its IdHash. A null
      // from toJson gives a null result.
      packet.toJson()?.toByteArray(Charsets.UTF_8)
    }
  }

  /** Compute the packet id (content hash) from encoded node bytes, or null if
   *  malformed or lacking a network or user hash. */
  fun dagIdOf(bytes: ByteArray): ByteArray? = try {
    // Works on the JSON node form, not the wire form. The id is recomputed from the content, so
    // any IdHash field inside the JSON is not used.
    val p = DagNodePacket.fromJson(String(bytes, Charsets.UTF_8))
    if (p.networkIdHash != null && p.userHash != null) {
      computeIdHash(p.timestamp, p.networkIdHash, p.mother, p.father, p.userHash, p.payload)
    } else null
  } catch (ignored: Exception) { null }

  /** Parent ids (mother/father) from encoded node bytes; empty if malformed. */
  fun dagParents(bytes: ByteArray): List<ByteArray> = try {
    // Mother comes first, then father; a missing parent is left out, so a genesis node with
    // neither gives an empty list.
    val p = DagNodePacket.fromJson(String(bytes, Charsets.UTF_8))
    listOfNotNull(p.mother, p.father)
  } catch (ignored: Exception) { emptyList() }
  // ACCEPTED means stored, with the payload applied or deferred. DEFER means a dependency is
  // missing and the node goes to quarantine. REJECTED means the node is dropped.
  private enum class Accept { ACCEPTED, REJECTED, DEFER }

  /** Parses a node and runs acceptance on the executor, waiting for the result. */
  fun dagIngest(bytes: ByteArray): Boolean {
    // A parse failure or a missing network or user hash returns false without touching the
    // executor.
    val p = try { DagNodePacket.fromJson(String(bytes, Charsets.UTF_8)) }
        catch (e: Exception) { return false }
    if (p.networkIdHash == null || p.userHash == null) return false

    // Hashing, the duplicate check and acceptance run together on the executor, so no other task
    // can store the same node in between.
    val prior = exec.submit(Callable {
      val idHash = computeIdHash(p.timestamp, p.networkIdHash, p.mother,
        p.father, p.userHash, p.payload)
      p.idHash = idHash
      // A node already stored counts as success, so repeating a delivery is harmless.
      if (dagExists(idHash)) return@Callable true

      when (tryAcceptNode(p)) {
        // Deferred nodes also report true, since the node is kept and retried later; only a
        // rejection returns false. Unlike handleIncomingLocked, there is no relay call here.
        Accept.ACCEPTED -> { drainQuarantine(); true }
        Accept.DEFER -> { quarantine(p); true }
        Accept.REJECTED -> false
      }
    }).get()
    return prior
  }

  // Runs through read(), so callers on other threads get a consistent result; null when the user
  // is unknown.
  fun uovPubOf(userHash: ByteArray): ByteArray? = read { db ->
    db.queryFirst("SELECT UOVPublicKey FROM User WHERE PublicKeyHash = ?", arrayOf(userHash)) {
      it.blobOrNull("UOVPublicKey")
    }
  }

  // Queries the database directly rather than through read(), so it expects to be called on the
  // executor, as createNetworkLocked and generateHandshake do. Returns null when no profile row
  // exists.
  fun selfProfileCommand(): DagTransactionCommand? =
    db.queryFirst(
      "SELECT * FROM UserProfile WHERE PublicKeyHash = ?",
      arrayOf(identity.userHash)
    ) { r ->
      cmd(
        "UserProfile",
        "PublicKeyHash" to b64(identity.userHash),
        "Username" to r.strOrNull("Username"),
        "FirstName" to r.strOrNull("FirstName"),
        "LastName" to r.strOrNull("LastName"),
        "CustomStatus" to r.strOrNull("CustomStatus"),
        "AvatarFileHash" to r.blobOrNull("AvatarFileHash")?.let { b64(it) })
    }

  // Carries only public keys and their hashes, base64-encoded, so it can go into a handshake for
  // other users to store.
  private fun selfUserCommand(): DagTransactionCommand = cmd(
    "User",
    "PublicKeyHash" to b64(identity.userHash),
    "UOVPublicKey" to b64(identity.uovPub),
    "McEliecePublicKey" to b64(identity.mceliecePub),
    "McEliecePublicKeyHash" to b64(identity.mceliecePubHash)
  )

  // Null channel ids and channels not stored locally both give null, and callers treat that as a
  // reason to stop.
  private fun resolveNetworkForChannel(channelIdHash: ByteArray?): ByteArray? {
    if (channelIdHash == null) return null
    return db.queryFirst("SELECT NetworkIdHash FROM Channel WHERE IdHash = ?", arrayOf(channelIdHash)) {
      it.blobOrNull("NetworkIdHash")
    }
  }

  // The watermark only ever moves forward in time.
  private fun updateLastPropagated(networkIdHash: ByteArray?, idHash: ByteArray, timestamp: Long) {
    // A null network hash is ignored. A missing row counts as -1, so the first node with any
    // timestamp of zero or more creates the row.
    if (networkIdHash == null) return
    val lastTs = db.queryFirst(
      "SELECT Timestamp FROM LastPropagated WHERE NetworkIdHash = ?",
      arrayOf(networkIdHash)
    ) { it.longOf("Timestamp") } ?: -1L
    // Only a strictly newer timestamp moves the watermark. For example, a stored 500 stays when a
    // node at 400 is observed and becomes 600 when one at 600 is.
    if (timestamp > lastTs) {
      db.exec(
        "INSERT OR REPLACE INTO LastPropagated (NetworkIdHash, IdHash, Timestamp) VALUES (?, ?, ?)",
        networkIdHash, idHash, timestamp
      )
      log("[Watermark] Advanced LastPropagated for network ${short6(networkIdHash)} to ${short6(idHash)} (@$timestamp)")
    }
  }

  // A peer referenced this node; if it is one of mine, advance the watermark.
  private fun observePropagation(idHash: ByteArray) {
    // Nodes not stored locally are skipped. For a stored node the row gives whether its author is
    // this user, plus its timestamp and network.
    db.queryFirst(
      "SELECT UserHash, Timestamp, NetworkIdHash FROM DAG WHERE IdHash = ?",
      arrayOf(idHash)
    ) {
      Triple(
        it.blobOrNull("UserHash")?.contentEquals(myUserHash) ?: false,
        it.longOf("Timestamp"),
        it.blobOrNull("NetworkIdHash")
      )
    }?.let { (isMine, current_ts, ih) ->
      if (isMine) updateLastPropagated(ih, idHash, current_ts)
    }
  }

  // Only kind 0 entries that parse as InviteHandshake envelopes are used. Any other entry leaves
  // the signer unknown.
  private fun onUnknownSigner(entry: DictEntry) {
    // Learn the public keys carried in an InviteHandshake envelope.
    if (entry.kind != 0) return
    val jsonStr = entry.value.toString(Charsets.UTF_8)
    val env = try { DagPayloadEnvelope.fromJson(jsonStr) } catch (e: Exception) { null }
    if (env?.type != "InviteHandshake") return
    try {
      val doc = org.json.JSONObject(env.plaintextJson!!)
      val cmds = DagTransactionCommand.listFromJson(doc.getJSONArray("UserTransaction").toString())
      // Only the first User command in the handshake's UserTransaction array is used. Insertion
      // uses INSERT OR IGNORE, so keys already stored for that hash are never replaced here.
      cmds.firstOrNull { it.table == "User" }?.let { c ->
        val userHash = unb64(c.data["PublicKeyHash"] as String)
        val sUovBytes = unb64(c.data["UOVPublicKey"] as String)
        val sMceBytes = unb64(c.data["McEliecePublicKey"] as String)
        // The claimed hash must be the hash of the supplied UOV key.
        if (!Hashes.id(sUovBytes).contentEquals(userHash)) return@let
        // Store the sender's keys
        db.exec(
          "INSERT OR IGNORE INTO User (PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) VALUES (?,?,?,?,?)",
          userHash,
          sUovBytes,
          sMceBytes,
          Hashes.id(sMceBytes),
          now()
        )
      }
    } catch (e: Exception) {
      // Malformed handshake or keys — ignore
    }
  }

  /**
   * Handles a stored dictionary entry on the executor: envelopes (kind 0),
   * and tip proofs or key requests (kind 1).
   */
  private fun onDictEntryStored(entry: DictEntry) {
    // Runs later on the executor, so this callback returns without waiting; every branch below
    // reads and writes the database on that thread.
    exec.submit {
      if (entry.kind == 0) {
        val jsonStr = entry.value.toString(Charsets.UTF_8)
        // A kind 0 value that is not a valid envelope ends the task without a log entry.
        val env = try { DagPayloadEnvelope.fromJson(jsonStr) } catch (e: Exception) { null } ?: return@submit
        when (env.type) {
          "InviteHandshake" -> {
            inviteHandshakeListener?.invoke(env)
          }
          "KeyDelivery" -> {
            // Only act on a delivery addressed to me.
            if (env.targetUserHash?.contentEquals(myUserHash) == true) {
              // A null signer becomes an empty array, so the handler always gets a non-null
              // sender.
              handler.applyKeyDelivery(env, entry.signerHash ?: ByteArray(0), entry.createdAt)
              // A new key arrived, so deferred nodes may now be applicable.
              nextLocalSeq()
              // Runs after the key is applied, so payloads that waited for this key can now be
              // decrypted and applied.
              reapplyDeferred()
            }
          }
          "DmRatchetSetup" -> {
            // Only act on a setup addressed to me.
            if (env.targetUserHash?.contentEquals(myUserHash) == true) {
              // The signer of the entry is treated as the DM initiator whose ratchet setup is
              // completed.
              onDmRatchetSetup(env, entry.signerHash ?: ByteArray(0))
            }
          }
          "GroupRatchetSeed" -> {
            // Group-wide: not filtered by target.
            onGroupRatchetSeed(env, entry.signerHash ?: ByteArray(0))
          }
        }
      } else if (entry.kind == 1) {
        // Kind 1 entries are told apart by a plain substring search on the raw JSON text, before
        // any parsing.
        val jsonStr = entry.value.toString(Charsets.UTF_8)
        if (jsonStr.contains("\"TipProof\"")) {
          val tp = try { org.json.JSONObject(jsonStr) } catch (e: Exception) { null } ?: return@submit
          val missing = mutableSetOf<ByteArray>()
          val chains = mutableListOf<Pair<ByteArray, ByteArray?>>()
          // The entry's network is used as the scope when looking up the signer's newest stored
          // node.
          val sid = entry.networkIdHash

          // optString returns "" when the key is absent, and emitTipProof leaves keys out when
          // they have no value, so an empty string means there is nothing to check.
          tp.optString("newestSeen", "").takeIf { it.isNotEmpty() }?.let { b64 ->
            unb64(b64)?.let { ns ->
              observePropagation(ns)
              if (!dagExists(ns)) missing.add(ns)
            }
          }
          // The signer's personal head is observed first, so it can advance this user's watermark
          // if it is one of this user's own nodes.
          tp.optString("personalHead", "").takeIf { it.isNotEmpty() }?.let { b64 ->
            unb64(b64)?.let { ph ->
              observePropagation(ph)
              if (!dagExists(ph)) {
                val signer = entry.signerHash
                // When the head is missing, the chain request runs back from it to the signer's
                // newest node stored here. For example, with nodes A-B-C where A is stored and C
                // is advertised, the request asks for C down to A, and the sender stops before
                // including A.
                val since = if (signer != null) {
                  db.queryFirst(
                    "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
                    arrayOf(signer, sid)
                  ) { it.blobOrNull("IdHash") }
                } else null
                chains.add(Pair(ph, since))
              }
            }
          }
          // Both sets may be empty; requestNodesAndChains then sends nothing.
          requestNodesAndChains(missing, chains)
        } else if (jsonStr.contains("\"KeyRequest\"")) {
          // Only a well-formed JSON request is considered.
          try { org.json.JSONObject(jsonStr) } catch (e: Exception) { null } ?: return@submit
          // The KeyRequest body itself is not read beyond the parse check; the network and
          // requester come from the entry's metadata.
          val sid = entry.networkIdHash
          val requester = entry.signerHash
          if (requester == null || requester.contentEquals(myUserHash)) return@submit
          val perms = db.queryFirst(
            "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(sid, requester)
          ) { it.intOf("Perms") } ?: 0
          // A requester with no ACL row counts as 0 and is ignored, so only listed members with
          // non-zero perms reach the listener.
          if (perms > 0)
            keyRequestListener?.invoke(sid, requester)
        }
      }
    }
  }

  // Asynchronous entry point: errors are logged and not passed to the caller, and the caller gets
  // no result.
  fun handleIncoming(packet: DagNodePacket) {
    exec.submit {
      try {
        handleIncomingLocked(packet)
      } catch (e: Exception) {
        log("[DAG] handle error: ${e.message}")
      }
    }
  }

  private fun handleIncomingLocked(packet: DagNodePacket) {
    // Packets without a network or user hash cannot be hashed, because nodeContent would throw, so
    // they are dropped first.
    if (packet.networkIdHash == null || packet.userHash == null) return
    val idHash = computeIdHash(packet.timestamp, packet.networkIdHash, packet.mother,
      packet.father, packet.userHash, packet.payload)
    packet.idHash = idHash
    // The id is always recomputed from content rather than trusted from the packet, then written
    // back so later steps and quarantine use it.
    if (dagExists(idHash)) return

    when (tryAcceptNode(packet)) {
      // A newly stored node may be the missing parent or the first node of a signer that
      // quarantined nodes wait on, so the quarantine is drained at once.
      Accept.ACCEPTED -> { relay(packet); drainQuarantine() }
      Accept.DEFER -> quarantine(packet)
      Accept.REJECTED -> {}
    }
  }

  /**
   * Answers a peer's request for nodes by hash and for chains followed back
   * through their father links.
   */
  fun handleNodeRequest(peerId: String, payload: ByteArray) {
    // Every reply is sent only to the requesting peer. A malformed request is logged, and nothing
    // is sent back.
    exec.submit {
      try {
        val req = JSONObject(String(payload))
        val out = mutableListOf<DagNodePacket>()
        
        // Each requested hash is observed as possible proof that a peer knows one of this user's
        // nodes; hashes not stored here are skipped.
        req.optJSONArray("hashes")?.let { arr ->
          for (i in 0 until arr.length()) {
            val h = unb64(arr.getString(i))
            observePropagation(h)
            getPacket(h)?.let { out.add(it) }
          }
        }
        
        // Each chain starts at "from" and follows father links, which stay on one author's own
        // chain by tryAcceptNode's rule, toward an optional "until" node.
        req.optJSONArray("chains")?.let { chains ->
          for (i in 0 until chains.length()) {
            val c = chains.getJSONObject(i)
            var curr: ByteArray? = unb64(c.getString("from"))
            val until = if (c.has("until")) unb64(c.getString("until")) else null
            // The requested length is capped at 200. For example, max 500 becomes 200, while 0 or
            // a negative value returns no nodes for that chain.
            val max = c.optInt("max", 200).coerceAtMost(200)
            
            // The starting node is observed before the walk, so a request for one of this user's
            // heads can advance the watermark even if that node is not stored.
            observePropagation(curr!!)
            // We'll follow the 'father' pointer backwards
            val chain = mutableListOf<DagNodePacket>()
            var steps = 0
            // Stops on whichever comes first: max nodes added, a node not stored locally, a node
            // with no father, or a father equal to "until". The "until" node itself is never sent.
            while (curr != null && steps < max) {
              val p = getPacket(curr!!)
              if (p == null) break
              chain.add(p)
              
              val parent = p.father
              if (parent == null) break 
              // For example, from C with until A on chain A-B-C adds C and then B, sees B's father
              // is A, and stops; the chain is reversed, so the reply holds B before C.
              if (until != null && parent.contentEquals(until)) break
              // If until is specified but not found, we stop at missing parent
              
              curr = parent
              steps++
            }
            // Add oldest first
            out.addAll(chain.reversed())
          }
        }
        
        if (out.isNotEmpty()) {
          // Replies use typed message 7, framed by frameNodes. An empty result sends nothing.
          broadcaster.sendTo(peerId, 7.toByte(), frameNodes(out))
        }
      } catch (e: Exception) { 
        log("[NodeRequest] Failed: ${e.message}")
      }
    }
  }

  // Rebuilds a packet from all stored columns, including the signature, so a peer can check it
  // again. The IdHash column becomes the packet id.
  private fun getPacket(hash: ByteArray): DagNodePacket? = db.queryFirst(
    "SELECT * FROM DAG WHERE IdHash = ?", arrayOf(hash)
  ) { r ->
    DagNodePacket(
      r.blobOrNull("IdHash"), r.blobOrNull("NetworkIdHash"),
      r.longOf("Timestamp"), r.blobOrNull("Mother"),
      r.blobOrNull("Father"), r.blobOrNull("UserHash"),
      r.strOrNull("Payload"), r.blobOrNull("UOVSignature")
    )
  }

  /** A peer's answer to [handleNodeRequest] ([frameNodes] framing), handled on the DAG executor. */
  fun handleNodeResponse(payload: ByteArray) {
    // Decoding and acceptance run on the executor, like every other DAG change.
    exec.submit { processNodeResponse(payload) }
  }
  // Thrown inside the transaction block when the firewall refuses the payload, so the block ends
  // with an exception and tryAcceptNode can turn it into REJECTED.
  private class FirewallReject : Exception()

  /** Decodes a node response (uvarint count, then length-prefixed node bytes) and handles each node. */
  private fun processNodeResponse(payload: ByteArray) {
    try {
      // An unreadable count or a truncated entry ends processing with no log entry; nodes handled
      // before that point stay stored.
      val r = WireReader(payload); val n = r.uvarint().toInt()
      // Already on the executor, so each node goes straight to handleIncomingLocked and is handled
      // in frame order.
      for (i in 0 until n) decodeNode(r.lenBytes())?.let { handleIncomingLocked(it) }
    } catch (_: Exception) {}
  }

  // ── Social-dictionary routing (dispatched onto the DAG executor) ────────
  fun handleDictDigest(peerId: String, payload: ByteArray) { exec.submit { dictStore.onDigestReceived(peerId, payload) } }
  // Each dictionary message is handed to DictStore on the executor, so its database writes and
  // stored-entry callbacks do not overlap DAG work.
  fun handleDictRequest(peerId: String, payload: ByteArray) { exec.submit { dictStore.onRequestReceived(peerId, payload) } }
  fun handleDictEntries(payload: ByteArray) { exec.submit { dictStore.onEntriesReceived(payload) } }

  /** A device has just been identified — handled on the DAG executor. */
  fun handlePeerDiscovered(peerId: String) { exec.submit { dictStore.onPeerDiscovered(peerId) } }

  /** Periodic sync tick: re-requests the missing ancestors of quarantined nodes and lets the
   *  dictionary store and the broadcaster run their own ticks. */
  fun onSyncTick() {
    // The quarantine scan and DictStore's tick run on the executor.
    exec.submit {
      dictStore.onSyncTick()
      // Heal quarantined nodes: a missing mother is requested by hash; a missing father
      // is requested as a chain up to the sender's newest stored node on that network,
      // or by hash when the row lacks the sender or the network.
      val missing = LinkedHashSet<ByteArray>()
      // Keyed by base64 father hash, so several quarantined children of one missing father produce
      // only one chain request.
      val chainReqs = LinkedHashMap<String, Pair<ByteArray, ByteArray?>>() // father ⇒ (father, sender's newest node)
      db.queryEach(
        "SELECT Mother, Father, UserHash, NetworkIdHash FROM DAGQuarantine",
      ) { r ->
        r.blobOrNull("Mother")?.let { if (!dagExists(it)) missing.add(it) }
        r.blobOrNull("Father")?.let { father ->
          if (!dagExists(father)) {
            val user = r.blobOrNull("UserHash"); val nid = r.blobOrNull("NetworkIdHash")
            // When the quarantined row lacks a sender or network, no chain end can be found, so
            // the father is asked for by hash alone.
            if (user != null && nid != null) {
              val until = db.queryFirst(
                "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? " +
                  "ORDER BY Timestamp DESC LIMIT 1",
                arrayOf(user, nid),
              ) { it.blobOrNull("IdHash") }
              // until is null when no node of that sender on that network is stored; the request
              // then has no "until", and the sender walks until it runs out of fathers or hits the
              // cap of 200.
              chainReqs[b64(father)] = father to until
            } else missing.add(father)
          }
        }
      }
      // One combined request covers all quarantined rows. If every parent has since arrived,
      // nothing is sent.
      requestNodesAndChains(missing, chainReqs.values.toList())
    }
    // Called on the caller's thread right away, so it can run before the queued quarantine scan
    // has finished.
    broadcaster.onSyncTick()
  }


  // Checks run cheapest first and in a fixed order: clock bound, known sender, signature, envelope
  // parse, father rules, genesis uniqueness, mother rules, fork check, then firewall and store. A
  // missing id, sender, payload or network rejects at once.
  private fun tryAcceptNode(packet: DagNodePacket): Accept {
    val idHash = packet.idHash ?: return Accept.REJECTED
    val sender = packet.userHash ?: return Accept.REJECTED
    val payload = packet.payload ?: return Accept.REJECTED
    val srvId = packet.networkIdHash ?: return Accept.REJECTED

    // Allows at most 300 000 ms of clock skew. For example, with a local clock of 1 000 000, a
    // node stamped 1 300 001 is rejected while one stamped 1 300 000 passes this check.
    if (packet.timestamp > now() + 300_000L) {
      log("[DAG] REJECT ${idHash.short6()} from ${sender.short6()}: " +
        "timestamp is ${(packet.timestamp - now()) / 1000}s ahead of our clock (limit 300s)")
      return Accept.REJECTED
    }
    // Deferred instead of rejected, because the sender's User row can arrive later through a
    // handshake, and drainQuarantine retries once it does.
    if (!userKnown(sender)) {
      log("[DAG] defer ${idHash.short6()}: sender ${sender.short6()} unknown (no User row yet)")
      return Accept.DEFER
    }

    val content = nodeContent(packet.timestamp, srvId, packet.mother, packet.father, sender, payload)
    // Verifies against the exact bytes the id was computed from. A missing signature is passed as
    // an empty array and so fails here.
    if (!handler.verifySignatures(content, sender, packet.uovSignature ?: ByteArray(0))) {
      log("[DAG] REJECT ${idHash.short6()}: bad signature from ${sender.short6()} " +
        "(their UOV key here may be wrong or missing)")
      return Accept.REJECTED
    }
    // The payload must be a well-formed envelope before any chain checks; it is not decrypted or
    // applied until the firewall step.
    val envelope = try { DagPayloadEnvelope.fromJson(payload) } catch (_: Exception) {
      // A payload that does not parse as an envelope is rejected.
      return Accept.REJECTED
    }

    // ── Father integrity + ordering ──────────────────────────────────────────────
    val father = packet.father
    // The father must already be stored, authored by the same sender, and older. For example, a
    // father at 1000 with a node at 1000 is rejected, while a node at 1001 passes.
    if (father != null) {
      val fatherNode = db.queryFirst("SELECT UserHash, Timestamp FROM DAG WHERE IdHash = ?", arrayOf(father)) {
        it.blobOrNull("UserHash")!! to it.longOf("Timestamp")
      }
      if (fatherNode == null) {
        log("[DAG] defer ${idHash.short6()}: awaiting father ${father.short6()} from ${sender.short6()}")
        return Accept.DEFER
      }
      // A node whose father belongs to another user is rejected outright; deferring could never
      // satisfy it.
      if (!fatherNode.first.contentEquals(sender)) {
        log("[Security Block] Father must continue the sender's own chain.")
        return Accept.REJECTED
      }
      if (packet.timestamp <= fatherNode.second) {
        log("[Security Block] Node timestamp must be strictly greater than Father's.")
        return Accept.REJECTED
      }
    } else {
      // With no father the node claims to start the sender's chain on this network. It is refused
      // if any node by that sender on that network is already stored.
      val existing = db.queryFirst(
        "SELECT 1 FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? LIMIT 1",
        arrayOf(sender, srvId),
      ) { true }
      if (existing == true) {
        log("[Equivocation] Genesis fork detected for ${sender.short6()}.")
        return Accept.REJECTED
      }
    }

    // ── Mother ordering + propagation observation ────────────────────────────────
    packet.mother?.let { mother ->
      observePropagation(mother)
      // The mother may have any author, but she must be stored and strictly older. Observing her
      // first lets a peer's reference to this user's node advance the watermark even when the
      // child is later deferred.
      val motherTs = db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(mother)) { it.longOf("Timestamp") }
      if (motherTs == null) {
        log("[DAG] defer ${idHash.short6()}: awaiting mother ${mother.short6()}")
        return Accept.DEFER
      }
      if (packet.timestamp <= motherTs) {
        log("[Security Block] Node timestamp must be strictly greater than Mother's.")
        return Accept.REJECTED
      }
    }

    // ── Equivocation fork detection (same sender + same father already stored) ──
    val forkCheck = if (father != null) {
      // Another stored node by the same sender with the same father means two children on one
      // chain. The first stored payload becomes PacketA and the new packet's JSON becomes PacketB.
      db.queryFirst(
        "SELECT Payload FROM DAG WHERE UserHash = ? AND Father = ?",
        arrayOf(sender, father),
      ) { it.strOrNull("Payload") }
    } else null
    // Recording evidence and rejecting keeps only the first child stored; any later sibling is
    // never accepted.
    if (forkCheck != null) {
      log("[Equivocation] Fork detected from ${sender.short6()} at Father ${father?.short6()}.")
      db.exec(
        "INSERT INTO ForkEvidence (UserHash, NetworkIdHash, FatherIdHash, PacketA, PacketB, DetectedAt) VALUES (?,?,?,?,?,?)",
        sender, srvId, father, forkCheck, packet.toJson(), now(),
      )
      return Accept.REJECTED
    }

    // ── Admit: firewall-screen the transaction, then store the node ──────────────
    // One transaction: the firewall verdict and its own insert commit together.
    return try {
      // The envelope is applied and the node inserted in one transaction. Applied is 1 only when
      // the payload took effect, and 0 when the handler deferred it, so reapplyDeferred can retry
      // it later.
      db.transaction {
        when (handler.applyEnvelope(envelope, sender, packet.timestamp)) {
          DagPayloadHandler.ApplyOutcome.REJECTED -> throw FirewallReject()
          DagPayloadHandler.ApplyOutcome.APPLIED -> insertDagNodeRaw(packet, applied = true)
          DagPayloadHandler.ApplyOutcome.DEFERRED -> insertDagNodeRaw(packet, applied = false)
        }
      }
      // Stored nodes count as ACCEPTED even when their payload is still deferred.
      Accept.ACCEPTED
    } catch (_: FirewallReject) {
      log("[DAG] REJECT ${idHash.short6()}: ACL firewall refused ${sender.short6()}'s transaction")
      Accept.REJECTED
    } catch (e: MissingDependencyException) {
      // The transaction references state this device hasn't seen yet — defer,
      // don't forget: the node may become valid later.
      log("[DAG] defer ${idHash.short6()}: ${e.message}")
      // Any other failure inside the transaction also defers, so a transient error sends the node
      // to quarantine instead of dropping it.
      Accept.DEFER
    } catch (e: Exception) {
      log("[DAG] defer ${idHash.short6()}: ${e::class.simpleName} ${e.message}")
      Accept.DEFER
    }
  }

  /** Intentionally does nothing: accepted nodes are not re-broadcast from here. */
  private fun relay(packet: DagNodePacket) {
  }

  /** Broadcasts a repair request: discrete node hashes under "hashes", and chains under
   *  "chains" (each with "from" and, when known, "until"). */
  private fun requestNodesAndChains(missing: Set<ByteArray>, chains: List<Pair<ByteArray, ByteArray?>>) {
    // Hashes and chains are base64 strings in one JSON object. Empty groups are left out, so a
    // peer sees only the keys that carry content.
    val req = JSONObject()
    val hashesArr = JSONArray()
    for (h in missing) hashesArr.put(b64(h))
    if (hashesArr.length() > 0) req.put("hashes", hashesArr)
    val chainsArr = JSONArray()
    for ((from, until) in chains) chainsArr.put(JSONObject().put("from", b64(from)).apply {
      if (until != null) put("until", b64(until))
    })
    if (chainsArr.length() > 0) req.put("chains", chainsArr)
    // Nothing is broadcast when both groups are empty.
    if (req.length() == 0) return
    // Sent to all peers as typed message 6. Peers answer through handleNodeRequest with a typed
    // message 7 reply.
    broadcaster.broadcastTyped(6.toByte(), req.toString().toByteArray(Charsets.UTF_8))
    log("[DAG Repair] Requested ${hashesArr.length()} discrete nodes and ${chainsArr.length()} chains via Transport.")
  }

  // Failures are logged and not raised, so a node that cannot be quarantined is simply lost until
  // it is delivered again.
  private fun quarantine(p: DagNodePacket) {
    try { quarantineRaw(p) }
    catch (e: Exception) { log("[DAG] could not quarantine ${p.idHash?.short6()}: ${e.message}") }
  }

  /**
   * Stage a dependency-missing node into the quarantine database.
   */
  private fun quarantineRaw(p: DagNodePacket) {
    // Rows without an id or network are not stored, because the quarantine table is keyed by id
    // and the drain needs the network.
    val id = p.idHash ?: return
    val srv = p.networkIdHash ?: return
    // Store all fields so the node can be fully reconstructed when drainQuarantine
    // promotes it.
    db.exec(
      "INSERT OR REPLACE INTO DAGQuarantine (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, FirstSeen) VALUES (?,?,?,?,?,?,?,?,?)",
      id, srv, p.timestamp, p.mother, p.father, p.userHash, p.payload,
      p.uovSignature, now(),
    )
    // Request a missing mother by hash, and a missing father as a chain up to the
    // sender's newest stored node on this network.
    val missing = LinkedHashSet<ByteArray>()
    val chains = ArrayList<Pair<ByteArray, ByteArray?>>()
    // Only parents still missing from the DAG are requested; a parent that is stored produces no
    // request.
    p.mother?.let { if (!dagExists(it)) missing.add(it) }
    p.father?.let { f ->
      if (!dagExists(f)) {
        // The chain for a missing father is bounded by the sender's newest stored node on this
        // network, or is left open when none exists.
        val head = p.userHash?.let { u ->
          db.queryFirst(
            "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
            arrayOf(u, srv),
          ) { it.blobOrNull("IdHash") }
        }
        chains.add(f to head)
      }
    }
    // Each quarantined node sends its own repair request at once, besides the periodic one sent by
    // onSyncTick.
    requestNodesAndChains(missing, chains)
  }

  /**
   * For any quarantined node `Q` whose Mother/Father/Sender is now satisfied, run the FULL
   * verification path and, if it passes, promote `Q` to the DAG. Repeat until quiescent.
   */
  private fun drainQuarantine() {
    var progress = true
    // Each pass can unblock more nodes: promoting a parent makes its quarantined children eligible
    // in the next pass. The loop ends after a pass that changes nothing.
    while (progress) {
      progress = false
      val rows = ArrayList<DagNodePacket>()
      // Only rows whose parents are stored and whose sender is known are picked, oldest first, so
      // a parent in the same batch is promoted before its child.
      val query = """
        SELECT * FROM DAGQuarantine 
        WHERE (Mother IS NULL OR Mother IN (SELECT IdHash FROM DAG))
         AND (Father IS NULL OR Father IN (SELECT IdHash FROM DAG))
         AND (UserHash IS NULL OR UserHash IN (SELECT PublicKeyHash FROM User))
        ORDER BY Timestamp ASC
      """
      // Snapshot candidates first; promoting inside the scan would mutate the cursor.
      db.queryEach(query) { r ->
        rows.add(DagNodePacket(
          r.blobOrNull("IdHash"),
          r.blobOrNull("NetworkIdHash"),
          r.longOf("Timestamp"),
          r.blobOrNull("Mother"),
          r.blobOrNull("Father"),
          r.blobOrNull("UserHash"),
          r.strOrNull("Payload"),
          r.blobOrNull("UOVSignature"),
        ))
      }

      // Rows come from a snapshot, so nodes stored during this pass are checked with dagExists
      // rather than assuming the query is current.
      for (p in rows) {
        val id = p.idHash ?: continue
        // A row whose node reached the DAG by another path is removed; that counts as progress so
        // the loop runs once more.
        if (dagExists(id)) {
          deleteQuarantine(id)
          progress = true
          continue
        }
        // Re-verify the FULL chain — a quarantined node must not skip signature /
        // chain checks just because it took the detour through quarantine.
        when (tryAcceptNode(p)) {
          Accept.ACCEPTED -> {
            deleteQuarantine(id)
            relay(p)
            progress = true
          }
          Accept.DEFER -> { /* still missing something — keep quarantined */ }
          // Rejected rows are deleted, so they are not picked up again on later passes.
          Accept.REJECTED -> {
            // Invalid: remove it from quarantine.
            deleteQuarantine(id)
            progress = true
          }
        }
      }
    }

    // Expire stale entries so the quarantine table can't grow without bound.
    db.exec("DELETE FROM DAGQuarantine WHERE FirstSeen < ?", now() - 86_400_000L)

    // Drained nodes may have supplied state that deferred payloads were waiting for.
    reapplyDeferred()
  }

  // Removes the row only; it does not touch the DAG or the projected tables.
  private fun deleteQuarantine(id: ByteArray) {
    db.exec("DELETE FROM DAGQuarantine WHERE IdHash = ?", id)
  }

  private fun userKnown(hash: ByteArray): Boolean =
    db.queryFirst("SELECT 1 FROM User WHERE PublicKeyHash = ?", arrayOf(hash)) { true } ?: false

  // Tests only for presence, by the content-hash id.
  private fun dagExists(idHash: ByteArray): Boolean =
    db.queryFirst("SELECT 1 FROM DAG WHERE IdHash = ?", arrayOf(idHash)) { true } ?: false

  // Raw DAG insert; Applied records whether the payload has been applied.
  private fun insertDagNodeRaw(node: DagNodePacket, applied: Boolean) {
    // Plain INSERT: a duplicate IdHash makes db.exec fail, so callers first check with dagExists.
    db.exec(
      "INSERT INTO DAG (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, Applied) VALUES (?,?,?,?,?,?,?,?,?)",
      node.idHash, node.networkIdHash, node.timestamp, node.mother, node.father,
      node.userHash, node.payload, node.uovSignature, if (applied) 1L else 0L,
    )
  }

  // Re-try payloads that were deferred on earlier passes.
  private fun reapplyDeferred() {
    // Materialise rows first: the retry callbacks call db.{exec,queryFirst} themselves.
    val rows = ArrayList<Triple<ByteArray, ByteArray, Pair<Long, String>>>()
    // Only nodes whose payload has not yet taken effect, oldest first, so earlier state is applied
    // before later state that may depend on it.
    db.queryEach(
      "SELECT IdHash, UserHash, Timestamp, Payload FROM DAG " +
        "WHERE Applied = 0 ORDER BY Timestamp ASC",
    ) { r ->
      rows.add(
        Triple(
          r.blobOrNull("IdHash") ?: return@queryEach,
          r.blobOrNull("UserHash") ?: return@queryEach,
          Pair(r.longOf("Timestamp"), r.strOrNull("Payload") ?: return@queryEach),
        ),
      )
    }
    // Each retry runs in its own transaction, so one failing payload does not stop the others.
    for ((id, sender, tsPayload) in rows) {
      val (ts, body) = tsPayload
      try {
        val env = DagPayloadEnvelope.fromJson(body)
        db.transaction {
          when (handler.applyEnvelope(env, sender, ts)) {
            // Rejected payloads are also marked applied, so they are not retried on every pass;
            // only DEFERRED keeps the row at 0.
            DagPayloadHandler.ApplyOutcome.APPLIED,
            DagPayloadHandler.ApplyOutcome.REJECTED,
            -> db.exec("UPDATE DAG SET Applied = 1 WHERE IdHash = ?", id)

            DagPayloadHandler.ApplyOutcome.DEFERRED -> {}
          }
        }
      } catch (_: Exception) {
        // Keep Applied=0 so a later pass retries it.
      }
    }
  }

  // Re-encodes the stored Network row as a command, key included, so it can be sent in a
  // KeyDelivery or re-read after a key change.
  private fun getNetworkCommand(networkIdHash: ByteArray): DagTransactionCommand? =
    db.queryFirst(
      "SELECT * FROM Network WHERE IdHash = ?",
      networkIdHash,
    ) { r ->
      cmd("Network",
        "IdHash" to r.blobOrNull("IdHash")?.let { b64(it) },
        "CreatorHash" to r.blobOrNull("CreatorHash")?.let { b64(it) },
        "Name" to r.strOrNull("Name"),
        "DisplayName" to r.strOrNull("DisplayName"),
        "IconFileHash" to r.blobOrNull("IconFileHash")?.let { b64(it) },
        "AES256EncryptionKey" to r.blobOrNull("AES256EncryptionKey")?.let { b64(it) },
        "DefaultPerms" to r.longOf("DefaultPerms"),
        "IsDeleted" to r.longOf("IsDeleted"),
      )
    }

  // Same for a Channel row; the stored channel key, if any, goes into the command.
  private fun getChannelCommand(channelIdHash: ByteArray): DagTransactionCommand? =
    db.queryFirst(
      "SELECT * FROM Channel WHERE IdHash = ?",
      channelIdHash,
    ) { r ->
      cmd("Channel",
        "IdHash" to r.blobOrNull("IdHash")?.let { b64(it) },
        "NetworkIdHash" to r.blobOrNull("NetworkIdHash")?.let { b64(it) },
        "CreatorHash" to r.blobOrNull("CreatorHash")?.let { b64(it) },
        "Name" to r.strOrNull("Name"),
        "DisplayName" to r.strOrNull("DisplayName"),
        "Purpose" to r.strOrNull("Purpose"),
        "AES256EncryptionKey" to r.blobOrNull("AES256EncryptionKey")?.let { b64(it) },
        "Type" to r.longOf("Type"),
        "DefaultPerms" to r.longOf("DefaultPerms"),
        "IsDeleted" to r.longOf("IsDeleted"),
      )
    }

  // ── Outbound node construction ─────
  // Envelope built by the caller; localPlaintext supplies the body for the sender's own
  // projection.
  private fun buildAndBroadcast(
    networkIdHash: ByteArray,
    env: DagPayloadEnvelope,
    localPlaintext: String?,
  ) {
    // Runs on the executor. The returned head key is updated only after the node is committed.
    val key = b64(networkIdHash)
    // The parents are read now, so a node authored at the same moment by another task cannot
    // interleave, since all such work is on this thread.
    var (mother, father) = currentParents(networkIdHash)
    var ts = now()
    // Timestamp strictly after both parents.
    val motherTs = mother?.let {
      db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", it) { r ->
        r.longOf("Timestamp")
      }
    } ?: 0L
    // A missing parent timestamp counts as 0, which leaves the wall clock in charge.
    val fatherTs = father?.let {
      db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", it) { r ->
        r.longOf("Timestamp")
      }
    } ?: 0L
    // Forces the new node strictly after both parents. For example, with mother 5000, father 4000
    // and clock 4500, the node is stamped 5001, which passes the same strict rule in tryAcceptNode
    // on peers.
    val maxParentTs = maxOf(motherTs, fatherTs)
    if (ts <= maxParentTs) ts = maxParentTs + 1
    // A node that would be stamped more than 5 minutes ahead of our own clock
    // means the local clock moved backwards: refuse to author and try to rewind
    // the own unpropagated future nodes.
    if (ts > now() + 300_000L) {
      // Reached when a parent lies more than 300 000 ms ahead of the local clock, since the bumped
      // stamp would then fail peers' clock check. No node is written.
      log("Your clock appears to have moved backwards   fix your device clock. Refusing to author.")
      // Attempts to remove this user's own unsent future nodes on this network so the next
      // authoring can use the real clock.
      attemptChainRewindLocked(networkIdHash)
      return
    }
    // The signature covers the serialized envelope, mother, father, timestamp, network and author;
    // the id is the hash of those same bytes.
    val payloadStr = env.toJson()
    val content = nodeContent(ts, networkIdHash, mother, father, myUserHash, payloadStr)
    val idHash = Hashes.id(content)
    val uovSig = identity.sign(content)
    val node = DagNodePacket(
      idHash, networkIdHash, ts, mother, father, myUserHash, payloadStr, uovSig,
    )
    // The local projection and the node are committed together, so a failure leaves neither and
    // the head does not move.
    try {
      if (localPlaintext != null) {
        // Own-plaintext projection and the node commit together.
        db.transaction {
          handler.applyOwnPlaintext(localPlaintext, myUserHash, ts)
          insertDagNodeRaw(node, true)
        }
      } else {
        // No local plaintext: only commit the node.
        db.transaction {
          insertDagNodeRaw(node, true)
        }
      }
    } catch (e: Exception) {
      log("[DAG] could not commit own node: ${e.message}")
      return
    }
    // The head moves only after a successful commit, so the next node on this network names this
    // one as its father.
    personalHeads[key] = idHash
    relay(node)
    // A new own node may be the mother that quarantined nodes from others wait for.
    drainQuarantine()
  }

  // ── Self-protection rewind ─────────────────────────
  // When the own personal head lies more than the slop ahead of the clock, delete the own
  // nodes stamped after that point, unless a peer may already have seen them (the
  // LastPropagated watermark reaches them). Never touches other authors' nodes.
  // Returns true if it deleted, false if it refused.
  private val BACKDATE_SLOP_MS = 300_000L

  // Must run on the executor. Returns false when there is no head, the head is not stored, or the
  // head is not more than the slop ahead of the clock.
  private fun attemptChainRewindLocked(networkIdHash: ByteArray): Boolean {
    val key = b64(networkIdHash)
    val head = personalHeads[key] ?: return false

    val headTs = db.queryFirst(
      "SELECT Timestamp FROM DAG WHERE IdHash = ?", head,
    ) { it.longOf("Timestamp") } ?: return false

    // For example, with a clock of 1 000 000 the cutoff is 1 300 000, and only own nodes on this
    // network stamped after it are taken.
    val cutoff = now() + BACKDATE_SLOP_MS
    if (headTs <= cutoff) return false

    val suffix = ArrayList<ByteArray>()
    // Own nodes on this network past the cutoff, newest first, so suffix.last() is the oldest of
    // them.
    db.queryEach(
      "SELECT IdHash, Timestamp FROM DAG " +
        "WHERE NetworkIdHash = ? AND UserHash = ? AND Timestamp > ? " +
        "ORDER BY Timestamp DESC",
      networkIdHash, myUserHash, cutoff,
    ) { r -> suffix.add(r.blobOrNull("IdHash")!!) }
    // An empty suffix means there is nothing to remove, and it reports false.
    if (suffix.isEmpty()) return false

    // Refuse if the LastPropagated watermark reaches the oldest node of the suffix:
    // a peer has already synced it.
    val watermarkTs = db.queryFirst(
      "SELECT Timestamp FROM LastPropagated WHERE NetworkIdHash = ?", networkIdHash,
    ) { it.longOf("Timestamp") } ?: -1L

    // Since suffix is newest→oldest, the oldest future node's timestamp is the minimum.
    val oldestFutureTs = db.queryFirst(
      "SELECT Timestamp FROM DAG WHERE IdHash = ?", suffix.last(),
    ) { it.longOf("Timestamp") } ?: java.lang.Long.MAX_VALUE

    // If the watermark timestamp reaches the oldest future node, a peer has referenced part of the
    // suffix. For example, suffix stamps 1 500 000 and 1 400 000 with a watermark at 1 350 000 are
    // deleted, but a watermark at 1 400 000 refuses.
    if (watermarkTs >= oldestFutureTs) {
      log("[Rewind] Refused: Suffix intersects LastPropagated watermark. " +
        "A peer already saw it.")
      return false
    }

    // Atomic wipe: delete the unpropagated suffix from the ledger.
    db.transaction {
      // Only DAG rows are deleted. Tables already projected from those nodes are left as they are,
      // as the log line below states.
      for (h in suffix) {
        db.exec("DELETE FROM DAG WHERE IdHash = ?", h)
      }
    }

    // Reset the personal head to the newest remaining own node, if any.
    val newHead = db.queryFirst(
      "SELECT IdHash FROM DAG " +
        "WHERE NetworkIdHash = ? AND UserHash = ? " +
        "ORDER BY Timestamp DESC LIMIT 1",
      networkIdHash, myUserHash,
    ) { it.blobOrNull("IdHash") }
    // The head falls back to the newest own node still stored, or is dropped, so the next node
    // becomes a new genesis on this network.
    if (newHead != null) {
      personalHeads[key] = newHead
    } else {
      personalHeads.remove(key)
    }

    log("[Rewind] SUCCESS. Deleted ${suffix.size} unpropagated future nodes. " +
      "Client must clear data to rebuild projections.")
    return true
  }

  // ── Key request ───────────────────────────
  // Publish a KeyRequest mutable for the network.
  private fun emitKeyRequest(networkIdHash: ByteArray) {
    // The topic is the UTF-8 bytes of "keyreq" followed by the raw network hash, so each network
    // has its own topic.
    val t = "keyreq".toByteArray(Charsets.UTF_8) + networkIdHash
    val body = JSONObject().put("type", "KeyRequest")
    // Published as a mutable entry; receivers find it by the "KeyRequest" substring in
    // onDictEntryStored.
    dictStore.createMutable(networkIdHash, t, body.toString().toByteArray(Charsets.UTF_8))
    log("[KeyRequest] Emitted key request for network ${short6(networkIdHash)}")
  }

  // ── Tip proof ──────────────────
  // For every network, publish a TipProof mutable with the own personal head and the
  // newest node seen.
  fun emitTipProof() {
    // Queued on the executor and not awaited; one entry is published per stored Network row.
    exec.submit {
      db.queryEach("SELECT IdHash FROM Network") { r ->
        val networkId = r.blobOrNull("IdHash") ?: return@queryEach
        // Null when this user has not authored on the network yet.
        val head = personalHeads[b64(networkId)]
        // The newest locally stored node of the network serves as newestSeen.
        val newest = db.queryFirst(
          "SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
          networkId,
        ) { rr -> rr.blobOrNull("IdHash") }
        // org.json drops a key put with a null value, so a missing head or newest node simply
        // leaves that field out.
        val obj = JSONObject().apply {
          put("type", "TipProof")
          put("networkId", b64(networkId))
          put("personalHead", head?.let { b64(it) })
          put("newestSeen", newest?.let { b64(it) })
        }
        // The topic is the UTF-8 bytes of "tips" followed by the network hash, giving one tip
        // topic per network.
        val tipTopic = "tips".toByteArray(Charsets.UTF_8) + networkId
        dictStore.createMutable(networkId, tipTopic, obj.toString().toByteArray(Charsets.UTF_8))
      }
    }
  }

  // ── Channel payload sealing ─────────────────────────────────
  // DM channels (type 0) are sealed with the DM ratchet session and group channels (type 1)
  // with the group session when one is available; otherwise the payload is encrypted with
  // the channel key.
  private fun channelType(channelId: ByteArray): Int? =
    db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", channelId) { it.longOf("Type").toInt() }

  private fun sealChannelPayload(channelId: ByteArray, effKey: ByteArray, json: String): DagPayloadEnvelope {
    val pt = json.toByteArray(Charsets.UTF_8)
    // Type 0 uses the DM session with the channel's other member, type 1 the group session for
    // this channel. If either step returns nothing, or the type is anything else, the code falls
    // through to the channel-key encryption below.
    when (channelType(channelId)) {
      0 -> {
        val peer = dmPeer(channelId)
        if (peer != null && sessions.hasDm(peer)) {
          sessions.dmSeal(peer, pt)?.let { (hdr, ct) ->
            return DagPayloadEnvelope(
              type = "ChannelMessage",
              channelIdHash = channelId,
              ratchetHeader = hdr,
              ciphertextBase64 = b64(ct),
            )
          }
        }
      }
      1 -> {
        sessions.groupSeal(channelId, pt)?.let { (hdr, ct) ->
          return DagPayloadEnvelope(
            type = "ChannelMessage",
            channelIdHash = channelId,
            ratchetHeader = hdr,
            ciphertextBase64 = b64(ct),
          )
        }
      }
    }
    // No session available: encrypt with the channel key.
    return DagPayloadEnvelope(
      type = "ChannelMessage",
      channelIdHash = channelId,
      ciphertextBase64 = CryptoManager.encryptPayloadGcm(effKey, json),
    )
  }

  internal fun openConversationPayload(env: DagPayloadEnvelope, sender: ByteArray): String? {
    val cid = env.channelIdHash ?: return null
    val hdr = env.ratchetHeader ?: return null
    val ct = unb64(env.ciphertextBase64 ?: return null) ?: return null
    // Envelopes without a ratchet header or ciphertext, or with undecodable base64, give null
    // here. Channel types other than 0 and 1 are never opened by a ratchet.
    val plain =
      when (channelType(cid)) {
        // group channel
        1 -> sessions.groupOpen(cid, sender, hdr, ct)
        // direct message channel
        0 -> dmPeer(cid)?.let { sessions.dmOpen(it, hdr, ct) }
        else -> null
      }
    return plain?.toString(Charsets.UTF_8)
  }

  // DM initiator: publish the DmRatchetSetup envelope.
  private fun initDmRatchetInitiator(peer: ByteArray, peerMcPub: ByteArray, channelId: ByteArray, networkIdHash: ByteArray) {
    // The key lookup returns this user's own McEliece key for its own hash and the peer's given
    // key for any other hash.
    val setup =
      sessions.establishDmInitiator(
        myUserHash, peer,
        { u -> if (u.contentEquals(myUserHash)) identity.mceliecePub else peerMcPub },
        { pub -> CryptoManager.encapsulateFor(pub) },
      )
    // The setup is addressed to the peer, so only that user's onDictEntryStored passes it on to
    // onDmRatchetSetup.
    val env = DagPayloadEnvelope("DmRatchetSetup", networkIdHash, channelId, peer, ciphertextBase64 = b64(sessions.encodeSetup(setup)))
    dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
  }

  // DmRatchetSetup received → establish the responder side of the DM ratchet with the initiator.
  private fun onDmRatchetSetup(env: DagPayloadEnvelope, initiator: ByteArray) {
    // A missing or undecodable setup is dropped with no log entry.
    val setupB64 = env.ciphertextBase64 ?: return
    val setup = try {
      sessions.decodeSetup(unb64(setupB64))
    } catch (e: Exception) {
      return
    }
    // Decapsulation uses this user's McEliece private key; the result only changes the log line
    // below.
    val ok =
      sessions.establishDmResponder(myUserHash, initiator, setup) { ct ->
        CryptoManager.decapsulate(ct, identity.mceliecePriv)
      }
    log("[DM] ${if (ok) "ratchet established with " else "ratchet setup failed from "}${short6(initiator)}")
  }

  // Group: create my sender seed once per channel and publish it encrypted with the channel key.
  private fun establishGroupSender(channelId: ByteArray, networkIdHash: ByteArray, channelKey: ByteArray) {
    // The set is in memory only, so one seed per channel is created for the life of this object.
    // Later calls for the same channel return at once.
    if (!myGroupSeeds.add(b64(channelId))) return
    // A fresh random 32-byte send seed, kept locally and published encrypted under the channel's
    // own key, so only holders of that key can read it.
    val seed = ByteArray(32).also(rng::nextBytes)
    sessions.setGroupSendSeed(channelId, myUserHash, seed)
    val env =
      DagPayloadEnvelope(
        "GroupRatchetSeed", networkIdHash, channelId,
        ciphertextBase64 = CryptoManager.encryptPayloadGcm(channelKey, b64(seed)),
      )
    // Published as an immutable entry without a target; every member's onDictEntryStored handles
    // it as a GroupRatchetSeed.
    dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
  }

  // GroupRatchetSeed received → store the sender's seed (decrypted with the channel key).
  private fun onGroupRatchetSeed(env: DagPayloadEnvelope, sender: ByteArray) {
    val cid = env.channelIdHash ?: return
    // This user's own seed, and seeds with an empty signer (which onDictEntryStored substitutes
    // for a null signer), are ignored.
    if (sender.contentEquals(myUserHash) || sender.isEmpty()) return
    // The first element of the pair is the channel's own key; a channel without one stops here.
    val (chanKey, _) = channelKeys(cid) ?: return
    val ct = env.ciphertextBase64 ?: return
    val seed = CryptoManager.decryptPayloadGcm(chanKey ?: return, ct) ?: return
    // Stores the decrypted seed as the receive seed for that sender on this channel, then answers
    // with this user's own send seed if it has not been published yet.
    sessions.setGroupRecvSeed(cid, sender, unb64(seed))
    // Publish my own sender seed for this channel if not done yet.
    chanKey?.let { resolveNetworkForChannel(cid)?.let { n -> establishGroupSender(cid, n, it) } }
  }

  // Peer hash of a DM channel = the ACL recipient that is not myself.
  private fun dmPeer(channelId: ByteArray): ByteArray? =
    db.queryFirst("SELECT UserHash FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash != ? LIMIT 1", arrayOf<Any>(channelId, myUserHash)) {
      it.blobOrNull("UserHash")
    }

  // ─── File transfer ───

  /** Offer a local file for transfer and return its encoded manifest. */
  fun offerFile(bytes: ByteArray): ByteArray = FileWire.encodeManifest(files.offer(bytes))

  /** Root hash of a local file's bytes. */
  fun fileHashOf(bytes: ByteArray): ByteArray = FileSync.manifest(bytes).root

  /** Start syncing a file only if its manifest auto-propagates; other files need an explicit [requestFile]. */
  fun autoAcceptAttachment(manifestBytes: ByteArray) {
    val m = try {
      FileWire.decodeManifest(manifestBytes)
    } catch (e: Exception) {
      return
    }
    // Only manifests flagged to auto-propagate that are not already held start downloading; a
    // decode failure is ignored.
    if (m.autoPropagates && !files.have(m.root)) {
      files.beginDownload(m)
      fileTick()
    }
  }

  /** Explicitly start syncing a file regardless of its auto-propagation flag. */
  fun requestFile(manifestBytes: ByteArray) {
    val m = try {
      FileWire.decodeManifest(manifestBytes)
    } catch (e: Exception) {
      return
    }
    // Skips files already held, regardless of the auto-propagation flag.
    if (!files.have(m.root)) {
      files.beginDownload(m)
      fileTick()
    }
  }

  /** Download progress of a file as a pair of chunk counts. */
  fun fileProgress(fileHash: ByteArray): Pair<Int, Int> = files.progress(fileHash)

  /** Assembled file bytes once the whole file is present, else null. */
  fun fileBytes(fileHash: ByteArray): ByteArray? = files.assembled(fileHash)

  /** Reap timed-out requests and request the next chunk batch for each active download. */
  fun fileTick() {
    exec.submit {
      // One timestamp is shared by the reaping and batching of every download in this tick.
      val now = System.currentTimeMillis()
      for (fh in files.activeDownloads()) {
        files.reap(fh, now, FILE_TIMEOUT_MS)
        val batch = files.nextBatch(fh, FILE_MAX_INFLIGHT, now)
        if (batch.isNotEmpty()) {
          // Chunk requests go to all peers as typed message 11, so any peer holding the file may
          // answer.
          broadcaster.broadcastTyped(11.toByte(), FileWire.encodeChunkRequest(fh, batch))
        }
      }
    }
  }

  /** Serve the requested chunks of a file we have to the requesting peer. */
  fun onFileRequest(peerId: String, payload: ByteArray) {
    exec.submit {
      val req = try {
        FileWire.decodeChunkRequest(payload)
      } catch (e: Exception) {
        return@submit
      }
      // Requests for files not held here are ignored; indexes that cannot be served are skipped
      // one by one.
      if (!files.have(req.first)) return@submit
      for (idx in req.second) {
        // Each chunk goes with its proof to the requesting peer only, as typed message 12.
        val (bytes, proof) = files.serve(req.first, idx) ?: continue
        broadcaster.sendTo(peerId, 12.toByte(), FileWire.encodeChunkData(req.first, idx, bytes, proof))
      }
    }
  }

  /** Absorb a received chunk; notify when the file completes, else chase the next batch. */
  fun onFileData(payload: ByteArray) {
    exec.submit {
      val cd = try {
        FileWire.decodeChunkData(payload)
      } catch (e: Exception) {
        return@submit
      }
      // Completion is checked before and after absorbing the chunk, so the listener fires once, on
      // the chunk that finishes the file.
      val wasComplete = files.isComplete(cd.fileHash)
      files.onChunkData(cd)
      // An incomplete file triggers another fileTick, which requests more chunks as earlier ones
      // arrive.
      if (!wasComplete && files.isComplete(cd.fileHash)) fileReadyListener?.invoke(cd.fileHash)
      else fileTick()
    }
  }

  // Called on the executor thread with the finished file's root hash.
  var fileReadyListener: ((ByteArray) -> Unit)? = null

  // ─── LoRa transport ───

  /** Split an outbound packet into LoRa fragments encoded as hex frames. */
  fun loRaOutbound(msgId: Int, packet: ByteArray): List<String> = LoRaBridge.fragment(msgId, packet).map { LoRaBridge.hexFrame(it) }

  /** Parse hex frames from a stream chunk; returns the packets completed by reassembly. */
  fun onLoRaFrame(streamChunk: String): List<ByteArray> = LoRaBridge.parseHexFrames(streamChunk).mapNotNull { loRaReassembler.offer(it) }

  // ─── Send ───

  /**
   * Seal [commands] with the channel's effective key and broadcast them inside the
   * channel's network. Returns false when the channel keys or network are unknown.
   */
  fun submitChannelTx(channelIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
    exec.submit<Boolean> {
      // A channel whose network is not stored, or whose network has no key, returns false.
      val (userKey, channelKey) = channelKeys(channelIdHash) ?: return@submit false
      val networkIdHash = resolveNetworkForChannel(channelIdHash) ?: return@submit false
      // The first key is the channel's own key and the second is the network key. With a channel
      // key, the effective key is derived from both; without one, as for public channels, the
      // network key is used alone.
      val effKey = userKey?.let { CryptoManager.deriveEffectiveChannelKey(channelKey, it) } ?: channelKey
      val json = DagTransactionCommand.listToJson(commands)
      // The plaintext JSON is passed as localPlaintext, so this user's projection and the node
      // commit in one transaction.
      buildAndBroadcast(networkIdHash, sealChannelPayload(channelIdHash, effKey, json), json)
      true
    }.get()

  /** Network-level command: plaintext apply + encrypted broadcast. */
  fun submitNetworkTx(networkIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
    exec.submit<Boolean> {
      // Without a stored network key nothing is applied and false is returned.
      val networkKey =
        db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf<Any>(networkIdHash)) {
          it.blobOrNull("AES256EncryptionKey")
        } ?: return@submit false
      val json = DagTransactionCommand.listToJson(commands)
      // The plaintext is applied to the local tables before anything is signed; if applying
      // throws, nothing is broadcast and the call returns false.
      try {
        db.transaction { handler.applyOwnPlaintext(json, myUserHash, now()) }
      } catch (e: Exception) {
        return@submit false
      }
      val env =
        DagPayloadEnvelope(
          "NetworkMessage", networkIdHash,
          ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, json),
        )
      // localPlaintext is null because the commands were already applied above.
      buildAndBroadcast(networkIdHash, env, null)
      true
    }.get()

  /**
   * Apply [commands] locally as plaintext, then broadcast them encrypted with each
   * network's key to every network that is not deleted.
   */
  fun submitPlaintextTx(commands: List<DagTransactionCommand>): Boolean =
    exec.submit<Boolean> {
      // Applied once locally, then one node is authored for each network that is not deleted.
      val json = DagTransactionCommand.listToJson(commands)
      try {
        db.transaction { handler.applyOwnPlaintext(json, myUserHash, now()) }
      } catch (e: Exception) {
        return@submit false
      }
      db.queryEach("SELECT IdHash FROM Network WHERE IsDeleted = 0", emptyArray<Any>()) { r ->
        val networkIdHash = r.blobOrNull("IdHash") ?: return@queryEach
        // Networks without a stored key are skipped; the call still returns true even if no
        // network receives a node.
        val networkKey =
          db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf<Any>(networkIdHash)) {
            it.blobOrNull("AES256EncryptionKey")
          } ?: return@queryEach
        val env =
          DagPayloadEnvelope(
            "NetworkMessage", networkIdHash,
            ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, json),
          )
        buildAndBroadcast(networkIdHash, env, null)
      }
      true
    }.get()

  fun registerNewcomer(newUserHash: ByteArray, uovPub: ByteArray, mceliecePub: ByteArray, userTxJson: String) {
    exec.submit {
      // The McEliece key hash is computed here rather than taken from the caller.
      val peerMceliecePubHash = Hashes.id(mceliecePub)
      // INSERT OR REPLACE overwrites any keys already stored for that user hash.
      db.exec(
        "INSERT OR REPLACE INTO User " +
        "(PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) " +
        "VALUES (?,?,?,?,?)",
        newUserHash, uovPub, mceliecePub, peerMceliecePubHash, now()
      )

      // The user transaction is applied as if authored by the newcomer; no DAG node is created for
      // it here.
      db.transaction {
        handler.applyOwnPlaintext(userTxJson, newUserHash, now())
      }
      nextLocalSeq()
    }
  }

  @Throws(InterruptedException::class, ExecutionException::class)
  fun applyNetworkKeys(inviterHash: ByteArray, bundleJson: String) {
    // Waits for the executor, so a failure while applying the bundle reaches the caller as the
    // ExecutionException declared above.
    exec.submit {
      db.transaction {
        handler.applyOwnPlaintext(bundleJson, inviterHash, now())
      }
      nextLocalSeq()
      // A newly learned network or channel key may let deferred payloads decrypt, so they are
      // retried right away.
      reapplyDeferred()
    }.get()
    // Runs after the keys are applied, on the caller's thread.
    broadcaster.onSyncTick()
  }

  fun createNetworkAndChannel(networkName: String, channelName: String) {
    exec.submit {
      createNetworkLocked(networkName, channelName)
    }
  }

  // Blocking form of createNetworkAndChannel, returning the new network id.
  fun createNetworkAndChannelBlocking(networkName: String, channelName: String): ByteArray =
    exec.submit(Callable { createNetworkLocked(networkName, channelName) }).get()

  // Runs on the ChatNode executor.
  private fun createNetworkLocked(networkName: String, channelName: String): ByteArray {
    // All identifiers and keys are random. Network and channel names are lowercased with spaces
    // replaced by hyphens, so "My Team" is stored as "my-team".
    val networkKey    = randomKey()
    val channelKey    = randomKey()
    val networkIdHash = randomIdHash()
    val channelIdHash = randomIdHash()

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
    // Only the full copy, applied locally, carries the channel key; the network key is likewise
    // only in networkCmd.
    channelCmd.data["AES256EncryptionKey"] = b64(channelKey)
    val channelAclCmd = cmd("ChannelACL",
      "ChannelIdHash" to b64(channelIdHash),
      "UserHash"      to b64(myUserHash),
      "Perms"         to 128L
    )
    val txFull = listOf(networkCmd, aclCmd, channelCmd, channelAclCmd)

    // The public copies match the full ones minus both AES keys. They are encrypted with the
    // network key, so holders of that key still do not learn the channel key from this node.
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

    try {
      db.transaction {
        handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now())
      }
    } catch (e: Exception) {
      // If the local apply fails, the generated id is still returned, but nothing has been
      // broadcast.
      return networkIdHash
    }

    // The creation node is this user's first node on the new network; with no stored parents it is
    // a genesis node.
    val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))
    val env = DagPayloadEnvelope("NetworkMessage", networkIdHash, ciphertextBase64 = encryptedTx)
    buildAndBroadcast(networkIdHash, env, localPlaintext = null)

    // If a profile row exists, it is published as a second node encrypted with the network key and
    // also projected locally.
    selfProfileCommand()?.let { profileCmd ->
      val profileJson = DagTransactionCommand.listToJson(listOf(profileCmd))
      val profileEnv  = DagPayloadEnvelope("NetworkMessage", networkIdHash,
        ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, profileJson))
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
    // Expiry is 24 hours, in milliseconds, after the current clock.
    val expiry  = now() + 24 * 60 * 60 * 1000L
    // The signed bytes are the inviter hash, the network hash, the little-endian expiry and one
    // perms byte; only the low 8 bits of networkPerms are signed, so 300 is signed as 44.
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
        // Expiry is checked before the signature, using the local clock.
        if (now() > expiry) return@Callable fail("Token expired.")

        // Rebuilds the same byte layout as buildInviteToken, so the signature check fails if any
        // field of the token was changed.
        val payload = inviterHash + networkIdHash + leLong(expiry) + byteArrayOf(perms.toByte())
        // The inviter hash must be the hash of the UOV key inside the token, so the key cannot be
        // swapped while the hash is kept.
        if (!inviterHash.contentEquals(Hashes.id(inviterUovPub)))
          return@Callable fail("Inviter hash mismatch.")
        if (!KeyCodec.uovVerify(inviterUovPub, payload, uovSig))
          return@Callable fail("Invalid invite signature!")

        // INSERT OR REPLACE stores the inviter's keys, overwriting any stored copy for that hash.
        db.exec(
          "INSERT OR REPLACE INTO User " +
          "(PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) " +
          "VALUES (?,?,?,?,?)",
          inviterHash, inviterUovPub, inviterMcEliecePub, Hashes.id(inviterMcEliecePub), now()
        )
        log("[Step] Invite verified — inviter identity OK ✓")
        // The inviter is now a known user, so quarantined nodes deferred only for an unknown
        // sender can be accepted.
        drainQuarantine()
        nextLocalSeq()

        val handshake = JSONObject().apply {
          put("InviterHash",           b64(inviterHash))
          put("NetworkIdHash",         b64(networkIdHash))
          put("Expiry",                expiry)
          put("NetworkPerms",          perms)
          put("UOVSig",                b64(uovSig))
          // listOfNotNull drops the profile command when no profile row exists; the user command
          // with the public keys is always present.
          val userCmds = listOfNotNull(selfUserCommand(), selfProfileCommand())
          put("UserTransaction", JSONArray(DagTransactionCommand.listToJson(userCmds)))
        }.toString()
        val env = DagPayloadEnvelope("InviteHandshake", plaintextJson = handshake)
        // Published as an immutable entry scoped to the network, so peers can learn this user's
        // keys through onUnknownSigner.
        dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
        log("[Action] Validated token. Prepped secure handshake.")
        handshake
      } catch (e: Exception) {
        log("[Invite] Malformed token: ${e.message}")
        null
      }
    }).get()
    // A sync tick is started only after a valid handshake, from the caller's thread.
    if (result != null) {
      broadcaster.onSyncTick()
    }
    return result
  }

  /** Stores a received handshake as an immutable entry for the network. */
  fun ingestHandshake(networkIdHash: ByteArray, handshakeJson: String) {
    // Queued and not awaited; the handshake JSON is wrapped without being checked here.
    exec.submit {
      val env = DagPayloadEnvelope("InviteHandshake", plaintextJson = handshakeJson)
      dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
    }
  }

  // ═════════════════════════════════════════════════════════════════════════
  // createDmChannel
  //
  // Creates a two-member channel of Type=0 between us and [targetUserHash],
  // with a DR ratchet bootstrap. We must be a member of the network and must
  // have the target's KEM public key in the local DB.
  // ═════════════════════════════════════════════════════════════════════════
  fun createDmChannel(networkIdHash: ByteArray, targetUserHash: ByteArray) {
    exec.submit { createDmLocked(networkIdHash, targetUserHash) }
  }

  // Blocking form; returns null whenever createDmLocked refuses.
  fun createDmChannelBlocking(networkIdHash: ByteArray, targetUserHash: ByteArray): ByteArray? =
    exec.submit<ByteArray?> { createDmLocked(networkIdHash, targetUserHash) }.get()

  private fun createDmLocked(networkIdHash: ByteArray, targetUserHash: ByteArray): ByteArray? {
    // 1. Club membership check
    val networkKey = db.queryFirst(
      "SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)
    ) { it.blobOrNull("AES256EncryptionKey") } ?: run { log("Not a member of that network."); return null }

    // 2. Permission check
    if (!myNetworkCanLocked(networkIdHash, 1)) {
      log("You lack permission to DM in this network.")
      return null
    }

    // 3. Target's KEM key must already be in our DB
    val peerMcPub = db.queryFirst(
      "SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?", arrayOf(targetUserHash)
    ) { it.blobOrNull("McEliecePublicKey") }
      ?: run { log("Target user's KEM key not yet cached."); return null }

    // 4. Build channel (Type=0 stable channel, not GM-DM)
    val channelEncKey = randomKey()
    val channelIdHash = randomIdHash()
    // Both members get the same perms value on the new channel.
    val perms         = 15L

    val chanFull = cmd("Channel",
      "IdHash"             to b64(channelIdHash), "NetworkIdHash"   to b64(networkIdHash),
      "CreatorHash"        to b64(myUserHash),    "Name"            to "dm",
      "DisplayName"        to "Direct Message",   "Purpose"         to "",
      "Type"               to 0L,                 "DefaultPerms"    to 0L,
      "AES256EncryptionKey" to b64(channelEncKey), "IsDeleted"      to 0L)
    // The public copy leaves out the channel key; only the full copy, applied locally and sent by
    // KeyDelivery, carries it.
    val chanPublic = cmd("Channel",
      "IdHash"          to b64(channelIdHash), "NetworkIdHash" to b64(networkIdHash),
      "CreatorHash"     to b64(myUserHash),    "Name"          to "dm",
      "DisplayName"     to "Direct Message",   "Purpose"       to "",
      "Type"            to 0L,                 "DefaultPerms"  to 0L,
      "IsDeleted"       to 0L)
    val acls = listOf(
      cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(myUserHash),    "Perms" to perms),
      cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(targetUserHash), "Perms" to perms),
    )
    // The ACL commands appear in both copies, so every network member sees who belongs to the
    // channel.
    val txFull: List<DagTransactionCommand> = listOf(chanFull) + acls
    val txPublic: List<DagTransactionCommand> = listOf(chanPublic) + acls

    // 5. Apply locally + broadcast the network-key-encrypted version
    try {
      db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now()) }
    } catch (e: Exception) { return null }

    val networkTxJson = DagTransactionCommand.listToJson(txPublic)
    val env = DagPayloadEnvelope(
      type         = "NetworkMessage",
      networkIdHash       = networkIdHash,
      ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, networkTxJson),
    )
    // The channel's existence is published under the network key before the ratchet setup and key
    // delivery are published.
    buildAndBroadcast(networkIdHash, env, null)

    // 6. Seed the DR ratchet (initiator side)
    initDmRatchetInitiator(targetUserHash, peerMcPub, channelIdHash, networkIdHash)

    // 7. Deliver the full channel transaction (with the channel AES key) to the target
    sendKeyDelivery(targetUserHash, txFull)

    log("[DM] bound to network ${short6(networkIdHash)} -> ${b64(channelIdHash)}")
    return channelIdHash
  }

  // ═════════════════════════════════════════════════════════════════════════
  // Chat
  // ═════════════════════════════════════════════════════════════════════════
  fun sendMessage(channelIdHash: ByteArray, message: String) {
    exec.submit {
      val k    = channelKeys(channelIdHash) ?: run { log("Channel or keys not found locally!"); return@submit }
      val nId  = resolveNetworkForChannel(channelIdHash) ?: return@submit
      // The first element is the channel key and the second the network key; the effective key is
      // derived from both when a channel key exists.
      val eff  = if (k.first != null) CryptoManager.deriveEffectiveChannelKey(k.second, k.first!!) else k.second
      // A random 16-byte post id; CreateAt and UpdateAt come from separate now() calls, so they
      // can differ by a millisecond.
      val pId  = ByteArray(16).also { rng.nextBytes(it) }
      val tx   = listOf(cmd("Post",
        "Id"            to b64(pId),       "ChannelIdHash"     to b64(channelIdHash),
        "UserHash"      to b64(myUserHash),"Message"           to message,
        "SystemMessage" to false,           "CreateAt"          to now(),
        "UpdateAt"      to now(),           "IsPinned"          to false,
        "IsEdited"      to false,           "IsDeleted"         to false))
      val tJson = DagTransactionCommand.listToJson(tx)
      buildAndBroadcast(nId, sealChannelPayload(channelIdHash, eff, tJson), tJson)
    }
  }

  fun modifyPost(channelIdHash: ByteArray, postId: ByteArray, newText: String?, isPinned: Boolean?, isDeleted: Boolean?) {
    exec.submit {
      val k   = channelKeys(channelIdHash) ?: run { log("Channel or keys not found locally!"); return@submit }
      val nId = resolveNetworkForChannel(channelIdHash) ?: return@submit
      val eff = if (k.first != null) CryptoManager.deriveEffectiveChannelKey(k.second, k.first!!) else k.second
      // IsEdited is always set to true; Message, IsPinned and IsDeleted are added only when the
      // caller passes them, so other fields stay as they were.
      val pd  = mutableMapOf<String, Any?>(
        "Id" to b64(postId), "ChannelIdHash" to b64(channelIdHash), "UpdateAt" to now(), "IsEdited" to true)
      if (newText   != null) pd["Message"]   = newText
      if (isPinned  != null) pd["IsPinned"]  = isPinned
      if (isDeleted != null) pd["IsDeleted"] = isDeleted
      val tJson = DagTransactionCommand.listToJson(listOf(DagTransactionCommand("Post", pd)))
      buildAndBroadcast(nId, sealChannelPayload(channelIdHash, eff, tJson), tJson)
    }
  }

  fun renameChannel(channelIdHash: ByteArray, newName: String) {
    exec.submit {
      // The channel must be stored locally, and its network must have a stored key.
      val chanCmd   = getChannelCommand(channelIdHash) ?: return@submit
      val networkId  = chanCmd.data["NetworkIdHash"]?.toString()?.let { unb64(it) } ?: return@submit
      val nk = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkId))
      { it.blobOrNull("AES256EncryptionKey") } ?: return@submit
      // Only DisplayName changes; Name is left as it was.
      val tx = listOf(cmd("Channel", "IdHash" to b64(channelIdHash), "DisplayName" to newName))
      val tJson = DagTransactionCommand.listToJson(tx)
      // The rename is applied locally first; if that throws, nothing is broadcast.
      try { db.transaction { handler.applyOwnPlaintext(tJson, myUserHash, now()) } } catch (_: Exception) { return@submit }
      val env = DagPayloadEnvelope(type = "NetworkMessage",
        networkIdHash       = networkId,
        ciphertextBase64 = CryptoManager.encryptPayloadGcm(nk, tJson))
      buildAndBroadcast(networkId, env, null)
    }
  }

  // ═════════════════════════════════════════════════════════════════════════
  // createChannel
  // ═════════════════════════════════════════════════════════════════════════
  fun createChannel(networkIdHash: ByteArray, name: String, type: Int = 3) {
    exec.submit { createChannelLocked(networkIdHash, name, type) }
  }

  /**
   * Blocking version — waits for the executor thread to finish and returns
   * the new channel idHash, or null on failure.
   */
  fun createChannelBlocking(networkIdHash: ByteArray, name: String, type: Int = 3): ByteArray? =
    exec.submit<ByteArray?> { createChannelLocked(networkIdHash, name, type) }.get()

  private fun createChannelLocked(networkIdHash: ByteArray, name: String, type: Int = 3): ByteArray? {
    val nk = db.queryFirst(
      "SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)
    ) { it.blobOrNull("AES256EncryptionKey") } ?: return null
    val cKey = randomKey()
    val cId  = randomIdHash()
    // Type 3 channels get default perms 7 and no channel key, so their messages use the network
    // key alone. Every other type gets default perms 0 and its own key, added only to the full
    // copy.
    val fullCmd = cmd("Channel",
      "IdHash"      to b64(cId),         "NetworkIdHash" to b64(networkIdHash),
      "CreatorHash" to b64(myUserHash),  "Name"          to name.lowercase().replace(" ", "-"),
      "DisplayName" to name,             "Purpose"       to "",
      "Type"        to type.toLong(), "DefaultPerms" to (if (type == 3) 0x7L else 0L),
      "IsDeleted"   to 0L)
    if (type != 3) fullCmd.data["AES256EncryptionKey"] = b64(cKey)
    val txFull   = listOf(fullCmd, cmd("ChannelACL",
      "ChannelIdHash" to b64(cId), "UserHash" to b64(myUserHash), "Perms" to 0x80L))
    // The broadcast copy matches the full copy minus the channel key, so network members learn the
    // channel and its creator ACL but not the key.
    val txPublic = listOf(cmd("Channel",
      "IdHash" to b64(cId), "NetworkIdHash" to b64(networkIdHash), "CreatorHash" to b64(myUserHash),
      "Name" to name.lowercase().replace(" ", "-"), "DisplayName" to name,
      "Purpose" to "", "Type" to type.toLong(), "DefaultPerms" to (if (type == 3) 0x7L else 0L),
      "IsDeleted" to 0L
    ), cmd("ChannelACL", "ChannelIdHash" to b64(cId), "UserHash" to b64(myUserHash), "Perms" to 0x80L))
    val tJsonFull   = DagTransactionCommand.listToJson(txFull)
    val tJsonPublic = DagTransactionCommand.listToJson(txPublic)
    // On a failed local apply, null is returned and nothing is broadcast.
    try { db.transaction { handler.applyOwnPlaintext(tJsonFull, myUserHash, now()) } } catch (_: Exception) { return null }
    val envNet = DagPayloadEnvelope(
      type = "NetworkMessage",
      networkIdHash = networkIdHash, ciphertextBase64 = CryptoManager.encryptPayloadGcm(nk, tJsonPublic)
    )
    buildAndBroadcast(networkIdHash, envNet, null)
    log("[Channel Created] '$name' (Type $type) -> ChannelID: ${b64(cId)}")
    return cId
  }

  // ═════════════════════════════════════════════════════════════════════════
  // createGm
  //
  // Creates a group-message channel with [members] on the executor thread.
  // ═════════════════════════════════════════════════════════════════════════
  fun createGm(networkIdHash: ByteArray, members: List<ByteArray>) {
    exec.submit { createGmLocked(networkIdHash, members) }
  }

  fun createGmBlocking(networkIdHash: ByteArray, members: List<ByteArray>): ByteArray? =
    exec.submit(Callable { createGmLocked(networkIdHash, members) }).get()

  private fun createGmLocked(networkIdHash: ByteArray, members: List<ByteArray>): ByteArray? {
    if (members.isEmpty()) { log("creategm needs at least one member"); return null }
    val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") }
    if (networkKey == null) { log("Not a member of that network."); return null }
    if (!myNetworkCanLocked(networkIdHash, 2)) { log("You lack permission to create GMs here."); return null }
    val channelKey = randomKey(); val channelId = randomIdHash(); val P = 15L
    // Members are deduplicated by base64 form because ByteArray equality is by identity; this user
    // is always included.
    val distinctMembers = (members + myUserHash).distinctBy { b64(it) }
    val chanFull = cmd("Channel", "IdHash" to b64(channelId), "NetworkIdHash" to b64(networkIdHash), "CreatorHash" to b64(myUserHash), "Name" to "gm", "DisplayName" to "Group", "Purpose" to "", "Type" to 1L, "DefaultPerms" to 0L, "AES256EncryptionKey" to b64(channelKey), "IsDeleted" to 0L)
    val chanPublic = cmd("Channel", "IdHash" to b64(channelId), "NetworkIdHash" to b64(networkIdHash), "CreatorHash" to b64(myUserHash), "Name" to "gm", "DisplayName" to "Group", "Purpose" to "", "Type" to 1L, "DefaultPerms" to 0L, "IsDeleted" to 0L)
    // Every member, this user included, gets the same perms.
    val acls = distinctMembers.map { cmd("ChannelACL", "ChannelIdHash" to b64(channelId), "UserHash" to b64(it), "Perms" to P) }
    val txFull = listOf(chanFull) + acls
    val txPublic = listOf(chanPublic) + acls
    try { db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now()) } } catch (e: Exception) { return null }
    buildAndBroadcast(networkIdHash, DagPayloadEnvelope("NetworkMessage", networkIdHash, ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))), null)
    // The full transaction, with the channel key, is sent to each hash in the list as given. This
    // user then publishes its group send seed under the new channel key.
    members.forEach { sendKeyDelivery(it, txFull) }; establishGroupSender(channelId, networkIdHash, channelKey)
    return channelId
  }

  fun grantChannel(channelIdHash: ByteArray, userHash: ByteArray, perms: Int) {
    exec.submit(Runnable {
      val chanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
      // A missing or non-Long Type is treated as 3; type 0 and 1 channels refuse membership
      // changes.
      val type = (chanCmd.data["Type"] as? Long) ?: 3L
      if (type == 0L || type == 1L) { log("Cannot change membership of DM/GM."); return@Runnable }
      val networkIdHash = unb64(chanCmd.data["NetworkIdHash"]?.toString() ?: return@Runnable) ?: return@Runnable
      val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") } ?: return@Runnable
      val tx = listOf(cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(userHash), "Perms" to perms.toLong()))
      val json = DagTransactionCommand.listToJson(tx)
      try { db.transaction { handler.applyOwnPlaintext(json, myUserHash, now()) } } catch (e: Exception) { return@Runnable }
      val env = DagPayloadEnvelope("NetworkMessage", networkIdHash, ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, json))
      buildAndBroadcast(networkIdHash, env, null)
      // The grantee receives the stored channel command, key included, plus the new ACL entry
      // through an encrypted KeyDelivery.
      sendKeyDelivery(userHash, listOf(chanCmd, tx[0]))
    })
  }

  fun revokeChannel(channelIdHash: ByteArray, userHash: ByteArray) {
    exec.submit(Runnable {
      val chanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
      val type = (chanCmd.data["Type"] as? Long) ?: 3L
      if (type == 0L || type == 1L) { log("Cannot change membership of DM/GM."); return@Runnable }
      // Public (type 3) channels refuse revocation, since their messages use the network key
      // alone.
      if (type == 3L) { log("Cannot revoke access from a Public channel. Convert to Private first."); return@Runnable }
      val oldKey = unb64(chanCmd.data["AES256EncryptionKey"]?.toString() ?: return@Runnable) ?: return@Runnable
      val networkIdHash = unb64(chanCmd.data["NetworkIdHash"]?.toString() ?: return@Runnable) ?: return@Runnable
      val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") } ?: return@Runnable
      val newKey = randomKey()
      // The full transaction keeps the old key as a previous key, installs a fresh key and zeroes
      // the user's perms; it is applied only locally.
      val txFull = listOf(cmd("PreviousChannelKeys", "IdHash" to b64(channelIdHash), "AES256EncryptionKey" to b64(oldKey)), cmd("Channel", "IdHash" to b64(channelIdHash), "AES256EncryptionKey" to b64(newKey)), cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(userHash), "Perms" to 0L))
      // The broadcast copy holds only the ACL change, so neither channel key is published on the
      // network.
      val txPublic = listOf(cmd("ChannelACL", "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(userHash), "Perms" to 0L))
      try { db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now()) } } catch (e: Exception) { return@Runnable }
      val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))
      buildAndBroadcast(networkIdHash, DagPayloadEnvelope("NetworkMessage", networkIdHash, ciphertextBase64 = encryptedTx), null)
      val remainingMembers = mutableListOf<ByteArray>()
      db.queryEach("SELECT UserHash FROM ChannelACL WHERE ChannelIdHash = ? AND Perms > 0", arrayOf(channelIdHash)) { r -> r.blobOrNull("UserHash")?.let(remainingMembers::add) }
      // Re-read the channel command after the apply so it carries the new key.
      val newChanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
      // Members are read after the apply, so the revoked user, now at 0, is left out; each
      // remaining member except this user gets the new channel command and the previous key.
      remainingMembers.forEach { if (!it.contentEquals(myUserHash)) sendKeyDelivery(it, listOf(newChanCmd, txFull[0])) }
    })
  }

  fun setChannelType(channelIdHash: ByteArray, newType: Int) {
    exec.submit(Runnable {
      val chanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
      val oldType = (chanCmd.data["Type"] as? Long) ?: 3L
      // Neither the old nor the new type may be 0 or 1. A missing Type counts as 3, and an
      // unchanged type returns without doing anything.
      if (oldType == 0L || oldType == 1L ||
        newType == 0 || newType == 1) {
        log("Cannot convert to/from DM or GM."); return@Runnable
      }
      if (oldType == newType.toLong()) return@Runnable
      val networkIdHash = unb64(chanCmd.data["NetworkIdHash"]?.toString() ?: return@Runnable) ?: return@Runnable
      val networkKey = db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf(networkIdHash)) { it.blobOrNull("AES256EncryptionKey") } ?: return@Runnable
      val txFull = java.util.ArrayList<DagTransactionCommand>()
      val txPublic = java.util.ArrayList<DagTransactionCommand>()
      val chanUpdateFull = cmd("Channel", "IdHash" to b64(channelIdHash), "Type" to newType.toLong())
      val chanUpdatePublic = cmd("Channel", "IdHash" to b64(channelIdHash), "Type" to newType.toLong())
      // Going public keeps the old key as a previous key, clears the channel key in both copies
      // and sets default perms to 7.
      if (newType == 3) {
        val oldKey = chanCmd.data["AES256EncryptionKey"]?.toString()?.let(::unb64)
        if (oldKey != null) txFull.add(cmd("PreviousChannelKeys", "IdHash" to b64(channelIdHash), "AES256EncryptionKey" to b64(oldKey)))
        chanUpdateFull.data["AES256EncryptionKey"] = null; chanUpdatePublic.data["AES256EncryptionKey"] = null
        chanUpdateFull.data["DefaultPerms"] = 7L; chanUpdatePublic.data["DefaultPerms"] = 7L
      } else {
        // The new key goes only into the full update; the broadcast copy omits it.
        val newKey = randomKey()
        // Any other target type gets a fresh key in the full copy only, with default perms 0 in
        // both copies.
        chanUpdateFull.data["AES256EncryptionKey"] = b64(newKey)
        chanUpdateFull.data["DefaultPerms"] = 0L; chanUpdatePublic.data["DefaultPerms"] = 0L
      }
      txFull.add(chanUpdateFull); txPublic.add(chanUpdatePublic)
      try { db.transaction { handler.applyOwnPlaintext(DagTransactionCommand.listToJson(txFull), myUserHash, now()) } } catch (e: Exception) { return@Runnable }
      val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, DagTransactionCommand.listToJson(txPublic))
      buildAndBroadcast(networkIdHash, DagPayloadEnvelope("NetworkMessage", networkIdHash, ciphertextBase64 = encryptedTx), null)
      // Only a change to type 2 sends the key: members with positive perms, other than this user,
      // receive the updated channel command.
      if (newType == 2) {
        val members = java.util.ArrayList<ByteArray>()
        db.queryEach("SELECT UserHash FROM ChannelACL WHERE ChannelIdHash = ? AND Perms > 0", arrayOf(channelIdHash)) { r -> r.blobOrNull("UserHash")?.let(members::add) }
        val currentChanCmd = getChannelCommand(channelIdHash) ?: return@Runnable
        members.forEach { if (!it.contentEquals(myUserHash)) sendKeyDelivery(it, listOf(currentChanCmd)) }
      }
    })
  }

  // =========================================================================
  // Networks
  // =========================================================================

  /** Convenience (re-)add a member to a Network with the given perms. */
  fun addNetworkMember(networkIdHash: ByteArray, userHash: ByteArray, perms: Int) {
    exec.submit {
      val srvCmd = getNetworkCommand(networkIdHash) ?: return@submit
      // The key comes from the stored network command, so a network without a stored key stops
      // here.
      val networkKey = srvCmd.data["AES256EncryptionKey"]?.let { unb64(it.toString()) }
        ?: return@submit
      val tx = listOf(cmd("NetworkACL",
        "NetworkIdHash" to b64(networkIdHash), "UserHash" to b64(userHash), "Perms" to perms.toLong()))
      val json = listToJson(tx)
      try { db.transaction {
        handler.applyOwnPlaintext(json, myUserHash, now())
        } } catch (_: Exception) { return@submit }
      val encryptedTx = CryptoManager.encryptPayloadGcm(networkKey, json)
      val env = DagPayloadEnvelope(type = "NetworkMessage", networkIdHash = networkIdHash,
        ciphertextBase64 = encryptedTx)
      buildAndBroadcast(networkIdHash, env, null)
      // The member receives the full network command, key included, plus its ACL entry.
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
      // The rotation is applied locally in the order previous key, new key, revoke, so the old key
      // is saved before the network row gets the new one.
      try { db.transaction { handler.applyOwnPlaintext(listToJson(txFull), myUserHash, now()) } }
      catch (_: Exception) { return@submit }
      // Build the old-key revocation DAG node
      val encryptedTx = CryptoManager.encryptPayloadGcm(oldKey, jsonRevoke)
      // The revocation node is encrypted with the old key, so anyone holding only that key,
      // including the revoked user, can still read it.
      val env = DagPayloadEnvelope(type = "NetworkMessage", networkIdHash = networkIdHash,
        ciphertextBase64 = encryptedTx)
      buildAndBroadcast(networkIdHash, env, null)
      // For each remaining (still-permitted) member, send [Network, PreviousNetworkKeys]
      val remainingMembers = mutableListOf<ByteArray>()
      // Read after the apply, so the revoked user, now at 0 perms, is excluded.
      db.queryEach("SELECT UserHash FROM NetworkACL WHERE NetworkIdHash = ? AND Perms > 0", arrayOf(networkIdHash)) { r ->
        r.blobOrNull("UserHash")?.let { remainingMembers.add(it) }
      }
      // Re-read the network command, which now carries the new key
      val newSrvCmd = getNetworkCommand(networkIdHash) ?: return@submit
      for (memberHash in remainingMembers) {
        if (memberHash.contentEquals(myUserHash)) continue // skip self
        // Each remaining member except this user receives the network command with the new key
        // plus the PreviousNetworkKeys entry.
        sendKeyDelivery(memberHash, listOf(newSrvCmd, txFull[0]))
      }
    }
  }

  /** Deliver a batch of transactions to a target user via McEliece-encapsulated KeyDelivery. */
  private fun sendKeyDelivery(targetUserHash: ByteArray, cmds: List<DagTransactionCommand>) {
    // Users without a stored McEliece key are skipped with a log line, and nothing is sent.
    val peerMcPub = db.queryFirst("SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?",
      arrayOf(targetUserHash)) { r -> r.blobOrNull("McEliecePublicKey") }
    if (peerMcPub == null) {
      log("[KeyDelivery] Target ${short6(targetUserHash)} has no cached McEliece key. Skipping E2E delivery.")
      return
    }
    val json = listToJson(cmds)
    // A fresh encapsulation is made for each delivery; the shared secret from it is the AES key
    // for the command list.
    val (ct, masterKey) = CryptoManager.encapsulateFor(peerMcPub)
    val encryptedTx = CryptoManager.encryptPayloadGcm(masterKey, json)
    val env = DagPayloadEnvelope(type = "KeyDelivery", targetUserHash = targetUserHash,
      mcelieceCiphertext = ct, ciphertextBase64 = encryptedTx)
    // Track the KeyDelivery as an immutable dictionary entry keyed by the network hash
    val srvHash = cmds.firstOrNull { it.data.containsKey("NetworkIdHash") }?.data?.get("NetworkIdHash") as? String
        ?: cmds.firstOrNull { it.table == "Network" }?.data?.get("IdHash") as? String
    // The network is taken from the first command with a NetworkIdHash field, otherwise from a
    // Network command's IdHash. When neither exists, nothing is published.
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
      // Inner join: a channel whose network is not stored gives null, as does a network without a
      // key. The channel key alone may be null, as for public channels.
      r.blobOrNull("ChanKey") to srv
    }

  // =========================================================================
  // Status / inspection
  // =========================================================================

  fun status(): String = exec.submit<String> {
    // Runs on the executor and blocks the caller, so every count is read in one consistent pass.
    val sb = StringBuilder("=== NODE STATUS ===\n")
    sb.append("My UserHash: ${b64(myUserHash)}\n\n[Known Users]\n")
    db.queryEach("SELECT PublicKeyHash FROM User", emptyArray()) { r -> sb.append(" - ${b64(r.blobOrNull("PublicKeyHash")!!)}\n") }
    sb.append("\n[Known Networks]\n")
    db.queryEach("SELECT IdHash, DisplayName FROM Network", emptyArray()) { r -> sb.append(" - ${r.strOrNull("DisplayName")} (${b64(r.blobOrNull("IdHash")!!)})\n") }
    sb.append("\n[Known Channels]\n")
    db.queryEach("SELECT IdHash, DisplayName, Type FROM Channel", emptyArray()) { r -> sb.append(" - ${r.strOrNull("DisplayName")} [Type ${r.intOf("Type")}] (${b64(r.blobOrNull("IdHash")!!)})\n") }
    sb.append("\n[Recent Posts (last 5)]\n")
    db.queryEach("SELECT Id, ChannelIdHash, Message, IsPinned FROM Post ORDER BY CreateAt DESC LIMIT 5", emptyArray()) { r -> sb.append(" - ${if(r.intOf("IsPinned")==1) "[PINNED] " else ""}${r.strOrNull("Message")} (PostId ${b64(r.blobOrNull("Id")!!)}, Chan ${short6(r.blobOrNull("ChannelIdHash")!!)}...)\n") }
    // Deferred-decrypt counts DAG rows still at Applied = 0; Tips counts kind 1 dictionary entries
    // whose value mentions TipProof.
    val q = db.queryFirst("SELECT COUNT(*) AS c FROM DAGQuarantine", emptyArray()) { r -> r.longOf("c") } ?: 0
    val d = db.queryFirst("SELECT COUNT(*) AS c FROM DAG WHERE Applied = 0", emptyArray()) { r -> r.longOf("c") } ?: 0
    val dictCount = db.queryFirst("SELECT COUNT(*) AS c FROM SharedDictionary", emptyArray()) { r -> r.longOf("c") } ?: 0
    val tipCount = db.queryFirst("SELECT COUNT(*) AS c FROM SharedDictionary WHERE Kind = 1 AND Value LIKE '%TipProof%'", emptyArray()) { r -> r.longOf("c") } ?: 0
    sb.append("\n[Quarantined]: $q   [Deferred-decrypt]: $d   [Dict Entries]: $dictCount (Tips: $tipCount)\n===================")
    sb.toString()
  }.get()

  /** Permission check that runs on the executor thread. */
  private fun myNetworkCanLocked(networkIdHash: ByteArray, bit: Int): Boolean {
    // The LEFT JOIN keeps the network row even when this user has no ACL row; a network not stored
    // locally returns false.
    val row = db.queryFirst("SELECT s.CreatorHash, s.DefaultPerms, acl.Perms AS AclPerms FROM Network s LEFT JOIN NetworkACL acl ON s.IdHash = acl.NetworkIdHash AND acl.UserHash = ? WHERE s.IdHash = ?",
      arrayOf(myUserHash, networkIdHash)) {
      r -> Triple(r.blobOrNull("CreatorHash"), r.intOf("DefaultPerms"), r.intOf("AclPerms"))
    } ?: return false
    val creator = row.first
    // Default and ACL perms are combined by bitwise OR. For example, defaults 0b0011 with ACL
    // 0b0100 give 0b0111.
    val rawPerms = (row.second or row.third)
    // Creator status is true only when the stored CreatorHash equals this user's hash.
    return DagPerms.canNetwork(rawPerms, creator != null && creator.contentEquals(myUserHash), bit)
  }

  /**
   * Does this node hold the given per-Network permission? The network's default
   * perms and this node's ACL perms are combined; whether this node is the
   * network's creator is passed to the check as well.
   */
  fun myNetworkCan(networkIdHash: ByteArray, bit: Int): Boolean =
      exec.submit<Boolean> { myNetworkCanLocked(networkIdHash, bit) }.get()

  fun close() {
    // The close is queued behind tasks already submitted, and shutdown refuses new tasks, so
    // submitting work after close() throws RejectedExecutionException.
    exec.submit { db.close() }; exec.shutdown()
  }
}

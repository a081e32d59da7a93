package com.brarator.chat.dagchat.dag

import android.content.Context
import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.dagchat.crypto.Identity
import com.brarator.chat.dagchat.crypto.sha256
import com.brarator.chat.protocol.FileTransfer
import com.brarator.chat.protocol.Hashes
import com.brarator.chat.protocol.LoRaBridge
import com.brarator.chat.protocol.RatchetSessions
import com.brarator.chat.protocol.TelaNode
import com.brarator.chat.protocol.WireWriter
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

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
    val c = AtomicLong(0);
    { c.incrementAndGet() }
  },
) {

  private val exec: ExecutorService = Executors.newSingleThreadExecutor()
  private val db = DagDatabase(context, dbName)
  private val handler = DagPayloadHandler(db, log, nextLocalSeq) { netHash -> emitKeyRequest(netHash) }
  lateinit var identity: Identity
    private set
  private val rng = SecureRandom()

  val sessions = RatchetSessions()
  val files = FileTransfer()

  var inviteHandshakeListener: ((DagPayloadEnvelope) -> Unit)? = null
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
  private val FILE_TIMEOUT_MS = 8000L
  /** Inbound LoRa fragment reassembler. */
  private val loRaReassembler = LoRaBridge.Reassembler()

  init {
    // The constructor blocks until the identity is loaded or created on the DB thread, because
    // DictStore below needs identity and every DB access runs on this single executor.
    exec.submit { bootstrapIdentity() }.get()
    handler.conversationDecryptor = ::decryptConversation
    dictStore = DictStore(
      db, identity,
      broadcast = { type, payload -> broadcaster.broadcastTyped(type, payload) },
      unicast = { peer, type, payload -> broadcaster.sendTo(peer, type, payload) },
      onAccepted = { entry -> onDictEntryStored(entry) },
      onReject = { entry -> onUnknownSigner(entry) },
      log = log,
    )
  }

  /** The local user's hash. */
  val myUserHash: ByteArray get() = identity.userHash

  // ── identity bootstrap ───────────────────────────────────────────────────

  private fun bootstrapIdentity() {
    val existing = db.queryFirst(
        "SELECT PublicKeyHash, UOVPrivateKey, McEliecePrivateKey FROM PrivateUser LIMIT 1"
    ) { arrayOf(it.blobOrNull("PublicKeyHash")!!,
                it.blobOrNull("UOVPrivateKey")!!,
                it.blobOrNull("McEliecePrivateKey")!!) }
    if (existing != null) {
      // Throws if the PrivateUser row has no matching User row.
      val pub = db.queryFirst(
          "SELECT UOVPublicKey, McEliecePublicKey FROM User WHERE PublicKeyHash = ?",
          existing[0]) { arrayOf(it.blobOrNull("UOVPublicKey")!!,
                                  it.blobOrNull("McEliecePublicKey")!!) }!!
      // Argument order is UOV public, UOV private, McEliece public, McEliece private.
      identity = Identity.fromBlobs(pub[0], existing[1], pub[1], existing[2])
      // Seed personalHeads from existing self-authored DAG entries.
      db.queryEach(
          "SELECT NetworkIdHash, IdHash FROM DAG WHERE UserHash = ? ORDER BY Timestamp ASC",
          identity.userHash
      ) { row ->
        val nh = b64(row.blobOrNull("NetworkIdHash") ?: return@queryEach) ?: return@queryEach
        // Rows come oldest first, so the last write per network wins and the newest self-authored
        // node becomes that network's head.
        personalHeads[nh] = row.blobOrNull("IdHash")!!
      }
    } else {
      identity = Identity.generate()
      db.exec(
          "INSERT INTO User (PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) VALUES (?,?,?,?,?)",
          identity.userHash, identity.uovPub, identity.mceliecePub,
          identity.mceliecePubHash, now())
      db.exec(
          "INSERT INTO PrivateUser (PublicKeyHash, UOVPrivateKey, McEliecePrivateKey) VALUES (?,?,?)",
          identity.userHash, identity.uovPriv, identity.mceliecePriv)
      log("[Identity] Generated new identity ${short6(identity.userHash)}")
    }
  }

  /** Run a read on the DB executor (safe from a non-DB thread). */
  fun <T> read(block: (DagDatabase) -> T): T = exec.submit<T> { block(db) }.get()

  // Null when the peer is not a known User.
  fun peerMcEliecePub(peerHash: ByteArray): ByteArray? = read { db ->
    db.queryFirst("SELECT McEliecePublicKey FROM User WHERE PublicKeyHash = ?", peerHash)
    { it.blobOrNull("McEliecePublicKey") }
  }

  fun transitEncapsulate(peerMcPub: ByteArray): Pair<ByteArray, ByteArray> =
      CryptoManager.encapsulateFor(peerMcPub)

  fun transitDecapsulate(ct: ByteArray): ByteArray =
      CryptoManager.decapsulate(ct, identity.mceliecePriv)

  // ── wire codec for replication ───────────────────────────────────────────

  private fun currentParents(networkIdHash: ByteArray): Pair<ByteArray?, ByteArray?> {
    val nh = b64(networkIdHash)
    val father = personalHeads[nh]
    // Mother is the newest node in the network by any author. Father is this user's own head
    // there. Either is null when there is no such node, for example on a first post.
    val mother = db.queryFirst(
        "SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
        networkIdHash
    ) { it.blobOrNull("IdHash") }
    return mother to father
  }

  // ── helpers ──────────────────────────────────────────────────────────────

  private fun randomIdHash(): ByteArray { val b = ByteArray(16); rng.nextBytes(b); return sha256(b) }
  private fun randomKey(): ByteArray { val b = ByteArray(32); rng.nextBytes(b); return b }
  private fun now() = System.currentTimeMillis()
  // Little-endian, low byte first: 0x0102 gives [0x02, 0x01, 0, 0, 0, 0, 0, 0].
  private fun leLong(v: Long): ByteArray { val o = ByteArray(8); for (i in 0..7) o[i] = ((v shr (i * 8)) and 0xFF).toByte(); return o }

  private fun nodeContent(ts: Long, networkIdHash: ByteArray?, mother: ByteArray?, father: ByteArray?,
                          userHash: ByteArray?, payload: String?): ByteArray {
    // A null payload hashes the same as an empty string.
    val payloadBytes = payload?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    // Throws if userHash or networkIdHash is null, so callers must check both first, as dagIdOf
    // does.
    return TelaNode.contentToSign(
        TelaNode(userHash!!, networkIdHash!!, ts, mother, father, payloadBytes))
  }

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

  private fun decodeNode(bytes: ByteArray): DagNodePacket? = try {
    DagNodePacket.decodeWire(
        bytes,
        { h -> resolveUserHint(h) },
        { h -> resolveNetworkHint(h) },
    )
  } catch (ignored: Exception) { null }

  private fun frameNodes(list: List<DagNodePacket>): ByteArray {
    val w = WireWriter()
    // The frame is the node count as a uvarint, then each node's wire bytes with a length prefix.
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
    val pkt = decodeNode(payload) ?: return
    handleIncoming(pkt)
  }

  /** Frontier (heads with NO children) per locally known network. */
  fun dagFrontier(): List<Pair<ByteArray, List<ByteArray>>> = read { db ->
    val heads = LinkedHashMap<String, Pair<ByteArray, MutableList<ByteArray>>>()
    // A frontier node is one that no stored node names as Mother or Father.
    db.queryEach(
        "SELECT NetworkIdHash, IdHash FROM DAG d WHERE NOT EXISTS " +
        "(SELECT 1 FROM DAG c WHERE c.Mother = d.IdHash OR c.Father = d.IdHash)"
    ) { row ->
      val nh = row.blobOrNull("NetworkIdHash") ?: return@queryEach
      val id = row.blobOrNull("IdHash") ?: return@queryEach
      // Grouped by base64 because ByteArray keys compare by identity, not content.
      heads.getOrPut(b64(nh)) { nh to mutableListOf() }.second.add(id)
    }
    // LinkedHashMap keeps networks in the order the query first returned them.
    heads.values.map { (nh, ids) -> nh to ids.toList() }
  }

  /** Whether we already store this node. */
  fun dagHas(id: ByteArray): Boolean = read { _ -> dagExists(id) }

  /** JSON bytes of one stored node, with its IdHash set. Null if unknown. */
  fun dagNodeBytes(id: ByteArray): ByteArray? = read { _ ->
    getPacket(id)?.let { packet ->
      packet.idHash = id
      packet.toJson()?.toByteArray(Charsets.UTF_8)
    }
  }

  /** Compute the packet id (content hash) from encoded node bytes, or null if
   *  malformed or lacking a network or user hash. */
  fun dagIdOf(bytes: ByteArray): ByteArray? = try {
    // Input is JSON, not the wire format. The id is recomputed from the fields, and any IdHash
    // already in the JSON is ignored.
    val p = DagNodePacket.fromJson(String(bytes, Charsets.UTF_8))
    if (p.networkIdHash != null && p.userHash != null) {
      computeIdHash(p.timestamp, p.networkIdHash, p.mother, p.father, p.userHash, p.payload)
    } else null
  } catch (ignored: Exception) { null }

  /** Parent ids (mother/father) from encoded node bytes; empty if malformed. */
  fun dagParents(bytes: ByteArray): List<ByteArray> = try {
    val p = DagNodePacket.fromJson(String(bytes, Charsets.UTF_8))
    listOfNotNull(p.mother, p.father)
  } catch (ignored: Exception) { emptyList() }

}

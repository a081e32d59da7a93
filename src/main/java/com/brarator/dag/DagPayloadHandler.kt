/*
 * Applies signed DAG payload envelopes to local state. applyEnvelope first maps the signing device
 * to a person through the PersonDevice roster. It then dispatches on the envelope type, checking
 * that the network or channel the envelope names belongs to the node's own network. Network
 * messages and ordinary channel messages are decrypted by open with EpochKeys material.
 * Conversation messages are decrypted by openRatchet with one-shot keys from the RatchetStore.
 * Either kind of decrypted JSON goes to applyCommands. KeyDelivery envelopes addressed to this
 * device are unwrapped with its KEM private keys into EpochKeys, which seal then uses for outgoing
 * payloads. Callers set foldingNode around the folding of a node so that ratchet plaintexts are
 * cached per node.
 */
package com.brarator.dag

import com.brarator.platform.Platform
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptoManager
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.Ratchet
import com.brarator.protocol.RingProtocol
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.protocol.unb64

class DagPayloadHandler(
  private val db: DagDatabase,
  private val keys: KeyStore,

  /** The key material the handler decrypts and distributes with. */
  private val epochs: EpochKeys,

  /** This device's UserHash - for reading what was sent to it. */
  private val myHash: () -> ByteArray,
  private val log: (String) -> Unit,
  private val nextLocalSeq: () -> Long,
) {
  companion object {
    /**
     * 86,400,000 ms is exactly 24 hours.
     */
    const val KemRotationIntervalMs = 86_400_000L

    const val MaxDisplayName = 64
    const val MaxUsername = 32

        private val TimestampedTables: HashSet<String>
        private val LocalSeqTables: HashSet<String>

    private val EventTables = hashSetOf(
      "Network",
      "NetworkACL",
      "Channel",
      "ChannelACL",
      "ChannelFollow",
      "MemberName",
    )

        fun isValidUsername(name: String?): Boolean {
            // Accepts 1 to 32 characters whose first passes isAsciiLetterLower or isAsciiDigit;
            // "a.b" passes, ".ab" and "Ab" fail.
            if ((name == null) || (name.length <= 0) || (name.length > 32) || (name[0].isAsciiLetterLower() or name[0].isAsciiDigit()) == false) return false
            return name.all { c -> c.isAsciiLetterLower() || c.isAsciiDigit() || (c == '.') || (c == '_') || (c == '-') }
        }

        private fun raised(newPerms: Int, currentPerms: Int): Int {
            // Bits in newPerms that current lacks, with negative current treated as 0: current -1,
            // new 5 gives 5; current 6, new 7 gives 1.
            return maxOf(0, currentPerms).inv() and newPerms
        }

        private fun getHash(data: Map<String, Any?>, key: String): ByteArray? {
            return JsonUtil.toBytes(data.get(key))
        }

        // Like get, but a missing key is an error; a present null value is returned as is.
        @Suppress("UNCHECKED_CAST")
        private fun <V> req(map: Map<String, V>, key: String): V {
            if (!map.containsKey(key)) {
                throw NoSuchElementException("The given key '" + key + "' was not present in the dictionary.")
            }
            return map.get(key) as V
        }
        /** Extension forms of [req] and [isValidUsername]. */
        @JvmName("reqOf") private fun <V> Map<String, V>.req(key: String): V = req(this, key)
        @JvmName("isValidUsernameOf") private fun String?.isValidUsername(): Boolean = isValidUsername(this)

        private fun longOrFallback(
            row: Map<String, Any?>?,
            column: String, @Suppress("SameParameterValue") fallback: Long
        ): Long {
            // A null row, a missing column or a non-Long value all yield the fallback.
            val v = row?.get(column) as? Long
            return if (v != null) v else fallback
        }

        private fun text(row: Map<String, Any?>?, column: String): String {
            val s = row?.get(column) as? String
            // A null row, a missing column or a non-String value fall back to the empty string.
            return if (s != null) s else ""
        }

        init {
            TimestampedTables = hashSetOf(
                "UserProfile",
                "Network",
                "Channel",
                "Post"
            )
            // Network rows receive TimestampChanged but no LocalSeq, while UserProfile, Channel
            // and Post receive both.
            LocalSeqTables = hashSetOf("UserProfile", "Channel", "Post")
        }
  }

  // ── Verification ───────────────────────────────────────────────────────
  /** The node being folded; while set, opened ratchet plaintexts are cached under it. */
  var foldingNode: ByteArray? = null

    /** Invoked with the sender, the scope and, when the ring shows it, the
     *  evidence (entry index, link key) when a keyring naming us does not verify. */
    var onBadKeyring: ((ByteArray, ByteArray, Pair<Int, ByteArray>?) -> Unit)? = null

  /** One-shot ratchet keys for conversation messages. */
  var ratchets: RatchetStore? = null

    // Channels created by the transaction currently being applied; cleared at the start of each one.
    val channelsCreatedInThisNode = HashSet<String>()

  /** Verify an envelope signature via the UoV key of [userHash]. */
  fun verifySignatures(content: ByteArray, userHash: ByteArray, uovSignature: ByteArray): Boolean {
    // A user with no stored UoV key fails verification instead of throwing.
    val uovPub = keys.uovOf(userHash) ?: return false
    return KeyCodec.uovVerify(uovPub, content, uovSignature)
  }

  // ── Dispatch ───────────────────────────────────────────────────────────
  /** Apply one envelope signed by [signer] on a node of [nodeNetwork]. */
  @Throws(MissingDependencyException::class)
  fun applyEnvelope(
    env: DagPayloadEnvelope,
    signer: ByteArray,
    dagTimestamp: Long,
    nodeNetwork: ByteArray,
  ): ApplyOutcome {
    // A Devices statement is handled before the signer is resolved to a person
    if (env.type == "Devices") {
      // A Devices statement counts only when it names this node's own network and parses. Devices
      // it drops then mark the network's scopes stale as of the node's timestamp.
      if (nodeNetwork.contentEquals(env.networkIdHash) && DeviceStatement.fromEnvelopeJson(env.plaintextJson) != null) {
        markStaleForRemovedDevices(nodeNetwork, dagTimestamp)
        return ApplyOutcome.Applied
      }
      return ApplyOutcome.Rejected
    }

    // The signer is resolved at the node's DAG timestamp, so a device removed before that time is
    // rejected even if it was valid earlier.
    val senderHash = personOf(nodeNetwork, signer, dagTimestamp)
    if (senderHash == null) {
      log("[Security Block] ${short6(signer)} is not (or no longer) a device of anyone in ${short6(nodeNetwork)}")
      return ApplyOutcome.Rejected
    }

    return when (env.type) {
      "NetworkMessage" -> {
        // A node of one network cannot carry a message sealed for another, even if this device
        // holds that other network's key.
        if (!nodeNetwork.contentEquals(env.networkIdHash)) {
          log("[Security Block] NetworkMessage names a different network than its node")
          ApplyOutcome.Rejected
        } else {
          // open returns an outcome together with the plaintext. When the plaintext is null, that
          // outcome (Rejected or Locked) is passed up unchanged.
          val (s, pt) = open(nodeNetwork, env)
          if (pt == null) {
            s
          } else {
            commands(pt, senderHash, dagTimestamp, nodeNetwork)
          }
        }
      }

      "ChannelMessage" -> {
        val ch = env.channelIdHash

        if (ch == null) {
          ApplyOutcome.Rejected
        } else {
          val row = db.queryFirst(
            "SELECT NetworkIdHash, Type FROM Channel WHERE IdHash = ?",
            ch
          ) { Pair(it.blobOrNull("NetworkIdHash")!!, it.intOf("Type")) }

          // The channel row is unknown. If any key material for this network is held, the result
          // is Deferred so the message can be retried once the Channel row exists. With no network
          // key at all, the result is Locked.
          if (row == null) {
            if (hasNetworkKey(nodeNetwork)) {
              ApplyOutcome.Deferred
            } else {
              ApplyOutcome.Locked
            }
          } else {
            val (chNet, chType) = row
            if (!chNet.contentEquals(nodeNetwork)) {
              log("[Security Block] ChannelMessage for a channel of another network")
              ApplyOutcome.Rejected
            } else {
              // Channel type 3 is sealed under the network's key
              val scope = if (chType == 3) {
                nodeNetwork
              } else {
                ch
              }
              val conversation = DagChannelKind.isConversation(chType)
              // Conversation channels require a ratchet header and all other channels forbid one.
              // A mismatch in either direction is rejected before any decryption.
              if (conversation != (env.ratchetHeader != null)) {
                log(
                  if (conversation) {
                    "[Security Block] conversation message without a ratchet header"
                  } else {
                    "[Security Block] ratchet header outside a conversation"
                  },
                )
                ApplyOutcome.Rejected
              } else {
                val (s, pt) = if (conversation) {
                  // The device key (signer), not the person hash, is passed, because ratchet
                  // chains are recorded per writing device in ConversationKey.
                  openRatchet(scope, env, signer)
                } else {
                  open(scope, env)
                }

                if (pt == null) {
                  s
                } else {
                  commands(
                    pt,
                    senderHash,
                    dagTimestamp,
                    nodeNetwork,
                    ch,
                  )
                }
              }
            }
          }
        }
      }

      "Objection" -> {
        // An Objection only has its network checked here; nothing is decrypted or written for it.
        if (nodeNetwork.contentEquals(env.networkIdHash)) {
          ApplyOutcome.Applied
        } else {
          ApplyOutcome.Rejected
        }
      }

      "Keyring" -> {
        if (nodeNetwork.contentEquals(env.networkIdHash)) {
          applyKeyring(env, senderHash, signer, nodeNetwork, dagTimestamp)
        } else {
          ApplyOutcome.Rejected
        }
      }

      "KeyDelivery" -> {
        if (nodeNetwork.contentEquals(env.networkIdHash)) {
          applyKeyDelivery(env, senderHash, nodeNetwork)
        } else {
          ApplyOutcome.Rejected
        }
      }

      else -> {
        log("[Security Block] unknown envelope type '${env.type ?: "null"}'")
        ApplyOutcome.Rejected
      }
    }
  }

  /** Whether any key material is held for network. */
  private fun hasNetworkKey(network: ByteArray): Boolean = epochs.hasAny(network)

  /** Decrypt envelope under the epoch its KeyId names. Locked = unknown epoch. */
  private fun open(scope: ByteArray, env: DagPayloadEnvelope): Pair<ApplyOutcome, String?> {
    val keyId = env.keyId
    val ciphertext = env.ciphertextBase64

    // A KeyId must be exactly 16 bytes; a missing ciphertext or KeyId is also rejected outright.
    if (ciphertext == null || keyId == null || keyId.size != 16) {
      return ApplyOutcome.Rejected to null
    }

    val material = epochs.get(scope, keyId)

    // An epoch this device does not hold yields Locked rather than Rejected, so the envelope can
    // be opened once a KeyDelivery supplies it.
    if (material == null) {
      return ApplyOutcome.Locked to null
    }

    val plaintext = CryptoManager.decryptPayloadGcm(EpochKeys.messageKey(material, scope), ciphertext)

    // A GCM authentication failure surfaces as a null plaintext and is treated as a rejection, not
    // as a missing key.
    return if (plaintext == null) {
      log("[Security Block] ciphertext does not authenticate under key ${short6(keyId)}")
      ApplyOutcome.Rejected to null
    } else {
      ApplyOutcome.Applied to plaintext
    }
  }

  /** The plaintext of a network message or a non-conversation channel message, or null
   * when it cannot be opened with the keys held. */
  fun plaintextOf(env: DagPayloadEnvelope, network: ByteArray): String? {
    if (env.type == "NetworkMessage") {
      // Only the plaintext half of open's result is kept, so Locked and Rejected both come back as
      // null.
      return open(network, env).second
    }

    val channel = env.channelIdHash
    if (env.type == "ChannelMessage" && channel != null && env.ratchetHeader == null) {
      // An unknown channel gives a null type and therefore a null result.
      val type = db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", channel) { it.intOf("Type") }
      // Conversation messages use one-shot ratchet keys and are not reopened here
      return if (type != null && !DagChannelKind.isConversation(type)) {
        open(if (type == 3) network else channel, env).second
      } else {
        null
      }
    }
    return null
  }

  /**
   * Take a conversation message's one-shot message key from the ratchet under its chain
   * and decrypt. Locked = no message key is available for it yet.
   */
  private fun openRatchet(scope: ByteArray, env: DagPayloadEnvelope, writer: ByteArray): Pair<ApplyOutcome, String?> {
    // A missing or unreadable ratchet header gives a null counter and is rejected along with the
    // other missing fields.
    val counter = Ratchet.counter(env.ratchetHeader)
    val ciphertext = env.ciphertextBase64
    val keyId = env.keyId

    if (counter == null || ciphertext == null || keyId == null || keyId.size != 16) {
      return ApplyOutcome.Rejected to null
    }

    // Only the writer that seeded this chain may write on it
    val seeded = db.queryFirst(
      "SELECT 1 FROM ConversationKey WHERE ChannelIdHash = ? AND KeyId = ? AND Writer = ?",
      scope,
      keyId,
      writer,
    ) { true } ?: false
    if (!seeded) {
      log("[Security Block] ratchet message from ${short6(writer)} on a chain it did not seed")
      return ApplyOutcome.Rejected to null
    }

    // While folding a node, reuse the plaintext already cached for it
    foldingNode?.let { node -> ratchets!!.cachedPlaintext(node)?.let { return ApplyOutcome.Applied to it } }

    // take hands out each message key once, so the cache check above is what lets a node that is
    // folded again still open. A key that is not yet available yields Locked.
    val key = ratchets!!.take(scope, keyId, writer, counter) ?: return ApplyOutcome.Locked to null
    val plaintext = CryptoManager.decryptPayloadGcm(key, ciphertext)

    return if (plaintext == null) {
      log("[Security Block] ratchet message $counter from ${short6(writer)} does not authenticate")
      ApplyOutcome.Rejected to null
    } else {
      // Only successful decryptions are cached, and only while a node is being folded.
      foldingNode?.let { ratchets!!.cachePlaintext(it, plaintext) }
      ApplyOutcome.Applied to plaintext
    }
  }

  /** The KeyId currently in force for scope - Network or Channel row,
   * with the Network row winning. */
  fun currentKeyId(scope: ByteArray): ByteArray? = db.queryFirst(
    "SELECT CurrentKeyId FROM Network WHERE IdHash = ?",
    scope
  ) { it.blobOrNull("CurrentKeyId") }
    ?: db.queryFirst(
      "SELECT CurrentKeyId FROM Channel WHERE IdHash = ?",
      scope
    ) { it.blobOrNull("CurrentKeyId") }

  fun isStale(scope: ByteArray): Boolean {
    // A scope counts as stale exactly when it has a row in StaleScope.
    return db.queryFirst("SELECT 1 FROM StaleScope WHERE ScopeId = ?", scope) { true } ?: false
  }

  /**
   * Encrypt for scope under [keyId], or under its current KeyId when none is given. Null
   * when the scope's key is stale or no matching key is held.
   */
  @JvmOverloads
  fun seal(scope: ByteArray, plaintext: String, keyId: ByteArray? = null): Pair<ByteArray, String>? {
    // An explicit [keyId] bypasses the staleness check
    if (keyId == null && isStale(scope)) {
      log("[Keys] ${short6(scope)}'s key is stale (a member was removed) - waiting for it to be rotated")
      return null
    }

    // The KeyId falls back in order: the explicit keyId, then Network.CurrentKeyId, then
    // Channel.CurrentKeyId. If none is found, or the epoch is not held, seal returns null.
    val id = keyId ?: currentKeyId(scope) ?: return null
    val material = epochs.get(scope, id) ?: return null

    // The KeyId travels with the ciphertext so that a receiver's open can look up the same epoch
    // material.
    return id to CryptoManager.encryptPayloadGcm(EpochKeys.messageKey(material, scope), plaintext)
  }

  private fun commands(json: String, sender: ByteArray, timestamp: Long, network: ByteArray, channel: ByteArray? = null): ApplyOutcome {
    // The Boolean from applyCommands maps onto Applied or Rejected, so the caller sees a single
    // outcome type for every envelope.
    return if (applyCommands(json, sender, timestamp, network, channel)) {
      ApplyOutcome.Applied
    } else {
      ApplyOutcome.Rejected
    }
  }

  // ── Key delivery ───────────────────────────────────────────────────────

  /** Unwrap a KeyDelivery addressed to this device and store its keys when the sender
   * may hand them out. Deliveries for other devices are accepted without reading. */
  @Throws(MissingDependencyException::class)
  private fun applyKeyDelivery(env: DagPayloadEnvelope, sender: ByteArray, network: ByteArray): ApplyOutcome {
    val target = env.targetUserHash
    val kem = env.kemCiphertext
    val aes = env.ciphertextBase64

    // A delivery lacking its target, KEM ciphertext or AES payload is malformed for every reader,
    // so it is rejected even when addressed elsewhere.
    if (target == null || kem == null || aes == null) {
      return ApplyOutcome.Rejected
    }
    // Deliveries for other devices are accepted without inspection so the node carrying them still
    // applies.
    if (!target.contentEquals(myHash())) {
      return ApplyOutcome.Applied
    } // another device's delivery

    // Try each of this device's KEM private keys; the GCM tag tells which one fits
    var json: String? = null
    // Only a KEM ciphertext of exactly 1120 bytes is tried. Any other size yields an empty list,
    // leaving json null.
    for (kemPriv in if (kem.size == 1120) kemPrivates() else emptyList()) {
      // A decapsulation or decryption exception with one private key is swallowed so that the next
      // key is tried.
      json = try {
        val master = CryptoManager.decapsulate(kem, kemPriv)
        CryptoManager.decryptPayloadGcm(master, aes)
      } catch (_: Exception) {
        null
      }
      if (json != null) break
    }
    // An unopenable delivery is still Applied, so the node is not blocked merely because this
    // device cannot read it.
    if (json == null) {
      log("[KeyDelivery] could not open a delivery from ${short6(sender)} (rotated KEM key?)")
      return ApplyOutcome.Applied
    }

    try {
      // A missing Scope, missing Keys or unparsable JSON throws, and the generic catch below turns
      // that into Rejected.
      val o = jsonParse(json)!!.obj()
      val scope = JsonUtil.bytesOrNull(o, "Scope") ?: throw IllegalArgumentException()
      val keys = o["Keys"]!!.arr()
      // Any scope other than the enclosing network is treated as a channel
      val isChannel = !scope.contentEquals(network)
      // The channel's network is looked up only for channel scopes; for the network scope it stays
      // null.
      val chNet = if (isChannel) channelNetwork(scope) else null

      // A delivery to the sender itself passes when it stays within this network;
      // otherwise the sender must be allowed to distribute keys for the scope.
      val selfOfferForThis = target.contentEquals(sender) && (chNet == null || chNet.contentEquals(network))
      if (!selfOfferForThis && !mayDistributeKeys(sender, scope, network)) {
        log("[Security Block] ${short6(sender)} may not hand out keys for ${short6(scope)}")
        return ApplyOutcome.Rejected
      }

      // Network keys are stored as kind 0, channel keys as kind 1
      val keySet = if (!isChannel) 0 else 1
      val entries = keys.elements()
      for (el in entries) {
        // Each entry is stored as it is read. A put that returns null stops the loop with
        // Rejected, and entries stored earlier in this loop remain in EpochKeys.
        if (epochs.put(scope, keySet, unb64(el.str())) == null) {
          return ApplyOutcome.Rejected
        }
      }
      log("[KeyDelivery] received ${entries.size} key(s) for ${short6(scope)} from ${short6(sender)}")
      return ApplyOutcome.Applied
    } catch (e: MissingDependencyException) {
      // MissingDependencyException is rethrown so the caller can handle the missing dependency
      // rather than seeing a rejection.
      throw e
    } catch (_: Exception) {
      log("[Security Block] malformed KeyDelivery from ${short6(sender)}")
      return ApplyOutcome.Rejected
    }
  }

  /**
   * Members entitled to a scope's key and holding a KEM key: the network's current members
   * for a network key, or for a channel the members current on both the channel and its
   * network; current = ACL perms >= 0 or owner. Sorted by hex.
   */
  fun scopeMembers(scope: ByteArray, network: ByteArray): List<ByteArray> {
    val m = mutableListOf<ByteArray>()
    if (scope.contentEquals(network)) {
      // A network key goes to every user with NetworkACL Perms of at least 0 or listed as owner.
      // The UNION removes duplicates, and each user must also have a KemBinding in the network.
      db.queryEach(
        "SELECT m.UserHash FROM (SELECT UserHash FROM NetworkACL WHERE NetworkIdHash = ? AND Perms >= 0 UNION SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?) m WHERE EXISTS (SELECT 1 FROM KemBinding k WHERE k.NetworkIdHash = ? AND k.UserHash = m.UserHash)",
        network,
        network,
        network
      ) { m.add(it.blobOrNull("UserHash")!!) }
    } else {
      // A channel member needs ChannelACL Perms of at least 0 and current network standing as an
      // ACL member or owner. A KemBinding in the network is also required.
      db.queryEach(
        "SELECT a.UserHash FROM ChannelACL a WHERE a.ChannelIdHash = ? AND a.Perms >= 0 AND (EXISTS (SELECT 1 FROM NetworkACL n WHERE n.NetworkIdHash = ? AND n.UserHash = a.UserHash AND n.Perms >= 0) OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = ? AND o.UserHash = a.UserHash)) AND EXISTS (SELECT 1 FROM KemBinding k WHERE k.NetworkIdHash = ? AND k.UserHash = a.UserHash)",
        scope,
        network,
        network,
        network
      ) { m.add(it.blobOrNull("UserHash")!!) }
    }
    // Ordering by the ordinal comparison of hex strings makes the list identical on every device
    // for the same rows.
    return m.sortedWith { a, b -> compareOrdinal(hex(a), hex(b)) }.toMutableList()
  }

  /** The person a device acted as at ts, read off the Devices roster. */
  fun personOf(network: ByteArray, key: ByteArray, ts: Long): ByteArray? {
    // The binding window is half-open: FromTs <= ts < ToTs, with a null ToTs meaning the binding
    // is still open.
    val pid = db.queryFirst(
      "SELECT PersonHash FROM PersonDevice WHERE NetworkIdHash = ? AND DeviceHash = ? AND FromTs <= ? AND (ToTs IS NULL OR ToTs > ?) LIMIT 1",
      network,
      key,
      ts,
      ts,
    ) { it.blobOrNull("PersonHash") }
    if (pid != null) return pid

    // Not on the roster: only a key the network has NEVER known is its own person
    val rostered = db.queryFirst(
      "SELECT 1 FROM PersonDevice WHERE NetworkIdHash = ? AND DeviceHash = ? LIMIT 1",
      network,
      key,
    ) { true } == true
    return if (rostered) null else key
  }

  /**
   * At Long.MAX_VALUE - 1, only open bindings (ToTs null) or one with ToTs equal to Long.MAX_VALUE
   * still match.
   */
  fun currentPersonOf(network: ByteArray, key: ByteArray): ByteArray? = personOf(network, key, Long.MAX_VALUE - 1)

    /** Number of the person's devices active at [ts]; a person without a chain counts as one. */
    fun deviceCount(network: ByteArray, person: ByteArray, ts: Long): Int {
        // A device counts as active when FromTs <= ts and ToTs is either open or later than ts, so
        // a device whose ToTs equals ts is already gone.
        val count = db.queryFirst(
            "SELECT COUNT(*) AS N FROM PersonDevice " +
                "WHERE NetworkIdHash = ? AND PersonHash = ? AND FromTs <= ? " +
                "AND (ToTs IS NULL OR ToTs > ?)",
            network, person, ts, ts,
        ) { it.longOf("N") } ?: 0L
        val anchored = db.queryFirst("SELECT 1 FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? LIMIT 1",
                network, person
            ) { true } == true
            
        // An anchored person with no active devices yields 0, while a person without a chain
        // yields 1 whatever PersonDevice holds.
        return if (anchored) count.toInt() else 1
    }

    /**
     * The KEM key of the newest PersonChain link of [person] at or before [ts],
     * or null when there is none.
     */
    fun personKemAt(network: ByteArray, person: ByteArray, ts: Long): ByteArray? =
        db.queryFirst(
            "SELECT Kem FROM PersonChain " +
                "WHERE NetworkIdHash = ? AND PersonHash = ? AND T <= ? " +
                "ORDER BY Seq DESC LIMIT 1",
            network, person, ts,
        ) { it.blobOrNull("Kem") }

    /** The scope's members a ring from [issuer] must name; the issuer only when he has other devices. */
    fun ringMembers(scope: ByteArray, network: ByteArray, issuer: ByteArray, ts: Long): List<ByteArray> {
        // The issuer is named in the ring only when he has at least two active devices at ts, so
        // that his other devices also receive the key.
        val self = deviceCount(network, issuer, ts) >= 2
        return scopeMembers(scope, network)
            .filter { self || !it.contentEquals(issuer) }
            .toMutableList()
    }

    /** Marks the network and the type-2 channels stale for every person whose chain on the folding node removed a device. */
    private fun markStaleForRemovedDevices(network: ByteArray, dagTimestamp: Long) {
        // Without a folding node there is nothing to scan.
        val node = foldingNode ?: return
        if (!networkExists(network)) return

        val removedPeople = mutableListOf<ByteArray>()
        // Collects people whose chain rows carried by the folding node have RemovedAny set; the
        // same person can appear once per matching row.
        db.queryEach(
            "SELECT PersonHash FROM PersonChain " +
                "WHERE NetworkIdHash = ? AND CarrierId = ? AND RemovedAny = 1",
            network, node,
        ) { removedPeople.add(it.blobOrNull("PersonHash")!!) }

        for (person in removedPeople) {
            // The network itself is marked stale only for a member who has a KEM binding here;
            // INSERT OR IGNORE keeps repeated marks from failing.
            if (getNetworkAccess(network, person)?.isMember == true) {
                val hasKemBinding = db.queryFirst(
                    "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?",
                    network, person
                ) { true } == true

                if (hasKemBinding) {
                    db.exec(
                        "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) VALUES (?,?,?,?)",
                        network, network, dagTimestamp, person,
                    )
                }
            }

            // Every type-2 channel whose ACL lists the person with Perms >= 0 is marked stale,
            // with the person recorded as the removed user.
            db.exec(
                "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                    "SELECT c.IdHash, c.NetworkIdHash, ?, ? " +
                    "FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                    "WHERE c.NetworkIdHash = ? AND c.Type = 2 " +
                    "AND a.UserHash = ? AND a.Perms >= 0",
                dagTimestamp, person, network, person,
            )
        }
    }

    fun seizeTookEffect(network: ByteArray, person: ByteArray, statement: ByteArray, seizer: ByteArray, dagTimestamp: Long) {
        // Follows the same marking steps as markStaleForRemovedDevices, but for a single seized
        // person, and also records an account_seized event and a log line.
        if (foldingNode == null) return
        
        if (!networkExists(network)) return
        
        if (getNetworkAccess(network, person)?.isMember == true) {
            val hasKemBinding = db.queryFirst(
                "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?",
                network, person
            ) { true } == true
            
            if (hasKemBinding) {
                db.exec(
                    "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) VALUES (?,?,?,?)",
                    network, network, dagTimestamp, person,
                )
            }
        }
        
        db.exec(
            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                "SELECT c.IdHash, c.NetworkIdHash, ?, ? " +
                "FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type = 2 " +
                "AND a.UserHash = ? AND a.Perms >= 0",
            dagTimestamp, person, network, person,
        )
        
        event(network, null, "account_seized", person, person,
            statement.hex(), dagTimestamp)
        log("[Devices] ${person.short6()}'s account was taken over by its device ${seizer.short6()} (seize ${statement.short6()})")
    }

    // Rekeys ------------------------------------------------------------

    /** Applies a keyring: a new key for a network or channel, or a share toward a rekey proposal. */
    @Throws(MissingDependencyException::class)
    private fun applyKeyring(
        env: DagPayloadEnvelope,
        sender: ByteArray,
        device: ByteArray,
        network: ByteArray,
        dagTimestamp: Long,
    ): ApplyOutcome {
        // A payload with no keyring, or one RingProtocol cannot parse, is rejected outright.
        val keyring = env.keyring?.let(RingProtocol::fromBytes) ?: run {
            log("[Security Block] malformed keyring from ${sender.short6()}"); return ApplyOutcome.Rejected
        }
        val scope = keyring.scope
        val isNetwork = scope.contentEquals(network)
        // A channel scope must belong to this network. An unknown channel throws
        // MissingDependencyException rather than rejecting, which lets the caller tell a missing
        // channel apart from a foreign one.
        if (!isNetwork && !network.contentEquals(channelNetwork(scope))) {
            if (channelNetwork(scope) == null) throw MissingDependencyException("Missing Channel")
            return ApplyOutcome.Rejected
        }
        // Channels of type 3 take no keyrings.
        var isConversation = false
        if (!isNetwork) {
            // A channel row with no readable type is treated as type 0.
            val channelType = db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", scope) { it.intOf("Type") } ?: 0
            if (channelType == 3) {
                return ApplyOutcome.Rejected
            }
            isConversation = DagChannelKind.isConversation(channelType)
        }

        // The keyring was parsed above, so env.keyring is non-null here; a non-null proposal id
        // makes this a quorum share instead of a direct rekey.
        val proposalId = RingProtocol.proposalOf(env.keyring!!)
        // Conversations take no quorum contributions.
        if (isConversation && proposalId != null) {
            return ApplyOutcome.Rejected
        }

        // The proposal is looked up only within this network, so an id from another network is
        // treated as absent.
        val proposal = proposalId?.let {
            db.queryFirst(
                "SELECT Contributors, Expiry, Done, Scope FROM RekeyProposal " +
                    "WHERE Id = ? AND NetworkIdHash = ?",
                it, network,
            ) { row ->
                Proposal(
                    contributors = row.blobOrNull("Contributors")!!,
                    expiry = row.longOf("Expiry"),
                    done = row.longOf("Done") == 1L,
                    scope = row.blobOrNull("Scope")!!,
                )
            }
        }

        // A quorum contribution must come from a named contributor, once.
        if (proposalId != null) {
            val p = proposal
            // Contributors is a concatenation of 32-byte hashes. With 96 bytes, indices 0..2 are
            // compared, and any trailing bytes beyond a multiple of 32 are ignored.
            val contributorsOk = p != null && (0 until p.contributors.size / 32).any {
                p.contributors.copyOfRange(it * 32, it * 32 + 32).contentEquals(sender)
            }
            val notDuplicate = p != null && db.queryFirst(
                "SELECT 1 FROM QuorumContribution WHERE ProposalId = ? AND Contributor = ?",
                proposalId, sender,
            ) { true } != true
            // The proposal must be open, for this scope, and not yet expired.
            val openWindow = p != null && !p.done && p.scope.contentEquals(scope) &&
                dagTimestamp <= p.expiry

            // A missing proposal fails all three checks, so quorum shares for unknown proposals
            // are rejected here.
            if (!openWindow || !contributorsOk || !notDuplicate) {
                log("[Security Block] quorum contribution from ${sender.short6()} does not fit its proposal")
                return ApplyOutcome.Rejected
            }
        } else if (!mayRekey(sender, scope, network, isNetwork)) {
            log("[Security Block] ${sender.short6()} may not rekey ${scope.short6()}")
            return ApplyOutcome.Rejected
        }

        // The ring must name exactly the current members of the scope, in order.
        val expected = ringMembers(scope, network, sender, dagTimestamp).map { it.hex() }
        val entitled = keyring.members.map { it.hex() }
        if (expected != entitled) {
            log("[Security Block] keyring from ${sender.short6()} does not cover exactly the current members of ${scope.short6()}")
            return ApplyOutcome.Rejected
        }
        // Every member's KEM key must be the one bound to that member.
        for (i in keyring.members.indices) {
            val identity = keyring.members[i]
            val kemHash = keyring.kemKeys[i]
            // A key from the person's chain at or before the DAG time takes priority. The
            // KemBinding table is consulted only when no such chain link exists.
            val pinned = personKemAt(network, identity, dagTimestamp)
            val bound = if (pinned != null) {
                kemHash.contentEquals(pinned)
            } else {
                db.queryFirst(
                    "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? AND KemHash = ?",
                    network, identity, kemHash,
                ) { true } == true
            }
            if (!bound) {
                log("[Security Block] keyring from ${sender.short6()} names a KEM key ${identity.short6()} never bound here")
                return ApplyOutcome.Rejected
            }
        }

        // Each kind of scope is stored its own way. A conversation records the ring itself under
        // its key id, a direct rekey replaces the scope's current key, and a quorum share is only
        // recorded against its proposal.
        if (isConversation) {
            // First seen wins per key id; a repeat is rejected.
            val repeated = db.queryFirst(
                "SELECT 1 FROM ConversationKey WHERE ChannelIdHash = ? AND KeyId = ?",
                scope, keyring.keyId,
            ) { true } == true
            if (repeated) {
                log("[Security Block] conversation keyring ${keyring.keyId.short6()} repeats an existing key id"); return ApplyOutcome.Rejected
            }
            // The members and KEM keys are stored as flat concatenations in ring order, with the
            // writing device recorded.
            db.exec(
                "INSERT INTO ConversationKey (ChannelIdHash, KeyId, Writer, Members, KemKeys) VALUES (?,?,?,?,?)",
                scope, keyring.keyId, device,
                ByteUtil.concat(*keyring.members.toTypedArray()),
                ByteUtil.concat(*keyring.kemKeys.toTypedArray()),
            )
        } else if (proposal == null) {
            // Installing the key also clears the scope's stale marks.
            setCurrentKey(scope, isNetwork, keyring.keyId)
        } else {
            db.exec(
                "INSERT INTO QuorumContribution (ProposalId, Contributor, KeyId) VALUES (?,?,?)",
                proposalId, sender, keyring.keyId,
            )
        }

        // Unseal our own share the first time we see this key, if the ring names us.
        val me = myHash()
        // Our share is unsealed only when no epoch key exists yet for this scope and key id, and
        // only when the ring names us.
        if (epochs.get(scope, keyring.keyId) == null && keyring.members.any { it.contentEquals(me) }) {
            // Every KEM key in the ring must be present locally before opening, not just ours; a
            // missing one is requested with kind 2 and application stops with an exception.
            for (kemHash in keyring.kemKeys) {
                if (!keys.has(kemHash)) {
                    // The KEM key's blob has not arrived yet: mark it wanted and stop here.
                    keys.wantLater(kemHash, 2)
                    throw MissingBlobException(kemHash, 2)
                }
            }
            // The earlier membership check guarantees the ring names us, so kemKeyOf is expected
            // to find our entry.
            val myKemHash = keyring.kemKeyOf(me)!!
            val kemPrivate = kemPrivateFor(myKemHash)
            var evidence: Pair<Int, ByteArray>? = null
            var why: String? = "no private key for the KEM key it names"
            var key: ByteArray? = null
            if (kemPrivate != null) {
                val unsealed = RingProtocol.open(keyring, me, kemPrivate, keys::get)
                key = unsealed.key
                why = unsealed.why
                evidence = unsealed.evidence?.let { it.index to it.linkKey }
            }
            // On a failed verification, the ring's effects above stay recorded and the payload
            // still counts as Applied, while onBadKeyring receives the sender, the scope and any
            // evidence the ring yields.
            if (key == null) {
                log("[Security Block] keyring from ${sender.short6()} for ${scope.short6()} does not verify: $why")
                onBadKeyring?.invoke(sender, scope, evidence)
                return ApplyOutcome.Applied
            }
            // Epoch kind 0 marks a network key and 1 a channel key.
            epochs.put(scope, if (isNetwork) 0 else 1, key)
            log("[Ring] ${if (proposal == null) "new key " else "quorum share "}${keyring.keyId.short6()} for ${scope.short6()} from ${sender.short6()} (verified all ${keyring.members.size} entries)")
        }

        if (proposalId != null) {
            // A proposal id only reaches this point after the checks above found its proposal, so
            // the non-null assertion holds.
            completeQuorum(proposalId, proposal!!.contributors, scope, isNetwork)
        }
        return ApplyOutcome.Applied
    }

    private fun setCurrentKey(scope: ByteArray, isNetwork: Boolean, keyId: ByteArray) {
        // The stale marks are removed before the new key id is written; both statements target the
        // same scope id.
        db.exec("DELETE FROM StaleScope WHERE ScopeId = ?", scope)
        db.exec(
            if (isNetwork) "UPDATE Network SET CurrentKeyId = ? WHERE IdHash = ?"
            else "UPDATE Channel SET CurrentKeyId = ? WHERE IdHash = ?",
            keyId,
            scope,
        )
    }

    /**
     * Row from RekeyProposal. Contributors holds 32-byte hashes back to back, and done reflects
     * Done = 1.
     */
    private class Proposal(
        val contributors: ByteArray,
        val expiry: Long,
        val done: Boolean,
        val scope: ByteArray,
    )

    /**
     * Concludes a quorum: looks up the KeyId of every contributor in [contributorList]
     * (32 bytes each), marks the proposal done and makes the quorum key current. The
     * quorum key itself is only stored if every contributor's share can be opened.
     */
    private fun completeQuorum(proposalId: ByteArray, contributorList: ByteArray, scope: ByteArray, isNetwork: Boolean) {
        // Cuts the concatenated hashes into 32-byte pieces; integer division drops a short tail,
        // so 70 bytes give two contributors and the last 6 bytes are ignored.
        val contributors = (0 until contributorList.size / 32).map {
            contributorList.copyOfRange(it * 32, it * 32 + 32)
        }
        val keyIds = contributors.map {
            // The return below leaves completeQuorum itself, since map is inline, so one
            // contributor without a KeyId row leaves the proposal undone and the current key
            // unchanged.
            db.queryFirst("SELECT KeyId FROM QuorumContribution WHERE ProposalId = ? AND Contributor = ?",
                arrayOf<Any?>(proposalId, it)) { r -> r.blobOrNull("KeyId")
            } ?: return
        }
        // The final id is derived from the KeyIds in the same order as contributorList.
        val finalId = RingProtocol.quorumKeyId(keyIds)
        // The proposal is marked done and the key made current before the shares are checked, so
        // the scope moves to finalId even when we cannot build the key.
        db.exec("UPDATE RekeyProposal SET Done = 1 WHERE Id = ?", arrayOf<Any?>(proposalId))
        setCurrentKey(scope, isNetwork, finalId)

        // Check if we hold every contributor's share
        val shares = keyIds.map { epochs.get(scope, it) }
        // Each share is looked up in the epochs store under the scope and the contributor's KeyId;
        // a single null means the quorum key is not stored.
        if (shares.all { it != null }) {
            epochs.putWithId(scope, if (isNetwork) 0 else 1, finalId,
                RingProtocol.quorumKey(shares.map { it!! }, scope))
            log("[Ring] quorum key ${short6(finalId)} for ${short6(scope)} complete (${contributors.size} contributors)")
        } else {
            // At least one share cannot be opened
            log("[Ring] quorum ${short6(proposalId)} complete, but we cannot open every share")
        }
    }

    /**
     * Whether [sender] may rekey [scope] on Network [network] - the Network itself
     * when [isNetwork] is set, otherwise one of its channels.
     */
    @Throws(MissingDependencyException::class)
    fun mayRekey(sender: ByteArray, scope: ByteArray, network: ByteArray, isNetwork: Boolean): Boolean {
        // An unknown Network throws rather than returning false, so a missing row is told apart
        // from a refusal.
        val srv = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        if (!srv.isMember) return false
        // For the Network itself, only the owner or a member holding permission bit 32 may rekey.
        if (isNetwork) return srv.isOwner || DagPerms.has(srv.perms, 32)
        val chan = getChannelAccess(scope, sender) ?: throw MissingDependencyException("Missing Channel")
        // A channel that lives in another Network is refused even if the sender has rights there.
        if (!chan.networkId.contentEquals(network)) return false
        // In a conversation, any participant with positive ACL perms may rekey.
        if (DagChannelKind.isConversation(chan.type)) return currentChannelAclPerms(scope, sender) > 0
        // The creator of a channel may rekey that channel - but only while
        // still in it.
        val creator = channelCreator(scope)
        // Being the creator counts only while the creator still has an ACL row with non-negative
        // Perms.
        if (creator != null && creator.contentEquals(sender) && inChannel(scope, sender))
            return true
        // Other channels - only senders holding the channel permission.
        return DagPerms.canChannel(srv.isOwner, chan.perms, 16)
    }

    /**
     * Whether the row - a Post, or a row pointing to a Post through PostId - belongs to
     * a conversation channel (Type 0 or 1).
     */
    private fun isConversationRow(table: String, data: Map<String, Any?>): Boolean {
        // A Post is identified by its own Id; any other table must point to one through PostId.
        val postId = if (table == "Post") data.req("Id") as? ByteArray
            else data.req("PostId") as? ByteArray
        // Only a Post row may carry its channel directly; otherwise, or when that field is absent,
        // the channel comes from the referenced Post, and no channel found means false.
        val channel = (if (table == "Post") data["ChannelIdHash"] as? ByteArray else null)
            ?: db.queryFirst("SELECT ChannelIdHash FROM Post WHERE Id = ?",
                arrayOf<Any?>(postId)) { it.blobOrNull("ChannelIdHash") }
        return channel != null && db.queryFirst(
            "SELECT 1 FROM Channel WHERE IdHash = ? AND Type IN (0,1)", arrayOf<Any?>(channel)) { true } == true
    }

    /** Whether [user] is currently in [channel]'s ACL. */
    private fun inChannel(channel: ByteArray, user: ByteArray): Boolean {
        // Rows with negative Perms do not count as being in the channel.
        return db.queryFirst("SELECT 1 FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ? AND Perms >= 0",
            arrayOf<Any?>(channel, user)) { true } == true
    }

    /**
     * Whether [sender] may distribute keys for [scope].
     *
     * A Network-scoped key may only be handed out by the Network's owner or someone
     * holding the key permission in it. A channel key may be handed out by the
     * channel's creator while still in it, or by someone holding the channel
     * permission - but only if the channel actually lives in [network].
     */
    @Throws(MissingDependencyException::class)
    private fun mayDistributeKeys(sender: ByteArray, scope: ByteArray, network: ByteArray): Boolean {
        // A scope equal to the Network id denotes the Network-wide key.
        if (scope.contentEquals(network)) {
            val access = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
            return access.isOwner || DagPerms.has(access.perms, 32)
        }
        val chan = getChannelAccess(scope, sender) ?: throw MissingDependencyException("Missing Channel")
        if (!chan.networkId.contentEquals(network)) return false
        // Unlike mayRekey, the channel is checked before membership, so a missing Channel throws
        // before a missing Network is noticed.
        val srv = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        if (!srv.isMember) return false
        val creator = channelCreator(scope)
        if (creator != null && creator.contentEquals(sender) && inChannel(scope, sender)) return true
        return DagPerms.canChannel(srv.isOwner, chan.perms, 16)
    }

    /**
     * Applies one of our own transactions, with our own hash as the sender.
     */
    fun applyOwn(txJson: String, network: ByteArray, dagTimestamp: Long): Boolean {
        // Our own transactions carry no channel and always name a Network.
        return applyCommands(txJson, myHash(), dagTimestamp, network, null)
    }

    /**
     * Applies a transaction sent by [senderHash].
     */
    fun applyUntrusted(txJson: String, senderHash: ByteArray, dagTimestamp: Long, network: ByteArray?): Boolean {
        // Here the Network may be null, and it is passed on unchanged.
        return applyCommands(txJson, senderHash, dagTimestamp, network, null)
    }

    /**
     * Returns true only if every command passed; returns false at the first rejection. A null
     * network skips the network gates, and a non-null channel marks a channel message limited to
     * Post and Reaction rows.
     */
    private fun applyCommands(transactionJson: String, senderHash: ByteArray, dagTimestamp: Long, network: ByteArray?, channel: ByteArray?): Boolean {
        // A command list that fails to parse is rejected before any check or write runs.
        val commands: List<DagTransactionCommand> = try {
            DagTransactionCommand.listFromJson(transactionJson)
        } catch (e: Exception) {
            log("[Security Block] malformed command list from ${short6(senderHash)}")
            return false
        }

        // We lazily allocate a local sequence id only when the first row is actually mutated.
        // A transaction can be 'successful' yet mutate zero rows (e.g., an old profile timestamp).
        var localSeq = -1L
        // Keys introduced by User commands earlier in this transaction, so later rows may name them.
        val introduced = HashSet<String>()
        // Reset on every call, so after a call the set holds only the channels inserted by the
        // latest transaction.
        channelsCreatedInThisNode.clear()

        // A network that does not exist yet may only be created by a transaction that carries
        // both its Network row and a RootStatement.
        if (network != null && !networkExists(network)) {
            // Only a Network row whose IdHash equals the target network counts as its genesis; a
            // Network row for any other id does not.
            val genesis = commands.any { it.table == "Network" &&
                JsonUtil.toBytes(it.data["IdHash"])?.contentEquals(network) == true }
            val root = commands.any { it.table == "RootStatement" }
            if (!genesis || !root) {
                log("[Security Block] ${short6(senderHash)}: nothing but the genesis can precede the network")
                return false
            }
        } else if (network != null) {
            // The network exists, so the sender must be a current member of it.
            val access = getNetworkAccess(network, senderHash)
            // A missing access record and a record without membership are rejected alike.
            if (access == null || !access.isMember) {
                log("[Security Block] ${short6(senderHash)} is not a current member of ${short6(network)}")
                return false
            }
        }

        for (command in commands) {
            val table = command.table

            // Channel messages carry only posts and their reactions.
            if (channel != null && table != "Post" && table != "Reaction") {
                log("[Security Block] ${short6(senderHash)}: a channel message may only carry posts and reactions")
                return false
            }

            // User commands skip CommandPolicy. Once one succeeds, its key joins introduced, so
            // later rows in the same transaction that name that user pass knownHere.
            when (table) {
                "User" -> {
                    if (!applyUserCommand(command, senderHash, network, dagTimestamp)) return false
                    // If PublicKeyHash is absent or does not convert to bytes, nothing is added,
                    // and later rows naming that user must find them already known in the network.
                    JsonUtil.toBytes(command.data["PublicKeyHash"])?.let { introduced.add(it.hex()) }
                    continue
                }
                "Reinstate", "ReplaceKey", "RootStatement" -> {
                    // Handled apart from the permission-checked CRUD path; all three need a network.
                    if (network == null) return false
                    // These handlers write on their own; continue skips the generic path, so they
                    // never allocate localSeq in this loop.
                    val passed = when (table) {
                        "Reinstate" -> applyReinstate(command, senderHash, network, dagTimestamp)
                        "ReplaceKey" -> applyReplaceKey(command, senderHash, network, dagTimestamp)
                        else -> applyRootStatement(command, senderHash, network, dagTimestamp)
                    }
                    if (!passed) return false
                    continue
                }
                else -> {}
            }

            // Validate against the strict whitelist
            val result = CommandPolicy.normalize(command)
            // normalize yields either whitelisted data or a reason; only the reason is logged on
            // rejection.
            val data = result.data ?: run {
                log("[Security Block] ${short6(senderHash)}: ${result.reason}")
                return false
            }

            // getValue throws NoSuchElementException for a table missing from
            // CommandPolicy.Tables.
            val schema = CommandPolicy.Tables.getValue(table)
            val pkColumns = schema.primaryKey

            // The row must belong to the transaction's network.
            if (network != null &&
                !inNetwork(table, data, network)) {
                log("[Security Block] ${short6(senderHash)}: $table row belongs to another network")
                return false
            }
            // Outside a channel message, Post and Reaction rows that isConversationRow flags are
            // refused; channel messages were already limited to these two tables.
            if (channel == null && (table == "Post" || table == "Reaction") && isConversationRow(table, data)) {
                log("[Security Block] ${short6(senderHash)}: conversation content outside a ratchet message")
                return false
            }
            if (channel != null && !inChannel(table, data, channel)) {
                log("[Security Block] ${short6(senderHash)}: row belongs to another channel")
                return false
            }

            // Authorship is checked before permissions.
            val exists = checkIfRowExists(table, pkColumns, data)
            // exists decides update versus insert and also feeds the authorship and permission
            // checks. A non-null result is the rejection reason.
            checkAuthorship(table, data, senderHash, exists)?.let {
                log("[Security Block] ${short6(senderHash)}: $it")
                return false
            }
            // Every user the row names must be known in this network or introduced in this transaction.
            if (network != null && !knownHere(table, data, network, introduced)) {
                log("[Security Block] ${short6(senderHash)}: $table names someone never introduced in this network")
                return false
            }

            // Permission is judged with the transaction's DAG timestamp and with whether the row
            // already exists.
            val isAuthorized = validateCommandPermissions(table, data, senderHash, exists, dagTimestamp)

            if (!isAuthorized) {
                log("[Security Block] Dropped unauthorized $table transaction from ${short6(senderHash)}")
                return false
            }

            // A profile update that is not newer than the stored one is skipped.
            if (table == "UserProfile" && exists) {
                // A missing stored timestamp counts as 0, so any positive dagTimestamp then counts
                // as newer.
                val currentTs = db.queryFirst(
                    "SELECT TimestampChanged FROM UserProfile WHERE PublicKeyHash = ?",
                    arrayOf(req(data, "PublicKeyHash"))
                ) { it.longOf("TimestampChanged") } ?: 0L
                // Equal timestamps also skip. For example, stored 1000 and incoming 1000 means no
                // write and no sequence number allocated.
                if (currentTs >= dagTimestamp) continue
            }

            // Allocated once per transaction; every row written afterwards shares this one
            // localSeq.
            if (localSeq < 0) {
                localSeq = nextLocalSeq()
            }

            // Capture before the write, only for System-surfaced tables in a known network.
            val capture = if (network != null && foldingNode != null && table in EventTables && exists)
                // The snapshot of the pre-write row feeds recordEvents and the IsMandatory
                // comparison below; it stays null for new rows.
                currentRow(table, pkColumns, data) else null

            // Perms >= 0 is live authority; -1 is a tombstone. Stale scopes are marked only when
            // a live row is revoked, never when an already revoked row is written again.
            val prevLive = if (exists && (table == "NetworkACL" || table == "ChannelACL")) {
                // A missing or non-Long Perms counts as -1, i.e. not live. For example, a stored
                // Perms of 3 makes prevLive true.
                val prevPerms = (currentRow(table, pkColumns, data)?.get("Perms")) as? Long ?: -1L
                prevPerms >= 0L
            } else false

            // Both branches stamp the row with dagTimestamp and localSeq.
            if (exists) {
                executeUpdate(table, pkColumns, data, dagTimestamp, localSeq)
            } else {
                executeInsert(table, data, dagTimestamp, localSeq)
                // Only an insert counts as a creation; updating an existing Channel row never adds
                // to the set.
                if (table == "Channel") (data["IdHash"] as? ByteArray)?.let { channelsCreatedInThisNode.add(it.hex()) }
            }

            // capture is null for a new row, so recordEvents receives no prior state then.
            if (network != null && foldingNode != null && table in EventTables) {
                recordEvents(table, data, capture, senderHash, network, dagTimestamp)
            }
            // A mandatory channel turned optional: every current member (live ACL or owner)
            // keeps following it.
            val wasMandatory = capture?.get("IsMandatory") as? Long
            val nowMandatory = data["IsMandatory"] as? Long
            // Because wasMandatory comes from capture, this backfill runs only when foldingNode is
            // set and the channel existed before this write, with IsMandatory going from 1 to 0.
            if (table == "Channel" && wasMandatory == 1L && nowMandatory == 0L && network != null) {
                // UNION merges users who are both ACL members and owners, and INSERT OR IGNORE
                // leaves any conflicting ChannelFollow row unchanged.
                db.exec(
                    "INSERT OR IGNORE INTO ChannelFollow (ChannelIdHash, UserHash, IsFollowing) " +
                        "SELECT ?, m.UserHash, 1 FROM (SELECT UserHash FROM NetworkACL " +
                        "WHERE NetworkIdHash = ? AND Perms >= 0 UNION SELECT UserHash FROM NetworkOwner " +
                        "WHERE NetworkIdHash = ?) m",
                    req(data, "IdHash"), network, network)
            }
            // The tally reruns after every RootVote row, so it sees each vote as soon as it is
            // written.
            if (table == "RootVote" && network != null) {
                tallyRootVotes(network, senderHash, dagTimestamp)
            }
            // These ids come from the normalized row; a table without the column yields null, and
            // its branch below is skipped.
            val postId = data["PostId"] as? ByteArray
            val channelId = data["ChannelIdHash"] as? ByteArray
            val netId = data["NetworkIdHash"] as? ByteArray
            when {
                // A reaction moves its parent post to this transaction's sequence number.
                table == "Reaction" && postId != null -> db.exec(
                    "UPDATE Post SET LocalSeq = ? WHERE Id = ?", localSeq, postId)
                table == "ChannelACL" && channelId != null -> {
                    // Any channel ACL change moves that channel to this transaction's sequence
                    // number.
                    db.exec("UPDATE Channel SET LocalSeq = ? WHERE IdHash = ?", localSeq, channelId)
                    // A live member removed from a Type 2 channel marks that channel stale from now.
                    val perms = data["Perms"] as? Long
                    val actor = data["UserHash"] as? ByteArray
                    // Only a live-to-revoked transition marks the channel. For example, Perms 2
                    // before and -1 now marks it; -1 before and -1 now does not.
                    if (prevLive && perms == -1L && actor != null) db.exec(
                        "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                            "SELECT IdHash, NetworkIdHash, ?, ? FROM Channel WHERE IdHash = ? AND Type = 2",
                        dagTimestamp, actor, channelId)
                }
                table == "NetworkACL" && netId != null -> {
                    // A network ACL change moves every channel of that network to the new sequence
                    // number.
                    db.exec("UPDATE Channel SET LocalSeq = ? WHERE NetworkIdHash = ?", localSeq, netId)
                    // On (re)admission, drop the admitted user's name if a current member
                    // (live ACL or owner) already holds the same name.
                    val perms = data["Perms"] as? Long
                    val user = data["UserHash"] as? ByteArray
                    // Runs on admission, when Perms was absent or -1 and is now 0 or more. It
                    // deletes the admitted user's MemberName row if a different current member
                    // already uses the same Username.
                    if (!prevLive && perms != null && perms >= 0L && user != null) db.exec(
                        "DELETE FROM MemberName WHERE NetworkIdHash = ? AND UserHash = ? AND EXISTS " +
                            "(SELECT 1 FROM MemberName o WHERE o.NetworkIdHash = MemberName.NetworkIdHash " +
                            "AND o.Username = MemberName.Username AND o.UserHash <> MemberName.UserHash " +
                            "AND (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = o.NetworkIdHash " +
                            "AND a.UserHash = o.UserHash AND a.Perms >= 0) OR " +
                            "EXISTS (SELECT 1 FROM NetworkOwner w WHERE w.NetworkIdHash = o.NetworkIdHash " +
                            "AND w.UserHash = o.UserHash)))",
                        netId, user)
                    // A live member removed from the network: mark the network and every Type 2
                    // channel they were live in as stale from now.
                    val perms2 = data["Perms"] as? Long
                    val lostUser = data["UserHash"] as? ByteArray
                    // Runs only when a previously live member is set to -1.
                    if (prevLive && perms2 == -1L && lostUser != null) {
                        // The network itself is recorded as a scope, using its own id as ScopeId.
                        db.exec("INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) VALUES (?,?,?,?)",
                            netId, netId, dagTimestamp, lostUser)
                        // This must run before the revocation below: it selects Type 2 channels
                        // where the user's ACL is still Perms >= 0, which the revocation then sets
                        // to -1.
                        db.exec(
                            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                                "SELECT c.IdHash, c.NetworkIdHash, ?, ? FROM Channel c " +
                                "JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                                "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0",
                            dagTimestamp, lostUser, netId, lostUser)
                        // Revoke their live ACL rows in the network's Type 2 and 3 channels.
                        db.exec(
                            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 AND " +
                                "ChannelIdHash IN (SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND Type IN (2, 3))",
                            lostUser, netId)
                    }
                }
            }
        }
        // Reached only when no command was rejected; commands skipped as not newer still count as
        // passed.
        return true
    }

    /**
     * Builds the WHERE clause from the primary-key columns and returns the schema's columns from
     * the matched row, or null when no row matches.
     */
    private fun currentRow(table: String, pkColumns: Array<String>, data: Map<String, Any?>): Map<String, Any?>? {
        val where = pkColumns.joinToString(" AND ") { "$it = ?" }
        var snapshot: Map<String, Any?>? = null
        db.queryEach("SELECT * FROM $table WHERE $where",
            pkColumns.map { req(data, it) }.toTypedArray()) { reader ->
            snapshot = CommandPolicy.Tables.getValue(table).columns.keys.associateWith { reader.valueOrNull(it) }
        }
        return snapshot
    }

    // Records a system event for this node; Seq is the number of events already recorded for it.
    private fun event(network: ByteArray?, channel: ByteArray?, kind: String, actor: ByteArray?,
                      target: ByteArray?, detail: String, timestamp: Long) {
        // Without foldingNode no event is stored.
        val node = foldingNode ?: return
        // Seq is the count of this node's stored events, so it starts at 0. For example, with
        // three events already stored the new one gets Seq 3.
        val seq = (db.queryFirst(
            "SELECT COUNT(*) AS N FROM SystemEvent WHERE NodeId = ?", arrayOf(node)) { it.longOf("N") } ?: 0L)
        db.exec("INSERT INTO SystemEvent (NodeId, NetworkIdHash, ChannelIdHash, Kind, Actor, Target, Detail, Timestamp, Seq) VALUES (?,?,?,?,?,?,?,?,?)",
            node, network, channel, kind, actor, target, detail, timestamp, seq)
    }

    /**
     * Only the listed tables produce events, and any other table name does nothing. The event's
     * timestamp and actor come from the caller, not from the row.
     */
    private fun recordEvents(table: String, data: Map<String, Any?>, before: Map<String, Any?>?, actor: ByteArray, network: ByteArray, timestamp: Long) {
        when (table) {
            "Channel" -> {
                // The channel Type is read from the stored Channel row, not from data, so an
                // update that leaves Type out is still classified; an unknown channel counts as
                // Type 0.
                val channel = req(data, "IdHash") as ByteArray; val type = db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channel)) { it.intOf("Type") } ?: 0
                if (DagChannelKind.isConversation(type)) return  // a conversation is not a channel event
                when {
                    // A null before marks the first write of the row, so the creation event
                    // carries the new DisplayName as its text.
                    before == null -> event(network, channel, "channel_created", actor, null, text(data, "DisplayName"), timestamp)
                    else -> {
                        // Fires only when the update actually carries DisplayName. The text joins
                        // the old and new names with a newline, e.g. "general\nnews".
                        if (data.containsKey("DisplayName") && text(data, "DisplayName") != text(before, "DisplayName")) event(network, channel, "channel_renamed", actor, null, text(before, "DisplayName") + "\n" + text(data, "DisplayName"), timestamp)
                        if (data.containsKey("Purpose") && text(data, "Purpose") != text(before, "Purpose")) event(network, channel, "channel_purpose", actor, null, text(data, "Purpose"), timestamp)
                        (data["IsMandatory"] as? Long)?.let { v -> if (v != longOrFallback(before, "IsMandatory", 0)) event(network, channel, if (v == 1L) "channel_mandatory" else "channel_optional", actor, null, "", timestamp) }
                        // "every member can post" (DefaultPerms bit 0x01): entering or leaving it is an
                        // open vs restricted posting event.
                        if (data.containsKey("DefaultPerms") && longOrFallback(data, "DefaultPerms", 0) != longOrFallback(before, "DefaultPerms", 0)) {
                            // Only bit 0x01 counts: going from 0x03 to 0x02 clears it and gives
                            // channel_restricted_posting, while 0x03 to 0x01 changes DefaultPerms
                            // but keeps the bit, so no event is written.
                            val now = (longOrFallback(data, "DefaultPerms", 0) and 0x01L) != 0L; val was = (longOrFallback(before, "DefaultPerms", 0) and 0x01L) != 0L
                            if (now != was) event(network, channel, if (now) "channel_open_posting" else "channel_restricted_posting", actor, null, "", timestamp)
                        }
                        // Only an IsDeleted 0->1 flip is an "archived" event.
                        (data["IsDeleted"] as? Long)?.let { v -> if (v == 1L && longOrFallback(before, "IsDeleted", 0) == 0L) event(network, channel, "channel_archived", actor, null, "", timestamp) }
                    }
                }
            }
            "Network" -> { val name = text(data, "DisplayName"); if (before != null && name.isNotEmpty() && name != text(before, "DisplayName")) event(network, null, "network_renamed", actor, null, name, timestamp) }
            "ChannelACL" -> {
                // The channel Type again comes from the stored row, with 0 when the channel is not
                // found.
                val channel = req(data, "ChannelIdHash") as ByteArray; val user = req(data, "UserHash") as ByteArray; val type = db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channel)) { it.intOf("Type") } ?: 0
                // Only channels whose stored Type is 2 produce membership events from ACL changes.
                if (type == 2) {
                    // Granted vs dropped. The actor's own first grant (no earlier row) is not an "addition".
                    val was = longOrFallback(before, "Perms", -1); val now = longOrFallback(data, "Perms", 0)
                    when {
                        // With the -1 fallback, a row with no earlier Perms counts as having had
                        // no seat. A negative Perms marks a dropped seat, so the move from
                        // negative to non-negative is the grant.
                        was < 0 && now >= 0 -> if (before != null || !user.contentEquals(actor)) event(network, channel, "channel_member_added", actor, user, "", timestamp)
                        // Who gets dropped picks the event name: the actor dropping itself is
                        // "left", and dropping anyone else is "removed".
                        was >= 0 && now < 0 -> event(network, channel, if (user.contentEquals(actor)) "channel_member_left" else "channel_member_removed", actor, user, "", timestamp)
                    }
                }
            }
            "MemberName" -> { val name = text(data, "Username"); if (name.isNotEmpty() && name != text(before, "Username")) { val user = req(data, "UserHash") as ByteArray; event(network, null, "member_named", actor, user, text(before, "Username") + "\n" + name, timestamp) } }
            "NetworkACL" -> {
                // UserHash is required; req is applied to data only, never to before.
                val user = req(data, "UserHash") as ByteArray
                // Same seat rule as channel ACLs: a missing earlier Perms reads as -1 (no seat),
                // and a negative value means out.
                val was = longOrFallback(before, "Perms", -1); val now = longOrFallback(data, "Perms", 0)
                when {
                    // Unlike channel ACLs, a network join is logged even when the actor grants
                    // itself its first seat.
                    was < 0 && now >= 0 -> event(network, null, "member_joined", actor, user, "", timestamp)
                    // Self-removal reads as "left"; removing someone else reads as "removed".
                    was >= 0 && now < 0 -> { event(network, null, if (user.contentEquals(actor)) "member_left" else "member_removed", actor, user, "", timestamp); event(network, null, "member_out", actor, user, "", timestamp) }
                }
            }
            // A change of the actor's own follow state is a join or a leave.
            "ChannelFollow" -> { val channel = req(data, "ChannelIdHash") as ByteArray; val was = longOrFallback(before, "IsFollowing", 0); val now = longOrFallback(data, "IsFollowing", 0); if (was != now) event(network, channel, if (now == 1L) "channel_joined" else "channel_left", actor, actor, "", timestamp) }
        }
    }

    // ── Reinstate ────────────────
    // Only a current owner of this network may reinstate a member; anything else is dropped, never thrown.
    private fun applyReinstate(command: DagTransactionCommand, sender: ByteArray, network: ByteArray, dagTimestamp: Long): Boolean {
        // Both keys are converted to bytes, and UserHash must be exactly 32 bytes.
        val net = JsonUtil.toBytes(command.data["NetworkIdHash"]); val user = JsonUtil.toBytes(command.data["UserHash"])
        if (net == null || user == null || user.size != 32 || !net.contentEquals(network)) {
            log("[Security Block] malformed Reinstate from " + short6(sender)); return false
        }
        // Exactly NetworkIdHash + UserHash: any other key drops the payload.
        if (command.data.keys.any { it != "NetworkIdHash" && it != "UserHash" }) {
            log("[Security Block] malformed Reinstate from " + short6(sender)); return false
        }
        // A null access result means the sender holds no access record on this network and is
        // refused like a non-owner.
        val actor = getNetworkAccess(network, sender)
        if (actor == null || !actor.isOwner) {
            log("[Security Block] only an owner may reinstate (" + short6(sender) + " is not)"); return false
        }
        // INSERT OR IGNORE keeps a replay a no-op.
        event(network, null, "member_reinstated", sender, user, "", dagTimestamp)
        db.exec("INSERT OR IGNORE INTO Reinstatement (NetworkIdHash, UserHash, Timestamp, ByHash) VALUES (?,?,?,?)", arrayOf(network, user, dagTimestamp, sender))
        // Returning true tells the caller the command was accepted.
        log("[Objection] " + short6(user) + " reinstated by owner " + short6(sender)); return true
    }

    // ── ReplaceKey (key migration) ─────────────
    // An owner moves a non-owner member's seat from Old to New. The payload is dropped unless:
    //   • its keys are exactly NetworkIdHash, Old, New and an optional Username (a valid string if present);
    //   • Old and New are distinct 32-byte keys and NetworkIdHash is this network;
    //   • the sender is an owner;
    //   • Old has a NetworkACL row, is not an owner and has no KeySuccession yet;
    //   • New is not an owner, has no NetworkACL row and has a KemBinding here.
    // The seat is then moved by moveSeat as a plain (non-owner) seat.
    private fun applyReplaceKey(command: DagTransactionCommand, sender: ByteArray, network: ByteArray, dagTimestamp: Long): Boolean {
        // fresh holds the New key; the three byte fields are checked together below.
        val named = JsonUtil.toBytes(command.data["NetworkIdHash"]); val old = JsonUtil.toBytes(command.data["Old"]); val fresh = JsonUtil.toBytes(command.data["New"])
        // A Username that is present but not a string is rejected, while a missing or null one is
        // allowed and passed on as null.
        val rawName = command.data["Username"]; val username = rawName as? String
        if (rawName != null && username == null) {
            log("[Security Block] malformed ReplaceKey from " + short6(sender)); return false
        }
        // Old and New must differ; swapping a key for itself is rejected as malformed.
        if (named == null || old == null || fresh == null || old.size != 32 || fresh.size != 32 || !named.contentEquals(network) || old.contentEquals(fresh)) {
            log("[Security Block] malformed ReplaceKey from " + short6(sender)); return false
        }
        if (command.data.keys.any { it !in setOf("NetworkIdHash", "Old", "New", "Username") } || (username != null && !isValidUsername(username))) {
            log("[Security Block] malformed ReplaceKey from " + short6(sender)); return false
        }
        // Ownership is checked only after the payload shape passes, so malformed payloads never
        // reach the access lookup.
        val access = getNetworkAccess(network, sender)
        if (access == null || !access.isOwner) {
            log("[Security Block] only an owner may replace a member's key (" + short6(sender) + " is not)"); return false
        }
        // Local helper: queryFirst yields null when no row matches, which is mapped to false.
        fun owner(user: ByteArray): Boolean = db.queryFirst("SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, user)) { true } ?: false
        val oldPerms = db.queryFirst("SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, old)) { it.longOf("Perms") }
        // A row with negative Perms is a dropped seat. It can still be moved, but with wasLive
        // false.
        val wasLive = oldPerms != null && oldPerms >= 0L
        // The "== true" test is needed because queryFirst returns null when nothing matches; an
        // existing KeySuccession for Old means it was already migrated.
        if (oldPerms == null || owner(old) || db.queryFirst("SELECT 1 FROM KeySuccession WHERE NetworkIdHash = ? AND OldHash = ?", arrayOf(network, old)) { true } == true) {
            log("[Security Block] ReplaceKey: " + short6(old) + " holds no (non-owner) seat to move"); return false
        }
        // New must be unseated and not an owner, and "!= true" on KemBinding requires that a
        // binding row exists.
        if (owner(fresh) || db.queryFirst("SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, fresh)) { true } == true
            || db.queryFirst("SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, fresh)) { true } != true) {
            log("[Security Block] ReplaceKey: " + short6(fresh) + " is not a fresh, introduced key"); return false
        }
        // Any Denied value on Old carries over to New; a missing value becomes 0.
        val oldDenied = db.queryFirst("SELECT Denied FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, old)) { it.longOf("Denied") } ?: 0L
        // maxOf clamps a dropped seat's Perms to 0, e.g. -1 becomes 0, with wasLive telling
        // moveSeat the seat was not live. The final false marks a non-owner seat. A false result
        // from moveSeat is passed back without its own log line.
        if (!moveSeat(network, old, fresh, username, sender, dagTimestamp, wasLive, maxOf(0L, oldPerms), oldDenied, false)) return false
        log("[Network] owner " + short6(sender) + " replaced " + short6(old) + "'s key with " + short6(fresh)); return true
    }

    /** Move every seat of [old] over to [fresh] and close [old]'s rows.
     *  Returns false if the name carried over to [fresh] already belongs to
     *  another current member or owner of the network.
     */
    private fun moveSeat(
        network: ByteArray, old: ByteArray, fresh: ByteArray, username: String?,
        sender: ByteArray, dagTimestamp: Long, wasLive: Boolean,
        freshPerms: Long, freshDenied: Long, ownerSeat: Boolean,
    ): Boolean {
        // Reads the old seat's name in this network. With no row, prior is null, so oldName is
        // null and first and last names become empty strings.
        val prior = db.queryFirst(
            "SELECT Username, FirstName, LastName FROM MemberName " +
                "WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, old),
        ) {
            Triple(
                it.strOrNull("Username"),
                it.strOrNull("FirstName").orEmpty(),
                it.strOrNull("LastName").orEmpty(),
            )
        }
        val oldName = prior?.first
        val firstName = prior?.second.orEmpty()
        val lastName = prior?.third.orEmpty()
        // Without an explicit username the old name follows the seat.
        val name = username ?: oldName

        // Network level. The old seat is closed (Perms = -1), not deleted.
        db.exec(
            "INSERT OR REPLACE INTO NetworkACL (NetworkIdHash, UserHash, Perms, Denied) " +
                "VALUES (?,?,?,?)", network, fresh, freshPerms, freshDenied,
        )
        // The fresh row is written before the old one is closed. The old row keeps its Denied
        // value and only its Perms changes.
        db.exec(
            "UPDATE NetworkACL SET Perms = -1 WHERE NetworkIdHash = ? AND UserHash = ?",
            network, old,
        )

        // A live seat gets the same announcement a departure gets.
        if (wasLive) {
            // The departure event has no channel and an empty payload, and it names the old key.
            event(network, null, "member_out", sender, old, "", dagTimestamp)
        }

        // A live seat that held a key binding leaves the network scope stale.
        if (wasLive) {
            // queryFirst yields null when no row matches, so the elvis turns "no binding" into
            // false.
            val seenWithK = db.queryFirst(
                "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?",
                arrayOf(network, old),
            ) { true } ?: false
            if (seenWithK) {
                // ScopeId is the network hash itself, which marks the whole network scope as
                // stale. OR IGNORE keeps any existing row on a constraint conflict.
                db.exec(
                    "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                        "VALUES (?,?,?,?)",
                    network, network, dagTimestamp, old,
                )
            }
        }

        // Type 2 channels: the old seat's access is marked stale and closed;
        // nothing is carried over to the fresh key.
        db.exec(
            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                "SELECT c.IdHash, c.NetworkIdHash, ?, ? FROM Channel c " +
                "JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND " +
                "a.UserHash = ? AND a.Perms >= 0",
            dagTimestamp, old, network, old,
        )
        // This must run after the stale insert. Both select seats with Perms >= 0, and closing
        // them first would leave nothing for the insert to find.
        db.exec(
            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 " +
                "AND ChannelIdHash IN (SELECT IdHash FROM Channel " +
                "WHERE NetworkIdHash = ? AND Type = 2)",
            old, network,
        )

        // Type 0 and 1 channels: each seat is copied to the fresh key and
        // closed for the old one.
        val carried = ArrayList<Pair<ByteArray, Long>>()
        // The carried list is collected first because its channel ids are used again at the end,
        // where each one gets its own key-replaced event. Only Perms is copied for these types,
        // and Denied is not written.
        db.queryEach(
            "SELECT a.ChannelIdHash, a.Perms FROM ChannelACL a " +
                "JOIN Channel c ON c.IdHash = a.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type IN (0,1) " +
                "AND a.UserHash = ? AND a.Perms >= 0",
            arrayOf(network, old),
        ) { carried.add(it.blobOrNull("ChannelIdHash")!! to it.longOf("Perms")) }

        // Each carried channel gets the fresh row first and then the old row closed, so the fresh
        // key takes over the same Perms value.
        for ((id, perms) in carried) {
            db.exec(
                "INSERT OR REPLACE INTO ChannelACL (ChannelIdHash, UserHash, Perms) " +
                    "VALUES (?,?,?)", id, fresh, perms,
            )
            db.exec(
                "UPDATE ChannelACL SET Perms = -1 " +
                    "WHERE ChannelIdHash = ? AND UserHash = ?", id, old,
            )
        }

        // Type 3 channels: perms and denials are copied to the fresh key, then
        // the old seat is closed.
        db.exec(
            "INSERT OR REPLACE INTO ChannelACL " +
                "(ChannelIdHash, UserHash, Perms, Denied) " +
                "SELECT a.ChannelIdHash, ?, a.Perms, a.Denied FROM ChannelACL a " +
                "JOIN Channel c ON c.IdHash = a.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type = 3 AND a.UserHash = ? " +
                "AND a.Perms >= 0",
            fresh, network, old,
        )
        // Runs after the copy above for the same reason as type 2: the copy reads only open seats
        // of the old key.
        db.exec(
            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 " +
                "AND ChannelIdHash IN (SELECT IdHash FROM Channel " +
                "WHERE NetworkIdHash = ? AND Type = 3)",
            old, network,
        )

        // Follow state carries over to the fresh key.
        db.exec(
            "INSERT OR REPLACE INTO ChannelFollow (ChannelIdHash, UserHash, IsFollowing) " +
                "SELECT f.ChannelIdHash, ?, f.IsFollowing FROM ChannelFollow f " +
                "JOIN Channel c ON c.IdHash = f.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND f.UserHash = ?",
            fresh, network, old,
        )

        // Identity. The name must not be held by another current member or
        // owner of the network.
        if (name != null) {
            // The seat's own old and fresh keys are excluded. Another holder counts only with an
            // open network seat or an owner row, so a name held by a user whose NetworkACL Perms
            // is -1 and who is no owner is free.
            val taken = db.queryFirst(
                "SELECT 1 FROM MemberName m WHERE m.NetworkIdHash = ? AND " +
                    "m.Username = ? AND m.UserHash NOT IN (?, ?) AND " +
                    "(EXISTS (SELECT 1 FROM NetworkACL a WHERE " +
                    "a.NetworkIdHash = m.NetworkIdHash AND " +
                    "a.UserHash = m.UserHash AND a.Perms >= 0) OR " +
                    "EXISTS (SELECT 1 FROM NetworkOwner o WHERE " +
                    "o.NetworkIdHash = m.NetworkIdHash AND " +
                    "o.UserHash = m.UserHash))",
                arrayOf(network, name, old, fresh),
            ) { true } ?: false

            if (taken) {
                log("[Security Block] ReplaceKey: @$name belongs to someone else")
                // Returns before the succession record and the key-replaced events are written.
                return false
            }
            // Clears any name rows the fresh key already has in this network, so only the carried
            // name remains for it.
            db.exec("DELETE FROM MemberName WHERE NetworkIdHash = ? AND UserHash = ?",
                network, fresh)
            db.exec(
                "INSERT OR REPLACE INTO MemberName " +
                    "(NetworkIdHash, UserHash, Username, FirstName, LastName) " +
                    "VALUES (?,?,?,?,?)",
                network, fresh, name, firstName, lastName,
            )
        }

        // Record the succession from the old key to the fresh one.
        db.exec(
            "INSERT OR REPLACE INTO KeySuccession " +
                "(NetworkIdHash, OldHash, NewHash, ByHash, Timestamp) " +
                "VALUES (?,?,?,?,?)",
            network, old, fresh, sender, dagTimestamp,
        )
        // Event detail: the old name and the new name, one per line.
        val payload = "${oldName.orEmpty()}\n${name.orEmpty()}"
        // The owner flag picks the event kind for both the network-level event and the per-channel
        // events.
        val kind = if (ownerSeat) "owner_key_replaced" else "member_key_replaced"
        // The network-level event is written only when the name changed or
        // the seat is an owner's; every carried channel gets its own event.
        if (name != oldName || ownerSeat) {
            // Example: oldName "bob" and username null give name "bob". For a non-owner no network
            // event is written, but each carried type 0 or 1 channel still gets one.
            event(network, null, kind, sender, fresh, payload, dagTimestamp)
        }
        for ((id, _) in carried) {
            event(network, id, kind, sender, fresh, payload, dagTimestamp)
        }
        return true
    }

    /** Whether the user named by the row's UserHash is known in [network].
     *  NetworkACL rows need a seat introduced in this batch or already present;
     *  ChannelACL and MemberName rows need a current member. Anything else,
     *  or a row without a UserHash, passes. */
    private fun knownHere(
        table: String, data: Map<String, Any?>, network: ByteArray,
        introduced: Set<String>,
    ): Boolean {
        // A missing UserHash, or one that is not a ByteArray, passes the check.
        val hash = data["UserHash"] as? ByteArray ?: return true
        // introduced holds hex strings because ByteArray equality is by identity, so raw arrays in
        // a set would not match by content. The NetworkACL lookup has no Perms filter, so a closed
        // seat still counts as known. For the other two tables a null access result counts as
        // unknown.
        return when (table) {
            "NetworkACL" ->
                hash.hex() in introduced ||
                    db.queryFirst(
                        "SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                        arrayOf(network, hash),
                    ) { true } ?: false
            "ChannelACL", "MemberName" ->
                getNetworkAccess(network, hash)?.isMember == true
            else -> true
        }
    }

    /**
     * Nullable contentEquals is true only when both sides are null or equal in content. Because
     * network is non-null, an unresolved hash gives false. A Channel with an unknown channel gives
     * false, while Post, ChannelACL, ChannelFollow and Reaction throw MissingDependencyException
     * when their channel is unknown. Unlisted tables are rejected.
     */
    private fun inNetwork(
        table: String,
        data: Map<String, Any?>,
        network: ByteArray,
    ): Boolean {
        // Rows without their own network column are resolved through the
        // channel (or the post's channel) they belong to.
        return when (table) {
            "Channel" ->
                ((data["NetworkIdHash"] as? ByteArray)
                    ?: channelNetwork(req(data, "IdHash") as? ByteArray))
                    .contentEquals(network)
            "Network" ->
                (req(data, "IdHash") as? ByteArray).contentEquals(network)
            "Post" ->
                channelNetworkOrThrow(
                    (data["ChannelIdHash"] as? ByteArray)
                        ?: db.queryFirst(
                            "SELECT ChannelIdHash FROM Post WHERE Id = ?",
                            arrayOf(req(data, "Id")),
                        ) { it.blobOrNull("ChannelIdHash") },
                ).contentEquals(network)
            "ChannelACL",
            "ChannelFollow" ->
                channelNetworkOrThrow(req(data, "ChannelIdHash") as? ByteArray)
                    .contentEquals(network)
            "NetworkACL",
            "RekeyProposal",
            "CustomEmoji",
            "RootVote",
            "MemberName" ->
                (req(data, "NetworkIdHash") as? ByteArray).contentEquals(network)
            // Profiles are not tied to a network.
            "UserProfile" -> true
            "Reaction" -> channelNetworkOrThrow(
                db.queryFirst("SELECT ChannelIdHash FROM Post WHERE Id = ?", arrayOf(req(data, "PostId"))) {
                     // A reaction has no channel column, so its post must already be stored.
                     // Otherwise the row waits as a missing dependency.
                     it.blobOrNull("ChannelIdHash")
                } ?: throw MissingDependencyException("Missing Post"),
            ).contentEquals(network)
            else -> false
        }
    }

    /** Whether a post (or the post a row refers to) belongs to [channel]. Both
     *  the channel a Post row declares and the one already stored must match
     *  when present, and at least one of them must be known. */
    private fun inChannel(
        table: String,
        data: Map<String, Any?>,
        channel: ByteArray,
    ): Boolean {
        // A Post row is keyed by its own Id, and other tables by the PostId they refer to.
        val id = req(data, if (table == "Post") "Id" else "PostId") as? ByteArray
        // Only a Post row may declare a channel. For other tables only the stored post decides.
        val carried = if (table == "Post") data["ChannelIdHash"] as? ByteArray else null
        val stored = db.queryFirst("SELECT ChannelIdHash FROM Post WHERE Id = ?", arrayOf(id)) {
            it.blobOrNull("ChannelIdHash")
        }
        // Example: carried C and stored null pass for channel C. Both null fail. Carried C with
        // stored D fails, because each known side must equal channel.
        return (carried == null || carried.contentEquals(channel)) &&
            (stored == null || stored.contentEquals(channel)) &&
            (carried != null || stored != null)
    }

    /**
     * True when a Network row with this IdHash is stored.
     */
    private fun networkExists(networkHash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM Network WHERE IdHash = ?", arrayOf(networkHash)) { true } ?: false

    // Network a channel sits in, or null when the channel is unknown.
    private fun channelNetwork(channelHash: ByteArray?): ByteArray? =
        channelHash?.let {
            // A null channelHash skips the query and yields null, just like an unknown channel.
            db.queryFirst("SELECT NetworkIdHash FROM Channel WHERE IdHash = ?", arrayOf(it)) {
                    r -> r.blobOrNull("NetworkIdHash")
            }
        }

    // An unknown channel is reported as a missing dependency.
    @Throws(MissingDependencyException::class)
    private fun channelNetworkOrThrow(channelHash: ByteArray?): ByteArray =
        channelNetwork(channelHash) ?: throw MissingDependencyException("Missing Channel")

    // ── Security Checks ──

    private fun checkAuthorship(table: String, data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): String? {
        // A missing or non-ByteArray value never matches the sender.
        fun isSender(value: Any?) = (value as? ByteArray).contentEquals(sender)

        // Each branch yields a reason string or null. A null result falls through to the
        // immutable-column check. RekeyProposal refuses any rewrite of an existing row, while
        // RootVote, UserProfile, Reaction and ChannelFollow check the sender even when the row
        // exists.
        return when (table) {
            // A new row's creator must be the sender.
            Network@ "Network",
            "Channel"         -> if (rowExists || isSender(data["CreatorHash"])) null
                                 else "creator of a new $table must be the sender"
            "CustomEmoji"     -> if (rowExists || isSender(data["CreatorHash"])) null
                                 else "creator of a custom emoji must be the sender"
            "RekeyProposal"   -> if (!rowExists && isSender(data["Proposer"])) null
                                 else "a rekey proposal is written once, by its proposer"
            "RootVote"        -> if (isSender(data["Voter"])) null
                                 else "an owner votes only as themselves"
            "Post"            -> if (rowExists || isSender(data["UserHash"])) null
                                 else "may only author posts as themselves"
            "UserProfile"     -> if (isSender(req(data, "PublicKeyHash"))) null
                                 else "may only edit their own profile"
            "Reaction"        -> if (isSender(req(data, "UserHash"))) null
                                 else "may only react as themselves"
            "ChannelFollow"   -> if (isSender(req(data, "UserHash"))) null
                                 else "may only join or leave a channel as themselves"
            else -> null
        } ?: run {
            // Columns listed as immutable must keep their stored value when an
            // existing row is written again.
            val immutable = CommandPolicy.Immutable[table]
            if (rowExists && immutable != null) {
                // The stored row is located by the table's primary key columns, whose values must
                // be present in data.
                val names = CommandPolicy.Tables.getValue(table).primaryKey
                val predicate = names.joinToString(" AND ") { "$it = ?" }
                val keys = names.map { req(data, it) }.toTypedArray()
                for (col in immutable) {
                    // A column the payload omits is skipped, so leaving a column out never trips
                    // the check.
                    if (col !in data) continue
                    val offered = data[col]
                    val current = db.queryFirst("SELECT $col AS V FROM $table WHERE $predicate", keys) {
                        // The stored value is read as a blob when it is one, and as a long
                        // otherwise.
                        it.blobOrNull("V") ?: it.longOf("V")
                    }
                    // Byte arrays are compared by content and other values with ==. Example: an
                    // offered 7L against a stored 7L counts as the same.
                    val same = offered.let { a -> (a as? ByteArray)?.contentEquals(current as? ByteArray) ?: (a == current) }
                    // The first changed immutable column rejects the whole write and names that
                    // column.
                    if (!same) return "$table.$col cannot change"
                }
            }
            // Null means the row is allowed.
            null
        }
    }

    /**
     * A User row: binds a person's KEM key hash to their signing key, checked against
     * the signature made with that signing key, and records the binding for the network.
     */
    private fun applyUserCommand(cmd: DagTransactionCommand, sender: ByteArray?, networkIdHash: ByteArray?, nowMs: Long): Boolean {
        val pub = getHash(cmd.data, "PublicKeyHash")
        val kemHash = getHash(cmd.data, "KemPublicKeyHash")
        val kemSig = getHash(cmd.data, "KemKeySignature")
        // A missing or non-Long timestamp becomes 0, which never beats an existing row in the
        // newer-than comparison below.
        val kemTs = (cmd.data["KemKeyTimestamp"] as? Long) ?: 0L
        // Both hashes must be exactly 32 bytes; the signature only has to be present, since a
        // wrong length simply fails verification.
        val wellFormed = pub != null && pub.size == 32 && kemHash != null && kemHash.size == 32 && kemSig != null
        // Any field beyond these four rejects the row, so a User row can carry nothing else.
        val restricted = cmd.data.keys.any { it !in setOf("PublicKeyHash", "KemPublicKeyHash", "KemKeyTimestamp", "KemKeySignature") }
        if (!wellFormed || restricted) {
            log("[Security Block] malformed User row from ${short6(sender)}")
            return false
        }
        // The signing key is looked up under the very hash being bound. If it is absent, it is
        // requested at priority 1 and the command is abandoned by exception.
        val signingKey = keys.uovOf(pub) ?: run {
            keys.wantLater(pub, 1); throw MissingBlobException(pub, 1)
        }
        // The signature covers pub, kemHash and kemTs together, so altering the timestamp alone
        // invalidates it.
        if (!KeyCodec.uovVerify(signingKey, KeyStore.kemBindingContent(pub, kemHash, kemTs), kemSig)) {
            log("[Security Block] User row for ${short6(pub)} has an invalid KEM binding (from ${short6(sender)})")
            return false
        }
        // A KEM key not yet bound for this person in this network must not be dated
        // ahead of its node, nor lie within a day of another binding of theirs.
        if (networkIdHash != null) {
            // An exact binding already on record skips the date checks, so the same row arriving
            // twice still passes.
            val recognizedKey = db.queryFirst(
                "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? AND KemHash = ?",
                networkIdHash, pub, kemHash,
            ) { true } == true
            if (!recognizedKey) {
                val clusterKem = db.queryFirst(
                    // A rotation keeps at least a day between keys. Timestamps are
                    // self-reported, hence the window on both sides of the clock.
                    "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? AND ABS(Timestamp - ?) < ?",
                    networkIdHash, pub, kemTs, 24L * 3_600_000L,
                ) { true } == true
                // Future tolerance is five minutes: with nowMs 1_000_000, kemTs 1_300_000 passes
                // and 1_300_001 fails. The day window is strict, so an older binding at T blocks a
                // new one at T+23h but not at T+24h.
                if (kemTs > nowMs + 5 * 60_000L || clusterKem) {
                    log("[Security Block] ${short6(pub)} bound a KEM key ${if (clusterKem) "within a day of another" else "dated ahead of its node"}")
                    return false
                }
            }
        }
        val existing = db.queryFirst(
            "SELECT KemKeyTimestamp, KemPublicKeyHash FROM User WHERE PublicKeyHash = ?", pub,
        ) { it.longOf("KemKeyTimestamp") to it.blobOrNull("KemPublicKeyHash") }
        // A first row is inserted whatever its timestamp.
        if (existing == null) {
            db.exec(
                "INSERT INTO User (PublicKeyHash, KemPublicKeyHash, KemKeyTimestamp, KemKeySignature) VALUES (?,?,?,?)",
                pub, kemHash, kemTs, kemSig,
            )
        } else if (kemTs > existing.first && !kemHash.contentEquals(existing.second)) {
            db.exec(
                "UPDATE User SET KemPublicKeyHash = ?, KemKeyTimestamp = ?, KemKeySignature = ? WHERE PublicKeyHash = ?",
                kemHash, kemTs, kemSig, pub,
            )
            log("[Identity] ${short6(pub)} rotated their KEM key")
        }
        // INSERT OR IGNORE turns a repeated binding into a no-op.
        if (networkIdHash != null) {
            db.exec(
                "INSERT OR IGNORE INTO KemBinding (NetworkIdHash, UserHash, KemHash, Timestamp) VALUES (?,?,?,?)",
                networkIdHash, pub, kemHash, kemTs,
            )
        }
        // The key may already have arrived as a blob; if not, ask for it.
        keys.wantLater(kemHash, 2)
        return true
    }

    /** A member's KEM hash in this network, falling back to their newest binding. */
    fun networkKemHash(network: ByteArray, member: ByteArray): ByteArray? =
        personKemAt(network, member, Long.MAX_VALUE)
            ?: db.queryFirst(
                "SELECT KemHash FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? " +
                    "ORDER BY Timestamp DESC LIMIT 1",
                network, member,
            ) { it.blobOrNull("KemHash") }

    /** The private half of a KEM hash, if this device holds it. */
    fun kemPrivateFor(kemHash: ByteArray): ByteArray? =
        db.queryFirst("SELECT PrivateKey FROM KemPrivate WHERE KemHash = ?", kemHash) {
            it.blobOrNull("PrivateKey")
        }?.let(Platform.secrets::open)

    /** Every KEM private this device holds, newest first. */
    fun kemPrivates(): List<ByteArray> = buildList {
        db.queryEach("SELECT PrivateKey FROM KemPrivate ORDER BY CreatedAt DESC") {
            // The non-null assertion means a row with a null PrivateKey throws and aborts the
            // whole list.
            add(Platform.secrets.open(it.blobOrNull("PrivateKey")!!))
        }
    }

    /**
     * A signed root statement: rotation to a new root key, a new owner set, or a
     * transferred owner seat. Accepted in order from the network's current root.
     */
    private fun applyRootStatement(cmd: DagTransactionCommand, sender: ByteArray, networkIdHash: ByteArray?, nowMs: Long): Boolean {
        // Membership test against NetworkOwner, used by ReplaceOwner to check both keys.
        fun isOwner(net: ByteArray?, person: ByteArray): Boolean =
            db.queryFirst(
                "SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?",
                net, person,
            ) { true } == true
        val statement = NetworkRoot.fromCommand(cmd)
        // A null networkIdHash makes contentEquals false, so such a statement is rejected as
        // malformed.
        if (statement == null || !statement.networkId.contentEquals(networkIdHash)) {
            log("[Security Block] malformed root statement from ${short6(sender)}")
            return false
        }
        val start = db.queryFirst(
            "SELECT RootHash, Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", networkIdHash,
        ) { Triple(it.blobOrNull("RootHash"), it.longOf("Seq"), it.longOf("OwnerQuorum")) }
        var currentRoot = start?.first
        var lastSeq = start?.second ?: 0L
        var quorum = start?.third ?: 0L
        // Before any statement has been applied, the root comes from the Network row with sequence
        // 0 and quorum off. Without a Network row, the command fails with
        // MissingDependencyException.
        if (currentRoot == null) {
            currentRoot = db.queryFirst(
                "SELECT RootHash FROM Network WHERE IdHash = ?", networkIdHash,
            ) { it.blobOrNull("RootHash") }
                ?: throw MissingDependencyException("Missing Network")
            lastSeq = 0L
        }
        // Sequences must rise but may skip: after #4, #3 returns true with nothing written, and #7
        // is accepted.
        if (statement.seq <= lastSeq) return true // replay of an applied statement
        // The root key is fetched at priority 1 if absent, and the command is abandoned by
        // exception.
        val rootKey = keys.get(currentRoot) ?: run {
            keys.wantLater(currentRoot, 1); throw MissingBlobException(currentRoot, 1)
        }
        if (!NetworkRoot.verify(rootKey, statement)) {
            log("[Security Block] root statement #${statement.seq} is not signed by the current root")
            return false
        }
        val newRoot: ByteArray
        when (statement.kind) {
            "RotateRoot" -> {
                // A body that isn't a 32-byte hash is rejected without logging.
                if (statement.body.size != 32) return false
                newRoot = statement.body
                keys.wantLater(newRoot, 1) // fetch the new key ourselves
                log("[Root] root of ${short6(networkIdHash)} rotated to ${short6(newRoot)} (#${statement.seq})")
            }
            "Owners", "OwnersQuorum" -> {
                newRoot = currentRoot

                val wasQuorum = quorum
                // The flag follows the kind alone: Owners switches quorum off, OwnersQuorum
                // switches it on, and an event fires only when it flips.
                quorum = if (statement.kind == "OwnersQuorum") 1L else 0L
                if (quorum != wasQuorum) {
                    event(networkIdHash, null, if (quorum == 1L) "owner_quorum_on" else "owner_quorum_off", sender, null, "", nowMs)
                }

                val owners = NetworkRoot.parseOwners(statement.body) ?: return false
                // The previous owners are captured before the delete, since that is the only way
                // to compute who was demoted.
                val before = buildList {
                    db.queryEach(
                        "SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?", networkIdHash,
                    ) { add(it.blobOrNull("UserHash")!!) }
                }
                // The owner set is replaced wholesale rather than merged.
                db.exec("DELETE FROM NetworkOwner WHERE NetworkIdHash = ?", networkIdHash)
                for (u in owners) db.exec("INSERT INTO NetworkOwner (NetworkIdHash, UserHash) VALUES (?,?)", networkIdHash, u)
                // Former owners missing from the new set.
                val demoted = before.filter { b -> owners.none { o -> o.contentEquals(b) } }
                for (u in demoted) {
                    // Membership means an ACL row with Perms of 0 or more; a demoted owner lacking
                    // one is treated as having left.
                    val stillMember = db.queryFirst("SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ? AND Perms >= 0", networkIdHash, u) { true } == true
                    val couldHoldKeys = db.queryFirst(
                        "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?", networkIdHash, u,
                    ) { true } == true
                    if (!stillMember) {
                        event(networkIdHash, null, "member_out", sender, u, "", nowMs)
                    }
                    if (!stillMember && couldHoldKeys) {
                        // Someone who left after being able to hold keys marks the network
                        // and every group channel they were in as stale from now on.
                        db.exec(
                            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) VALUES (?,?,?,?)",
                            networkIdHash, networkIdHash, nowMs, u,
                        )
                        // Each group channel (Type 2) where they still held non-negative perms
                        // gets its own StaleScope row stamped nowMs.
                        db.exec(
                            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                                "SELECT c.IdHash, c.NetworkIdHash, ?, ? FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                                "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0",
                            nowMs, u, networkIdHash, u,
                        )
                        // Their remaining access to channels of type 2 and 3 is revoked.
                        db.exec(
                            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 AND " +
                                "ChannelIdHash IN (SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND Type IN (2, 3))",
                            u, networkIdHash,
                        )
                    }
                }
                // The event payload lists the new owners as comma-separated base64 hashes.
                event(networkIdHash, null, "owners_changed", sender, null, owners.joinToString(",") { b64(it) }, nowMs)
                log("[Root] owners of ${short6(networkIdHash)} are now ${owners.joinToString(",") { short6(it) }} (#${statement.seq})")
            }
            "ReplaceOwner" -> {
                // The body is the outgoing owner's key hash followed by the incoming one.
                if (statement.body.size != 64) return false
                // First 32 bytes are the outgoing key, last 32 the incoming.
                val outgoing = statement.body.copyOfRange(0, 32)
                val incoming = statement.body.copyOfRange(32, 64)
                // The outgoing key must be an owner; the incoming one a member with a
                // KEM binding who isn't already an owner.
                val eligible = isOwner(networkIdHash, outgoing) && !isOwner(networkIdHash, incoming)
                val incomingPerms = db.queryFirst(
                    "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                    networkIdHash, incoming,
                ) { it.longOf("Perms") }
                // Rejects if the incoming key has no ACL row, holds negative Perms, or has no KEM
                // binding in this network.
                if (!eligible || incomingPerms == null || incomingPerms < 0 ||
                    db.queryFirst(
                        "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?",
                        networkIdHash, incoming,
                    ) { true } != true
                ) {
                    log("[Security Block] ReplaceOwner: ${short6(outgoing)} must be an owner and " +
                        "${short6(incoming)} a member who isn't one")
                    return false
                }
                // An outgoing owner without an ACL row counts as 0, so with an incoming Perms of 5
                // the seat gets maxOf(0, 5) = 5.
                val outgoingPerms = db.queryFirst(
                    "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                    networkIdHash, outgoing,
                ) { it.longOf("Perms") } ?: 0L
                // The seat is renamed in NetworkOwner before moveSeat runs.
                db.exec(
                    "UPDATE NetworkOwner SET UserHash = ? WHERE NetworkIdHash = ? AND UserHash = ?",
                    incoming, networkIdHash, outgoing,
                )
                // The moved seat keeps the broader of the two permission sets.
                if (!moveSeat(networkIdHash!!, outgoing, incoming, null, sender,
                        nowMs, wasLive = true, freshPerms = maxOf(outgoingPerms, incomingPerms),
                        freshDenied = 0L, ownerSeat = true)) {
                    return false
                }
                // Pending root votes cast by the outgoing key are discarded.
                db.exec("DELETE FROM RootVote WHERE NetworkIdHash = ? AND Voter = ?", networkIdHash, outgoing)
                log("[Root] owner ${short6(outgoing)} of ${short6(networkIdHash)} moved to key ${short6(incoming)} (#${statement.seq})")
                // The root key doesn't change here.
                newRoot = currentRoot
            }
            else -> {
                log("[Security Block] unknown root statement kind")
                return false
            }
        }
        // The sequence advances for every kind. Quorum is rewritten as well, staying unchanged
        // except for the Owners kinds.
        db.exec(
            "INSERT OR REPLACE INTO NetworkRoot (NetworkIdHash, RootHash, Seq, OwnerQuorum) VALUES (?,?,?,?)",
            networkIdHash, newRoot, statement.seq, quorum,
        )
        // Votes on this or earlier statements no longer count.
        db.exec("DELETE FROM RootVote WHERE NetworkIdHash = ? AND Seq <= ?", networkIdHash, statement.seq)
        // Keyed by network and sequence, so a statement already stored is left as it was.
        db.exec(
            "INSERT OR IGNORE INTO RootStatement (NetworkIdHash, Seq, Kind, Body, Signature) VALUES (?,?,?,?,?)",
            networkIdHash, statement.seq, statement.kind, statement.body, statement.signature,
        )
        return true
    }

    // --- Owner quorum: owners vote to replace the network root ------------------------------

    private fun validateRootVote(data: Map<String, Any?>, sender: ByteArray): Boolean {
        val network = data.req("NetworkIdHash") as ByteArray
        // A network with no NetworkRoot row reads as (0, 0), so its quorum is off and every vote
        // for it is refused.
        val (curSeq, quorum) = db.queryFirst(
            "SELECT Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", network
        ) { it.longOf("Seq") to it.longOf("OwnerQuorum") } ?: (0L to 0L)
        val quorumOn = quorum == 1L
        val isOwner = db.queryFirst(
            "SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?", network, sender
        ) { true } ?: false
        // A Seq or NewRoot of the wrong type becomes null and fails the check below.
        val seq = data["Seq"] as? Long
        val newRoot = data["NewRoot"] as? ByteArray
        // The vote must name the very next statement: with a current Seq of 4, only Seq 5 passes,
        // and NewRoot must be exactly 32 bytes.
        val ok = quorumOn && isOwner && seq == curSeq + 1 && newRoot?.size == 32
        if (!ok) log(
            "[Security Block] root vote from ${short6(sender)} refused " +
                "(owners only, only while the root allows it, for the next statement)"
        )
        return ok
    }

    /** Re-tally the votes for the network's next root; once a strict majority of owners
     * agree, install that root and clear the votes. */
    private fun tallyRootVotes(network: ByteArray, sender: ByteArray, timestamp: Long) {
        // Re-reads the current root row, so each tally is judged against the latest Seq and quorum
        // setting.
        val (curSeq, quorum) = db.queryFirst(
            "SELECT Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", network
        ) { it.longOf("Seq") to it.longOf("OwnerQuorum") } ?: (0L to 0L)
        val owners = db.queryFirst(
            "SELECT COUNT(*) AS N FROM NetworkOwner WHERE NetworkIdHash = ?", network
        ) { it.longOf("N") } ?: 0L
        // Only votes for Seq + 1 count, so votes for older or later statements are ignored.
        val nextSeq = curSeq + 1
        // The plurality root value among votes for exactly nextSeq by current owners.
        val tie = db.queryFirst(
            "SELECT v.NewRoot AS NewRoot, COUNT(*) AS N FROM RootVote v " +
                "JOIN NetworkOwner o ON o.NetworkIdHash = v.NetworkIdHash AND o.UserHash = v.Voter " +
                "WHERE v.NetworkIdHash = ? AND v.Seq = ? GROUP BY v.NewRoot " +
                "ORDER BY N DESC, v.NewRoot LIMIT 1", network, nextSeq
        ) { it.blobOrNull("NewRoot") to it.longOf("N") }
        val newRoot = tie?.first
        val votes = tie?.second ?: 0L
        // A strict majority is needed: with 5 owners, 3 votes pass (6 > 5); with 4 owners, 2 votes
        // fail (4 <= 4). At most one root can pass, so the NewRoot tie-break in the query only
        // keeps the pick the same on every run.
        if (quorum != 1L || newRoot == null || 2 * votes <= owners) return
        // The owners who voted for the new root, recorded in the event.
        val majority = ArrayList<String>()
        // The join with NetworkOwner leaves out voters who are no longer owners, matching the
        // count used in the tally.
        db.queryEach(
            "SELECT v.Voter FROM RootVote v " +
                "JOIN NetworkOwner o ON o.NetworkIdHash = v.NetworkIdHash AND o.UserHash = v.Voter " +
                "WHERE v.NetworkIdHash = ? AND v.Seq = ? AND v.NewRoot = ?", network, nextSeq, newRoot
        ) { majority += it.blobOrNull("Voter")!!.b64() }
        db.exec("UPDATE NetworkRoot SET RootHash = ?, Seq = ? WHERE NetworkIdHash = ?",
            newRoot, nextSeq, network)
        // INSERT OR IGNORE leaves any statement already stored for this Seq in place, and the row
        // is written with an empty signature.
        db.exec("INSERT OR IGNORE INTO RootStatement (NetworkIdHash, Seq, Kind, Body, Signature) " +
            "VALUES (?,?,?,?,?)", network, nextSeq, "OwnerQuorumRotate", newRoot, ByteArray(0))
        // Clears every stored vote for the network, not only those for nextSeq, because all of
        // them now refer to a replaced root.
        db.exec("DELETE FROM RootVote WHERE NetworkIdHash = ?", network)
        keys.wantLater(newRoot, 1)
        // The base64 voter list is joined with commas into one string.
        event(network, null, "root_replaced_by_owners", sender, null, majority.joinToString(","), timestamp)
        log("[Root] a majority of owners (${votes}/${owners}) replaced the root of " +
            "${short6(network)} with ${short6(newRoot)}")
    }

    /**
     * Per-table trust rules: may this sender commit this row change?
     * Tables without a rule are refused.
     */
    private fun validateCommandPermissions(
        table: String,
        json: Map<String, Any?>,
        senderPubKeyHash: ByteArray,
        rowExists: Boolean,
        timestamp: Long
    ): Boolean = when (table) {
        "Post"          -> validatePost(json, senderPubKeyHash, rowExists)
        "Channel"       -> validateChannel(json, senderPubKeyHash, rowExists)
        "ChannelACL"    -> validateChannelAcl(json, senderPubKeyHash, rowExists)
        "NetworkACL"    -> validateNetworkAcl(json, senderPubKeyHash, rowExists)
        "Reaction"      -> validateReaction(json, senderPubKeyHash)
        "CustomEmoji"   -> validateCustomEmoji(json, senderPubKeyHash, rowExists)
        "Network"       -> validateNetwork(json, senderPubKeyHash, rowExists)
        "UserProfile"   -> true
        "MemberName"    -> validateMemberName(json, senderPubKeyHash, rowExists)
        "ChannelFollow" -> validateChannelFollow(json, senderPubKeyHash)
        "RootVote"      -> validateRootVote(json, senderPubKeyHash)
        // A rekey is a >50%-quorum proposal, not a unilateral act: accept one
        // only as a well-formed proposal signed by a current member of its scope.
        "RekeyProposal" -> validateProposal(json, senderPubKeyHash, timestamp)
        else            -> false
    }

    /**
     * Returns null both when the post is unknown and when its ChannelIdHash is null.
     */
    private fun postChannel(postId: ByteArray) = db.queryFirst(
        "SELECT ChannelIdHash FROM Post WHERE Id = ?", postId) { it.blobOrNull("ChannelIdHash") }

    private fun validatePost(data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): Boolean {
        val postId = data.req("Id") as ByteArray
        // The channel comes from the change itself, or else from the stored post; if neither gives
        // one, the change is refused.
        val channelId = (data["ChannelIdHash"] as? ByteArray) ?: postChannel(postId) ?: return false
        // A missing channel or network throws, so the change can be retried once that data
        // arrives, rather than being refused.
        val chan = getChannelAccess(channelId, sender)
            ?: throw MissingDependencyException("Missing Channel")
        val srv = getNetworkAccess(chan.networkId, sender)
            ?: throw MissingDependencyException("Missing Network")
        // A conversation whose participant has left the network is read-only,
        // except that the author may still delete their own post. The exception
        // applies to updates only, never first creation.
        val participantDeleteWipe = rowExists && data.keys.all { it == "Id" || it == "IsDeleted" } &&
            getPostAuthor(postId).let { a -> a != null && isSamePerson(chan.networkId, a, sender) }
        // This check runs before the create and update paths, so it also blocks new posts in an
        // incomplete conversation.
        if (DagChannelKind.isConversation(chan.type) &&
            !conversationComplete(channelId, chan.networkId) && !participantDeleteWipe) {
            log("[Conversation] ${short6(channelId)} is read-only: a participant is no longer in the network")
            return false
        }
        // Creation path: the post row does not exist yet.
        if (!rowExists) {
            // A new post may not arrive as a system message or already deleted.
            if (data["SystemMessage"] == 1L) return false
            if (data["IsDeleted"] == 1L) return false
            val rootId = data["RootId"] as? ByteArray
            val replyTo = data["InlineReplyTo"] as? ByteArray
            for (ref in listOf(rootId, replyTo)) {
                // A reference to an unknown post gives null from postChannel, and
                // contentEquals(null) is false, so such a reference is refused.
                if (ref != null && !channelId.contentEquals(postChannel(ref))) return false
            }
            // Tells DagPerms whether this reply would be the first one in its thread.
            val isRootFirstReply = rootId != null && !threadHasReplies(rootId)
            return DagPerms.canWritePost(srv.isOwner, chan.perms, true, rootId != null, isRootFirstReply)
        }
        // Update path: the stored author decides whether the sender is editing their own post.
        val authorHash = getPostAuthor(postId) ?: throw MissingDependencyException("Missing Post")
        val isOwn = isSamePerson(chan.networkId, authorHash, sender)
        val isDeleted = db.queryFirst("SELECT IsDeleted FROM Post WHERE Id = ?", postId) {
            it.longOf("IsDeleted") } == 1L
        val replyTo = data["InlineReplyTo"] as? ByteArray
        if (replyTo != null && !channelId.contentEquals(postChannel(replyTo))) return false
        // A deleted post is frozen, so even a participant delete wipe of an already-deleted post
        // is refused here.
        if (isDeleted) return false
        if (data.containsKey("IsPinned") && !DagPerms.canPin(srv.isOwner, chan.perms)) return false
        if (data.containsKey("IsDeleted") && !isOwn &&
            !DagPerms.canDeleteOrEditOthers(srv.isOwner, chan.perms, chan.type)) return false
        // Any key other than Id, IsPinned and IsDeleted counts as a content change, which only the
        // author may make.
        val changesContent = data.keys.any { it != "Id" && it != "IsPinned" && it != "IsDeleted" }
        if (changesContent && !isOwn) return false
        if (data["SystemMessage"] == 1L) return false
        return true
    }

    // --- Quorum rekey proposals -------------------------------------------------------------

    /** A proposal is accepted when its sender is a member of the scope and it names a sorted,
     * duplicate-free list of 32-byte member keys that is a strict majority of the scope's
     * members, expiring within the next seven days. */
    private fun validateProposal(data: Map<String, Any?>, sender: ByteArray, timestamp: Long): Boolean {
        val network = data.req("NetworkIdHash") as ByteArray
        val scope = data["Scope"] as? ByteArray
        val contributors = data["Contributors"] as? ByteArray
        val expiry = data["Expiry"] as? Long
        val proposalId = data["Id"] as? ByteArray
        // The proposal Id must be exactly 16 bytes, and Scope, Contributors and Expiry must all be
        // present with the right types.
        if (scope == null || contributors == null || expiry == null || proposalId?.size != 16) return false
        // A channel scope must exist in this network and must not be of type 3.
        if (!scope.contentEquals(network)) {
            // The +1 / -1 pair turns a missing channel into -1 while a stored Type of 0 stays 0:
            // no row gives (0) - 1 = -1.
            val type = (db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ? AND NetworkIdHash = ?",
                scope, network) { it.intOf("Type") + 1 } ?: 0) - 1
            if (type < 0 || type == 3) return false
        }
        val members = scopeMembers(scope, network).map { it.hex() }
        val raw = contributors
        // Integer division takes only whole 32-byte keys: 96 bytes give three keys.
        val ids = (0 until raw.size / 32).map { raw.copyOfRange(it * 32, it * 32 + 32).hex() }
        // The list is canonical only if it is already sorted ascending by compareOrdinal and has
        // no duplicates, because a duplicate makes distinct() shorter and the lists unequal.
        val canonical = ids == ids.distinct().sortedWith { a, b -> compareOrdinal(a, b) }
        // Strict majority of the scope: with 5 members, 3 contributors pass (6 > 5) and 2 fail.
        if (sender.hex() in members && canonical && ids.all { it in members } &&
            ids.size * 2 > members.size) {
            // Seven days is 604,800,000 ms; an expiry equal to the timestamp is refused, and one
            // exactly seven days ahead is accepted.
            return expiry > timestamp && expiry <= timestamp + 7L * 86_400_000
        }
        log("[Security Block] rekey proposal from ${short6(sender)} is not a valid >50% quorum of current members")
        return false
    }

    // --- Member names -----------------------------------------------------------------------

    /** May [sender] manage [target]'s membership name? Nobody acts on an owner; owners
     * manage anyone else; a holder of permission 32 manages members holding neither
     * permission 32 nor 64. */
    @Throws(MissingDependencyException::class)
    private fun mayManage(network: ByteArray, sender: ByteArray, target: ByteArray): Boolean {
        // Both the sender and the target must be known in the network; otherwise the check throws
        // instead of returning false.
        val me = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        val them = getNetworkAccess(network, target) ?: throw MissingDependencyException("Missing Network")
        if (them.isOwner) return false
        if (me.isOwner) return true
        // 0x60 is 32 + 64, so the target must hold neither bit.
        return DagPerms.has(me.perms, 32) && (them.perms and 0x60) == 0
    }

    private fun validateMemberName(data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): Boolean {
        val network  = data.req("NetworkIdHash") as ByteArray
        val user     = data.req("UserHash")      as ByteArray
        val username = data["Username"] as? String
        // An update may change only the display names and leave the username as it is.
        if (!rowExists && username == null) return false   // a new name needs a username
        // Lengths are counted in Kotlin string chars, so the 64 limit applies to UTF-16 units.
        val fname = data["FirstName"] as? String; val fLen = fname?.length
        val lname = data["LastName"] as? String;  val lLen = lname?.length
        if ((username != null && !username.isValidUsername()) ||
            (fLen != null && fLen > 64) || (lLen != null && lLen > 64)) {
            log("[Names] refuse name for ${short6(user)}: not a valid username / display name")
            return false
        }
        // Naming oneself needs ownership or permission 32. Naming someone else needs
        // mayManage, or, for a first name of a non-owner holding neither permission
        // 32 nor 64, permission 16.
        val me = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        // Looked up even when naming oneself, so an unknown target throws before any permission
        // check.
        val them = getNetworkAccess(network, user) ?: throw MissingDependencyException("Missing Network")
        val ok = if (user.contentEquals(sender)) {
            me.isOwner || DagPerms.has(me.perms, 32)
        } else {
            // The permission-16 route works only on creation, so it cannot rename a member who
            // already has a name row.
            mayManage(network, sender, user) ||
                (!rowExists && !them.isOwner &&
                    (them.perms and 0x60) == 0 &&
                    DagPerms.has(me.perms, 16))
        }
        if (!ok) {
            log("[Names] refuse name for ${short6(user)} by ${short6(sender)}: may not name them")
            return false
        }
        // A username is refused if another current member of the network (an ACL row
        // with Perms >= 0, or an owner) already has it.
        if (username != null && db.queryFirst(
                "SELECT 1 FROM MemberName m WHERE m.NetworkIdHash = ? AND m.Username = ? AND m.UserHash <> ? " +
                "AND (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = m.NetworkIdHash " +
                    "AND a.UserHash = m.UserHash AND a.Perms >= 0) " +
                "OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = m.NetworkIdHash " +
                    "AND o.UserHash = m.UserHash))",
                network, username, user) { true } == true) {
            log("[Names] refuse @$username for ${short6(user)}: a current member already has it")
            return false
        }
        // All checks passed: the name is well formed, the sender may set it, and the username is
        // not held by another current member.
        return true
    }

    /** NetworkEmoji: a named custom emoji of the network whose image is referenced by a 64-byte FileId. */
    private fun validateCustomEmoji(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val networkHash = req(op, "NetworkIdHash") as ByteArray
        // For example "party_parrot" and "+1" pass, while "Wave", "a b", an empty name or a
        // 65-character name are refused.
        val name = req(op, "Name") as String
        // the name is a single token of lowercase ASCII letters, digits, '_', '-' or '+'
        if (name.isEmpty() || name.length > 64 || !name.all { it.isAsciiLetterLower() || it.isAsciiDigit() || it == '_' || it == '-' || it == '+' }) return false
        // Read with a safe cast, so a missing or non-ByteArray FileId reads as null rather than
        // failing.
        val fileId = op["FileId"] as? ByteArray
        // A creation must carry a 64-byte FileId; an edit may leave it out.
        if (!exists && (fileId == null || fileId.size != 64)) return false
        if (fileId != null && fileId.size != 64) return false // a supplied FileId is always 64 bytes
        val access = getNetworkAccess(networkHash, sender) ?: throw MissingDependencyException("Missing Network")
        // Only a network owner or a holder of network right 64 may add or change a network emoji.
        return access.isOwner || DagPerms.has(access.perms, 64)
    }

    /** A member changes their own follow of a channel; a mandatory channel can't be left. */
    private fun validateChannelFollow(op: Map<String, Any?>, sender: ByteArray): Boolean {
        val channelHash = req(op, "ChannelIdHash") as ByteArray
        val access = getChannelAccess(channelHash, sender) ?: throw MissingDependencyException("Missing Channel")
        // Only an explicit IsFollowing of 0 counts as leaving; 1, any other value or an absent
        // field is treated as staying.
        val leaving = (op["IsFollowing"] as? Long)?.let { it == 0L } ?: false
        // No channel row or no IsMandatory value gives null, which is unequal to 1 and so counts
        // as not mandatory.
        val mandatory = db.queryFirst("SELECT IsMandatory FROM Channel WHERE IdHash = ?", arrayOf(channelHash)) { it.longOf("IsMandatory") } == 1L
        if (access.type != 3) return false // only type-3 channels can be followed
        if (leaving && mandatory) return false // a mandatory channel can't be unfollowed
        return true
    }

    /** Reaction to a post: checked against the post's channel. In a conversation every participant
     *  must still be in the network, and the sender needs channel right 256. */
    private fun validateReaction(op: Map<String, Any?>, sender: ByteArray): Boolean {
        val postId = req(op, "PostId") as ByteArray
        val channel = postChannel(postId) ?: throw MissingDependencyException("Missing Post")
        val access = getChannelAccess(channel, sender) ?: throw MissingDependencyException("Missing Channel")
        val networkAccess = getNetworkAccess(access.networkId, sender) ?: throw MissingDependencyException("Missing Network")
        // The completeness check applies only to conversation kinds; other channels rest on the
        // right-256 check alone.
        if (DagChannelKind.isConversation(access.type) && !conversationComplete(channel, access.networkId)) return false
        return DagPerms.canChannel(networkAccess.isOwner, access.perms, 256)
    }

    /** True when [key] is [author] or one of its successors in the network's key succession chain.
     *  The walk is bounded to 16 hops so a succession loop can't hang it. */
    private fun isSamePerson(network: ByteArray, author: ByteArray, key: ByteArray): Boolean {
        var current = author
        // With A succeeded by B and B by C, asking for C returns true on the third pass; a key
        // with no successor row ends the walk with false.
        for (hop in 0 until 16) {
            if (current.contentEquals(key)) return true
            current = db.queryFirst(
                "SELECT NewHash FROM KeySuccession WHERE NetworkIdHash = ? AND OldHash = ?",
                arrayOf(network, current),
            ) { it.blobOrNull("NewHash") } ?: return false
        }
        return false
    }

    /** True when every participant granted on [conversation] is still a member or an owner of [network]. */
    fun conversationComplete(conversation: ByteArray, network: ByteArray): Boolean {
        // looks for a channel grant whose holder is neither a network member nor a network owner
        val hasOrphan = db.queryFirst(
            "SELECT 1 FROM ChannelACL a WHERE a.ChannelIdHash = ? AND a.Perms >= 0 " +
                "AND NOT (EXISTS (SELECT 1 FROM NetworkACL n WHERE n.NetworkIdHash = ? " +
                "AND n.UserHash = a.UserHash AND n.Perms >= 0) " +
                "OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = ? AND o.UserHash = a.UserHash))",
            arrayOf(conversation, network, network),
        ) { true } ?: false
        // Channel grants with negative Perms are left out by the Perms >= 0 filter, and a holder
        // counts as present through a NetworkACL row with non-negative Perms or a NetworkOwner
        // row; when no orphan row matches, queryFirst gives null, read as false.
        return !hasOrphan
    }

    /** Channel: a creation needs the network's right to create a channel of that type. Edits of an
     *  existing channel are checked against the sender's rights on it; its creator may always change its info. */
    private fun validateChannel(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val channelHash = req(op, "IdHash") as ByteArray
        // The current mandatory flag, 0 when the channel doesn't exist yet.
        // Changing it needs a type-3 channel and a network owner or a holder of network right 64.
        val existingMandatory = if (exists) db.queryFirst("SELECT IsMandatory FROM Channel WHERE IdHash = ?",
            arrayOf(channelHash)) { it.longOf("IsMandatory") } ?: 0L else 0L
        val mandatory = op["IsMandatory"] as? Long
        // Only a change of the flag is checked: repeating the stored value, or a creation with
        // IsMandatory 0, passes without any network lookup.
        if (mandatory != null && mandatory != existingMandatory) {
            // The network comes off the payload when it carries one, otherwise from the stored channel.
            val network = (op["NetworkIdHash"] as? ByteArray) ?: channelNetwork(channelHash)
            // With no Type in the payload or the store the type reads as 0, which fails the type-3
            // test below.
            val type = (op["Type"] as? Long) ?: db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?",
                arrayOf(channelHash)) { it.longOf("Type") } ?: 0L
            // A null network, found in neither the payload nor channelNetwork, is thrown as
            // missing.
            val access = network?.let { getNetworkAccess(it, sender) } ?: throw MissingDependencyException("Missing Network")
            if (type != 3L ||
                (!access.isOwner && !DagPerms.has(access.perms, 64))) {
                log("[ACL] refuse marking ${short6(channelHash)} (un)mandatory by ${short6(sender)}"); return false
            }
        }
        // Default perms never carry the channel Owner bit (128) and stay within 0..511.
        val channelDefault = op["DefaultPerms"] as? Long
        // For example 288 (256 + 32) passes, while 384 carries bit 128 and 512 is out of range.
        if (channelDefault != null &&
            (DagPerms.has(channelDefault.toInt(), 128) || channelDefault < 0 || channelDefault > 511)) {
            log("[ACL] refuse channel default perms: channel ownership comes only from network owners, never by default")
            return false
        }

        // A creation returns here, so the deletion, info, type and default-perms checks below
        // apply only to edits; a creation without NetworkIdHash is refused outright.
        if (!exists) {
            val networkHash = (op["NetworkIdHash"] as? ByteArray) ?: return false
            val access = getNetworkAccess(networkHash, sender) ?: throw MissingDependencyException("Missing Network")
            // A missing Type is passed to canCreateChannel as -1.
            return DagPerms.canCreateChannel(access.perms, access.isOwner, (op["Type"] as? Long)?.toInt() ?: -1)
        }
        // Editing an existing channel.
        val access = getChannelAccess(channelHash, sender) ?: throw MissingDependencyException("Missing Channel")
        val networkAccess = getNetworkAccess(access.networkId, sender) ?: throw MissingDependencyException("Missing Network")
        val newDeleted = op["IsDeleted"] as? Long
        if (newDeleted != null) {
            val current = db.queryFirst("SELECT IsDeleted FROM Channel WHERE IdHash = ?",
                arrayOf(channelHash)) { it.longOf("IsDeleted") } ?: 0L
            // Repeating the current IsDeleted needs no right; flipping it either way needs
            // canChannel to allow right 64.
            if (newDeleted != current && !DagPerms.canChannel(networkAccess.isOwner, access.perms, 64)) return false
        }
        // Info fields are all keys besides these: the creator may always change them,
        // anyone else needs channel right 32.
        val nonInfoFields = setOf("IdHash", "IsDeleted", "IsMandatory")
        val creator = channelCreator(channelHash)
        // IdHash is always present and isn't an info key, so an op touching only IsDeleted or
        // IsMandatory skips this check, while Type, DefaultPerms or NetworkIdHash count as info. A
        // missing creator gives null, which never matches the sender.
        if (op.keys.any { it !in nonInfoFields } &&
            creator?.contentEquals(sender) != true &&
            !DagPerms.canChannel(networkAccess.isOwner, access.perms, 32)) return false
        // A channel never changes its type.
        val newType = op["Type"] as? Long
        // access.type is the stored type, so any other Type is refused, even from an owner.
        if (newType != null && newType != access.type.toLong()) return false

        // Only channel owners change the default perms.
        if (op.containsKey("DefaultPerms") && !DagPerms.isChannelOwner(networkAccess.isOwner, access.perms)) {
            log("[ACL] refuse channel default perms from ${short6(sender)}: only channel owners change defaults")
            return false
        }
        // Every present field has passed its own rule; the checks are independent, so an op
        // touching several fields must satisfy each one.
        return true
    }

    /** Network: a creation must commit to its root key, nonce and creator. Edits of an existing
     *  network are checked against the sender's rights on it.
     */
    private fun validateNetwork(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val networkId = req(op, "IdHash") as ByteArray
        // Default perms never carry the Owner bit (128) and stay within 0..127.
        val networkDefault = op["DefaultPerms"] as? Long
        // For example 96 (rights 64 and 32) passes, while 128 or 200 is refused.
        if (networkDefault != null && (DagPerms.has(networkDefault.toInt(), 128) ||
                networkDefault < 0 || networkDefault > 127)) {
            log("[ACL] refuse network default perms: ownership comes only from the root, never by default")
            return false
        }

        if (!exists) {
            // creation: the IdHash must be derived from the root key, the nonce and the creator
            val rootKey = op["RootHash"] as? ByteArray
            val nonce = op["Nonce"] as? ByteArray
            // All three inputs must be present and the recomputed id must match; an id derived
            // with a different sender's key doesn't match and the creation is refused.
            if (rootKey != null && nonce != null &&
                NetworkRoot.networkId(rootKey, nonce, sender).contentEquals(networkId)) return true
            log("[Security Block] network id does not commit to its root key and creator")
            return false
        }
        val access = getNetworkAccess(networkId, sender) ?: throw MissingDependencyException("Missing Network")
        // As with channels, repeating the stored IsDeleted needs no right, and a missing stored
        // value counts as 0.
        val newDeleted = op["IsDeleted"] as? Long
        if (newDeleted != null) {
            val current = db.queryFirst("SELECT IsDeleted FROM Network WHERE IdHash = ?",
                arrayOf(networkId)) { it.longOf("IsDeleted") } ?: 0L
            // Deleting or un-deleting a network is a network owner's right alone.
            if (newDeleted != current && !access.isOwner) return false
        }
        // any key besides IdHash and IsDeleted changes the network's info
        if (op.keys.any { it != "IdHash" && it != "IsDeleted" } &&
            !DagPerms.canNetwork(access.perms, access.isOwner, 64)) return false

        // Only owners change the default perms.
        if (op.containsKey("DefaultPerms") && !access.isOwner) {
            log("[ACL] refuse network default perms from ${short6(sender)}: only owners change defaults")
            return false
        }
        return true
    }

    /** NetworkACL: owners may set any grant except the Owner bit (128), which comes only from the root.
     *  Others may narrow their own rights; on someone else a manager (32), or an inviter (16) for a
     *  first admission, acts only within the rights it holds and never on authority bits (0x60). */
    private fun validateNetworkAcl(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val networkId = req(op, "NetworkIdHash") as ByteArray
        val target = req(op, "UserHash") as ByteArray
        // An op without a Long Perms is refused before any lookup.
        val perms = op["Perms"] as? Long ?: return false
        val newPerms = perms.toInt()
        // -1 removes the grant
        val isRemoval = newPerms == -1
        // Example: 72 passes, while 200 (128 + 72) or 256 is refused; -1 skips this range check.
        if (!isRemoval &&
            (DagPerms.has(newPerms, 128) || newPerms < 0 || newPerms > 255)) {
            log("[ACL] refuse NetworkACL ${short6(target)}: the Owner bit comes only from the root"); return false
        }
        val access = getNetworkAccess(networkId, sender) ?: throw MissingDependencyException("Missing Network")

        // A first admission starts from no grant and no denial.
        val oldPerms = if (exists) currentNetworkAclPerms(networkId, target) else 0
        val oldDenied = if (exists) currentNetworkAclDenied(networkId, target) else 0
        val newDenied = (op["Denied"] as? Long)?.toInt() ?: oldDenied
        // An absent Denied keeps the stored denial; a supplied one must fit the seven bits below
        // 128.
        if (newDenied !in 0..127) {
            log("[ACL] refuse NetworkACL ${short6(target)}: bad denial"); return false
        }
        // Exact echo of the current record: idempotent, the statement writes the same values.
        if (exists && newPerms == oldPerms && newDenied == oldDenied) return true
        val isSelf = target.contentEquals(sender)
        val targetIsOwner = db.queryFirst("SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(networkId, target)) { true } ?: false
        // Another owner's grant can't be changed here by anyone, a fellow owner included; the only
        // exception is a fresh admission with Perms 0.
        if (targetIsOwner && !isSelf) {
            // A plain first admission of an owner is still accepted from an owner, a manager or an inviter.
            if (newPerms == 0 && !exists && (access.isOwner || DagPerms.has(access.perms, 32) || DagPerms.has(access.perms, 16))) return true
            log("[ACL] refuse NetworkACL ${short6(target)}: only the root can affect another owner"); return false
        }
        // An owner may still edit their own grant without removing it; only the removal is
        // refused.
        if (targetIsOwner && isSelf && isRemoval) {
            log("[ACL] refuse NetworkACL ${short6(target)}: owners can't step down (only the root changes owners)"); return false
        }
        // A network owner may set any other grant.
        if (access.isOwner) return true
        // A stored -1 means a removed grant, so it is treated as 0 before the bit arithmetic.
        val oldEffective = maxOf(0, oldPerms)   // -1 carries no rights; only an explicit grant counts
        val newEffective = if (isRemoval) 0 else newPerms
        // Bits the target gains: a lifted denial or a new grant.
        val raised = (newDenied.inv() and oldDenied) or (newEffective and oldEffective.inv())
        // Bits the target loses: a dropped grant or a new denial.
        val lowered = (newEffective.inv() and oldEffective) or (oldDenied.inv() and newDenied)

        // A member may only narrow their own rights.
        if (isSelf) {
            // Example: old grant 3, new grant 1, no denial: raised = 1 and not 3 = 0, lowered =
            // not 1 and 3 = 2, so the narrowing passes; lifting a denial of 4 to 0 raises bit 4
            // and is refused.
            return raised == 0
        }
        // 0x60 is rights 32 and 64 together, so a non-owner can neither give nor take away those
        // bits; granting 32 puts 32 into raised and is refused.
        if ((raised or lowered) and 0x60 != 0) {
            log("[ACL] refuse NetworkACL ${short6(target)}: only owners grant or remove authority"); return false
        }
        val targetAcl = getNetworkAccess(networkId, target)
            ?: throw MissingDependencyException("Missing Network")
        // Only when the target is a member already holding 32 or 64 is the target itself
        // off-limits to non-owners.
        if (targetAcl.isMember && (targetAcl.perms and 0x60) != 0) {
            log("[ACL] refuse NetworkACL ${short6(target)}: only owners act on someone holding authority")
            return false
        }
        val canManage = DagPerms.has(access.perms, 32)
        // Inviting covers only a record that doesn't exist yet; changing an existing record needs
        // right 32.
        val canInvite = !exists && DagPerms.has(access.perms, 16) // first admission
        if (!canManage && !canInvite) {
            log("[ACL] refuse NetworkACL ${short6(target)} by ${short6(sender)}: no right to manage members"); return false
        }
        // Rights it grants must be held by the sender.
        if ((access.perms.inv() and raised) != 0) {
            log("[ACL] refuse NetworkACL ${short6(target)}: ${short6(sender)} cannot grant bits it lacks"); return false
        }
        // Removing a grant or taking rights away needs the right to manage.
        val loses = (exists && oldPerms >= 0 && isRemoval) || lowered != 0
        if (loses && !canManage) {
            log("[ACL] refuse NetworkACL ${short6(target)}: only managers take permissions away"); return false
        }
        return true
    }

    // Decides whether the sender may write the given ChannelACL row.
    private fun validateChannelAcl(data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): Boolean {
        // req throws NoSuchElementException when either key is absent, so a row without both keys
        // never reaches the permission checks.
        val channelId = DagPayloadHandler.Companion.req(data, "ChannelIdHash") as ByteArray
        val target = DagPayloadHandler.Companion.req(data, "UserHash") as ByteArray
        // Sender's effective channel permissions; its networkId is what selects the network for
        // both the sender and target lookups below.
        val chan = this.getChannelAccess(channelId, sender)
        if (chan == null) {
            throw MissingDependencyException("Missing Channel")
        }
        val srv = this.getNetworkAccess(chan.networkId, sender)
        if (srv == null) {
            throw MissingDependencyException("Missing Network")
        }
        val bs = this.channelCreator(channelId)
        val isCreator = bs != null && bs.contentEquals(sender)
        // A Perms value that is absent or not a Long rejects the row outright.
        val l = data.get("Perms") as? Long
        if (l == null) {
            return false
        }
        val newPerms = l.toInt()
        if (DagChannelKind.isConversation(chan.type)) {
            // Conversation rows never carry denials; an existing row must keep its perms,
            // a new one is only the creator's initial grant on a channel made by this node.
            val d = data.get("Denied") as? Long
            if (d != null && d != 0L) {
                return false
            }
            if (rowExists) return newPerms == this.currentChannelAclPerms(channelId, target)
            return isCreator && (newPerms == 271) && this.channelsCreatedInThisNode.contains(
                hex(channelId)
            )
        }
        // Perms must be in -1..511, and -1 is handled below as zero bits.
        if ((newPerms < -1) || (newPerms > 511)) {
            return false
        }
        // Without an existing row both current masks start at 0, so every bit in the new row
        // counts as raised.
        val currentPerms = if (rowExists) this.currentChannelAclPerms(channelId, target) else 0
        val currentDenied = if (rowExists) this.currentChannelAclDenied(channelId, target) else 0
        val d = data.get("Denied") as? Long
        // Omitting Denied keeps the current denial mask rather than clearing it.
        val newDenied = if (d != null) d.toInt() else currentDenied
        // A denial mask may never include bit 128, the bit this code treats as channel ownership.
        if ((newDenied < 0) || (newDenied > 511) || DagPerms.has(newDenied, 128)) {
            return false
        }
        // Rewriting an existing row unchanged is accepted before any authority check runs.
        if (rowExists && (newPerms == currentPerms) && (newDenied == currentDenied)) {
            return true
        }
        val self = target.contentEquals(sender)
        // The creator may seed the first ACL row of its channel for itself.
        if (isCreator && self && !rowExists) {
            // If the channel has no ACL rows at all, the creator's self-grant is accepted whatever
            // its bits; once any row exists, the creator goes through the normal checks.
            val b = this.db.queryFirst<Boolean?>(
                "SELECT 1 FROM ChannelACL WHERE ChannelIdHash = ?",
                arrayOf(channelId),
                { true })
            val created = b
            if (created != true) {
                return true
            }
        }
        // The query returns a row whenever the Network row exists, whatever the user, so null here
        // means only that the network itself is absent.
        val targetNet = this.getNetworkAccess(chan.networkId, target)
        if (targetNet == null) {
            throw MissingDependencyException("Missing Network")
        }
        // Negative current perms clamp to 0, and new perms of -1 become 0, so both masks are plain
        // bit sets for the comparisons below.
        val was = maxOf(0, currentPerms)
        val now = if (newPerms == -1) 0 else newPerms
        // Bits granted or denials lifted, versus bits removed or denials added.
        val raised = (was.inv() and now) or (newDenied.inv() and currentDenied)
        val lowered = (currentDenied.inv() and newDenied) or (now.inv() and was)
        // Deleting an existing non-negative row with -1 takes away even when no bit changes, e.g.
        // currentPerms 0 and newPerms -1 give lowered 0 but takesAway true.
        val takesAway =
            (lowered != 0) || ((newPerms == -1) && rowExists && (currentPerms >= 0))
        if (targetNet.isOwner && !self && takesAway) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only the root can take anything from a network owner")
            return false
        }
        // Network owners may set their own row freely; anyone else may only lower their own bits,
        // so was=5, now=1 passes (raised 0) while now=7 fails (raised 2).
        if (self) {
            if (srv.isOwner) return true
            if (DagPerms.has(was, 128) && !DagPerms.has(now, 128)) {
                this.log("[ACL] refuse ChannelACL: a channel owner cannot step down - only network owners unmake channel owners")
                return false
            }
            return (raised == 0)
        }
        // Flipping bit 128 in either direction needs a network owner, checked before the
        // network-owner shortcut that follows.
        if (((was xor now) and 128) != 0 && !srv.isOwner) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only network owners make or unmake channel owners")
            return false
        }
        if (srv.isOwner) return true
        val channelOwner = DagPerms.has(chan.perms, 128)
        // A target that already holds bit 128 can be changed only by a network owner, who returned
        // earlier.
        if (DagPerms.has(was, 128)) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": channel owners are equals")
            return false
        }
        // Any change within mask 120 requires the sender to hold bit 128 on this channel.
        if (((raised or lowered) and 120) != 0 && !channelOwner) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only channel owners grant or remove channel authority")
            return false
        }
        if (channelOwner) return true
        // A sender without channel bit 16 is refused without a log line.
        if (!DagPerms.has(chan.perms, 16)) {
            return false
        }
        val targetChan = this.getChannelAccess(channelId, target)
        if (targetChan == null) {
            throw MissingDependencyException("Missing Channel")
        }
        // targetChan.perms is the target's effective mask, so a bit from 120 granted through
        // channel defaults also blocks a non-owner.
        if ((targetChan.perms and 120) != 0) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only channel owners act on someone holding channel authority")
            return false
        }
        // Raised bits must be a subset of the sender's own channel bits: with chan.perms=17,
        // raising bit 1 passes and raising bit 2 fails.
        if ((raised and chan.perms.inv()) != 0) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": " + short6(sender) + " cannot grant bits it lacks")
            return false
        }
        return true
    }

    private fun getNetworkAccess(networkId: ByteArray?, user: ByteArray?): NetworkAccess? {
        return this.db.queryFirst<NetworkAccess?>(
            "SELECT s.DefaultPerms AS DefaultPerms, (SELECT a.Perms FROM NetworkACL a WHERE a.NetworkIdHash = s.IdHash AND a.UserHash = ?) AS AclPerms, COALESCE((SELECT a.Denied FROM NetworkACL a WHERE a.NetworkIdHash = s.IdHash AND a.UserHash = ?), 0) AS Denied, EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = s.IdHash AND o.UserHash = ?) AS IsOwner FROM Network s WHERE s.IdHash = ?",
            arrayOf(user, user, user, networkId),
            { r ->
                val acl = if (r.isNull("AclPerms")) null else r.longOf("AclPerms")
                // The query's EXISTS yields 1 or 0, so IsOwner is compared to 1.
                val owner = (r.longOf("IsOwner") == 1L)
                // Non-owners without a non-negative ACL row are not members.
                val member = owner || (acl != null && acl >= 0)
                // Bit 128 is always cleared from network-level perms, so only a ChannelACL row can
                // carry it.
                val perms = if (member) DagPerms.effective(
                    r.longOf("DefaultPerms").toInt(),
                    maxOf(0L, acl ?: 0L),
                    r.longOf("Denied")
                ) and 128.inv() else 0
                NetworkAccess(perms, owner, member)
            })
    }

    private fun getChannelAccess(channelId: ByteArray?, user: ByteArray?): ChannelAccess? {
        return this.db.queryFirst<ChannelAccess?>(
            "SELECT c.DefaultPerms AS DefaultPerms, c.NetworkIdHash AS NetworkIdHash, c.Type AS Type, (SELECT a.Perms FROM ChannelACL a WHERE a.ChannelIdHash = c.IdHash AND a.UserHash = ?) AS AclPerms, COALESCE((SELECT a.Denied FROM ChannelACL a WHERE a.ChannelIdHash = c.IdHash AND a.UserHash = ?), 0) AS Denied FROM Channel c WHERE c.IdHash = ?",
            arrayOf(user, user, channelId),
            { r ->
                val acl = if (r.isNull("AclPerms")) null else r.longOf("AclPerms")
                // Unlike the network lookup, a null or negative ACL value is passed through to
                // DagPerms.effective unchanged, and there is no membership test.
                val perms = DagPerms.effective(
                    r.longOf("DefaultPerms").toInt(),
                    acl,
                    r.longOf("Denied")
                )
                // A channel row with a null NetworkIdHash yields an empty array, which then
                // matches no Network row in getNetworkAccess.
                ChannelAccess(perms, r.blobOrNull("NetworkIdHash") ?: ByteArray(0), r.intOf("Type"))
            })
    }

    private fun currentNetworkAclPerms(networkId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(networkId, user),
            { r -> r.intOf("Perms") })
        // A missing row reads as 0, the same as an explicit zero; callers such as
        // validateChannelAcl tell the two apart with checkIfRowExists-style flags.
        return if (i != null) i else 0
    }

    private fun currentNetworkAclDenied(networkId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Denied FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(networkId, user),
            { r -> r.intOf("Denied") })
        return if (i != null) i else 0
    }

    private fun currentChannelAclDenied(channelId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Denied FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
            arrayOf(channelId, user),
            { r -> r.intOf("Denied") })
        return if (i != null) i else 0
    }

    private fun currentChannelAclPerms(channelId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Perms FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
            arrayOf(channelId, user),
            { r -> r.intOf("Perms") })
        return if (i != null) i else 0
    }

    private fun channelCreator(channelId: ByteArray?): ByteArray? {
        return this.db.queryFirst<ByteArray?>(
            "SELECT CreatorHash FROM Channel WHERE IdHash = ?",
            arrayOf(channelId),
            { r -> r.blobOrNull("CreatorHash") })
    }

    private fun getPostAuthor(postId: ByteArray?): ByteArray? {
        return this.db.queryFirst<ByteArray?>(
            "SELECT UserHash FROM Post WHERE Id = ?",
            arrayOf(postId),
            { r -> r.blobOrNull("UserHash") })
    }

    private fun threadHasReplies(rootId: ByteArray?): Boolean {
        val b = this.db.queryFirst<Boolean?>(
            "SELECT 1 FROM Post WHERE RootId = ? LIMIT 1",
            arrayOf(rootId),
            { true })
        // LIMIT 1 makes this a pure existence test on RootId.
        return b != null
    }

    private fun checkIfRowExists(
        table: String,
        pkColumns: Array<String>,
        data: Map<String, Any?>
    ): Boolean {
        // Builds "A = ? AND B = ?" from the key columns in order; args follow the same order, and
        // a null key value matches nothing under SQL equality, giving false.
        val where =
            pkColumns.joinToString(" AND ", "", "", -1, "", { c -> "$c = ?" })
        val args = pkColumns.map { k -> data.get(k) }.toTypedArray()
        val b = this.db.queryFirst<Boolean?>(
            "SELECT 1 FROM " + table + " WHERE " + where,
            args,
            { true })
        return b != null
    }

    private fun executeInsert(
        table: String,
        data: Map<String, Any?>,
        timestamp: Long,
        localSeq: Long
    ) {
        // Columns come straight from the map's keys, so every key must be a real column of the
        // table.
        val columns: MutableList<String> = data.keys.toMutableList()
        val vals: MutableList<Any?> = columns.map { c -> data.get(c) }
            .toMutableList()
        if (DagPayloadHandler.Companion.TimestampedTables.contains(table)) {
            columns.add("TimestampChanged")
            vals.add(timestamp)
        }
        if (DagPayloadHandler.Companion.LocalSeqTables.contains(table)) {
            columns.add("LocalSeq")
            vals.add(localSeq)
        }
        // Post also gets CreateLocalSeq, set only on insert, so later updates keep the sequence
        // number from creation.
        if (table == "Post") {
            columns.add("CreateLocalSeq")
            vals.add(localSeq)
        }
        // Example: a Post with keys Id and Body writes five columns (Id, Body, TimestampChanged,
        // LocalSeq, CreateLocalSeq) with five placeholders.
        val placeholders = columns.joinToString(", ") { "?" }
        val sql = "INSERT INTO " + table + " (" + columns.joinToString(
            ", ",
            "",
            "",
            -1,
            ""
        ) + ") VALUES (" + placeholders + ")"
        this.db.exec(sql, *vals.toTypedArray())
    }

    private fun executeUpdate(
        table: String, pkColumns: Array<String>,
        data: Map<String, Any?>, timestamp: Long, localSeq: Long
    ) {
        // Key columns are only used in WHERE; a map holding nothing but keys returns early and
        // leaves TimestampChanged and LocalSeq unchanged.
        val updateCols = data.keys.filter { it -> !pkColumns.contains(it) }
        if (updateCols.isEmpty()) {
            return
        }
        val sets: MutableList<String> = updateCols.map { c -> "$c = ?" }
            .toMutableList()
        val vals: MutableList<Any?> = updateCols.map { c -> data.get(c) }
            .toMutableList()
        if (DagPayloadHandler.Companion.TimestampedTables.contains(table)) {
            sets.add("TimestampChanged = ?")
            vals.add(timestamp)
        }
        if (DagPayloadHandler.Companion.LocalSeqTables.contains(table)) {
            sets.add("LocalSeq = ?")
            vals.add(localSeq)
        }
        val where =
            pkColumns.joinToString(" AND ", "", "", -1, "", { c -> "$c = ?" })
        // Key values are appended after the SET values so the argument order matches the SQL: SET
        // values, stamps, then WHERE values.
        for (c in pkColumns) vals.add(data.get(c))
        val sql = "UPDATE " + table + " SET " + sets.joinToString(", ") + " WHERE " + where
        this.db.exec(sql, *vals.toTypedArray())
    }
}

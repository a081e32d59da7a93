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

import com.brarator.protocol.CryptoManager
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.Ratchet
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

    private val TimestampedTables = hashSetOf("UserProfile", "Network", "Channel", "Post")

    private val LocalSeqTables = hashSetOf("UserProfile", "Channel", "Post")

    private val EventTables = hashSetOf(
      "Network",
      "NetworkACL",
      "Channel",
      "ChannelACL",
      "ChannelFollow",
      "MemberName",
    )
  }

  // ── Verification ───────────────────────────────────────────────────────
  /** The node being folded; while set, opened ratchet plaintexts are cached under it. */
  var foldingNode: ByteArray? = null

  /** Notified when a Keyring does not verify. */
  private var onBadKeyring: ((ByteArray, ByteArray, Pair<Int, ByteArray>) -> Unit)? = null

  /** One-shot ratchet keys for conversation messages. */
  var ratchets: RatchetStore? = null

  private val channelsCreatedInThisNode = hashSetOf<String>()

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
}

/*
 * Keeps each person's device chains in the local database and acts on them. computeDevices
 * rebuilds a network's PersonChain, DeviceProposal and PersonDevice rows from the "Devices"
 * payloads stored in its DAG. The state queries bestChainLocked, headStateLocked and
 * pendingSeizeLocked read those rows back to find the head that a new statement must build on. The
 * *Impl operations run inside executor.submit and call processDirty first; they then derive the
 * head and build, sign and publish a statement to every network that the device or its person
 * belongs to. carryDeviceChains is the periodic pass that witnesses seizes and pushes our links
 * and proposals into lagging networks, while the pairing-bundle functions hand a statement and
 * epoch keys to a new device.
 */
package com.brarator.dag

import com.brarator.platform.Platform
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.protocol.unb64
import com.brarator.protocol.utf8Bytes
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import java.time.Instant

// Devices: a person's device chains, seizes, proposals and pairing.

internal fun ChatNode.loadPerson() {
  // Reads the 'person' blob into the person field. A stored value equal to our own user hash
  // counts as no person, so person becomes null in that case as well as when no row exists.
  person = db.queryFirst("SELECT Value FROM LocalBlob WHERE Key = 'person'") { it.blobOrNull("Value") }
      ?.takeIf { !it.contentEquals(myUserHash) }
}

/**
 * Writes 'person' and then reloads it, so the field always follows the stored row. Writing our own
 * user hash therefore leaves person null.
 */
internal fun ChatNode.setPersonLocked(who: ByteArray) {
  db.exec("INSERT OR REPLACE INTO LocalBlob (Key, Value) VALUES ('person', ?)", who)
  loadPerson()
}

/** Recompute person chains, open proposals and PersonDevice spans for a network from the stored DAG;
 *  returns whether keys needed to judge them are still missing. */
fun ChatNode.computeDevices(network: ByteArray): Boolean {
  // The rebuild starts from scratch. All three tables are cleared for this network before anything
  // is read, so rows from an earlier pass never survive. If no copies are found, the tables stay
  // empty and the function returns false.
  db.exec("DELETE FROM PersonDevice WHERE NetworkIdHash = ?", network)
  db.exec("DELETE FROM PersonChain WHERE NetworkIdHash = ?", network)
  db.exec("DELETE FROM DeviceProposal WHERE NetworkIdHash = ?", network)
  // One Copy is collected per stored DAG entry, with that entry's timestamp and IdHash as its
  // carrier. The same statement carried twice therefore yields two copies. The LIKE filter only
  // narrows the scan, and devicesOfPayload makes the real check.
  val copies = ArrayList<DeviceChains.Copy>()
  db.queryEach(
      "SELECT IdHash, Timestamp, Payload FROM DAG WHERE NetworkIdHash = ? AND Payload LIKE '%Devices%'",
      network) { rs ->
    devicesOfPayload(rs.strOrNull("Payload"))?.let { (st, sigs) ->
      copies += DeviceChains.Copy(st, sigs, rs.longOf("Timestamp"), rs.blobOrNull("IdHash")!!)
    }
  }
  // The network leaves the pending set before computing and is added back at the end only if keys
  // are still missing. A network that now computes fully drops out of the set.
  synchronized(devicesPending) { devicesPending.remove(hex(network)) }
  if (copies.isEmpty()) return false
  // DeviceChains.compute gets two callbacks: one looks up a signer's UOV key, and one finds a
  // witness time. The witness time is the earliest carrier of a person's statement that was stored
  // by someone the person does not name.
  val result = DeviceChains.compute(
      copies, { keys.uovOf(it) }, { person, carriers -> witnessTime(network, person, copies, carriers) })
  result.missing.forEach { keys.wantLater(it, 1) }
  result.chains.forEach { chain ->
    chain.links.forEachIndexed { i, link ->
      val s = link.statement
      // Seq is numbered from 1 in chain order, so the first link has Seq 1 and its successor Seq
      // 2. RemovedAny is recorded as 0 for a seize even when the link removed devices, and Seize
      // holds 1 or 0.
      db.exec(
          "INSERT INTO PersonChain (NetworkIdHash, PersonHash, Seq, StatementId, T, " +
          "PrimaryHash, Kem, Statement, Signatures, CarrierId, RemovedAny, Seize) VALUES " +
          "(?,?,?,?,?,?,?,?,?,?,?,?)",
          network, chain.person, i + 1L, s.id, link.effectiveT, s.primary, s.kem,
          s.body, DeviceStatement.encodeSignatures(link.signatures), link.carrierId,
          if (link.removedAny && !s.seize) 1L else 0L, if (s.seize) 1L else 0L)
      // This runs for every link, not just the newest. Any statement that carries a box for this
      // device gets one chance to add the person KEM private key.
      openOurBox(s) // a device of the person sees its key box the moment the statement is known
    }
    // INSERT OR IGNORE keeps only the first row per key. An open proposal seen again in the same
    // pass is not stored twice.
    chain.open.forEach { open ->
      db.exec(
          "INSERT OR IGNORE INTO DeviceProposal (NetworkIdHash, PersonHash, StatementId, Statement, " +
          "Signatures) VALUES (?,?,?,?,?)",
          network, chain.person, open.statement.id, open.statement.body,
          DeviceStatement.encodeSignatures(open.signatures))
    }
    // Only the newest link's KEM key and devices are queued for fetching, because older links'
    // keys are not needed to build on the head.
    val newest = chain.links.last().statement
    keys.wantLater(newest.kem, 2)
    newest.devices.forEach { (d, _) -> keys.wantLater(d, 1) }
  }
  // INSERT OR REPLACE lets a later span with the same key overwrite an earlier one from the same
  // result.
  result.spans.forEach { s ->
    db.exec(
        "INSERT OR REPLACE INTO PersonDevice (NetworkIdHash, PersonHash, DeviceHash, FromTs, ToTs) " +
        "VALUES (?,?,?,?,?)",
        network, s.person, s.device, s.from, s.to)
  }
  if (result.missing.isNotEmpty()) synchronized(devicesPending) { devicesPending.add(hex(network)) }
  // The return value is true exactly when the network was re-added to devicesPending above.
  return result.missing.isNotEmpty()
}

/** Everyone the person's statements name: the person, its primaries, its devices and its signers. */
internal fun namedBy(person: ByteArray, copies: List<DeviceChains.Copy>): HashSet<String> {
  // The set holds hex strings so that membership compares contents rather than array identity. It
  // includes every signer of any of the person's copies, not only the signers of one statement.
  val named = hashSetOf(hex(person))
  copies.filter { it.statement.person.contentEquals(person) }.forEach { c ->
    named += hex(c.statement.primary)
    c.statement.devices.forEach { named += hex(it.first) }
    c.signatures.forEach { named += hex(it.first) }
  }
  return named
}

/** The earliest timestamp of a carrier stored by a user the person does not name, or null. */
internal fun ChatNode.witnessTime(
    network: ByteArray,
    person: ByteArray,
    copies: List<DeviceChains.Copy>,
    carriers: List<ByteArray>,
): Long? {
  val named = namedBy(person, copies)
  // Each carrier id is looked up in this network's DAG. Ids that are not stored there are dropped,
  // as are carriers whose author the person names. Example: carriers stored at 500 by a named
  // device and at 700 by an outsider give 700. With no outsider the result is null.
  return carriers.mapNotNull { id ->
    db.queryFirst("SELECT Timestamp, UserHash FROM DAG WHERE IdHash = ? AND NetworkIdHash = ?",
                  id, network) { rs -> rs.longOf("Timestamp") to rs.blobOrNull("UserHash")!! }
  }.filter { hex(it.second) !in named }.minOfOrNull { it.first }
}

/** Republish other persons' seizes (and statements signed by the seized head's primary) that nobody
 *  outside the person has carried yet, at most 8 per network and once a minute per statement. */
internal fun ChatNode.witnessSeizes() {
  // Networks are skipped when the identity is read-only, when the network is not yet caught up, or
  // when this user is not a member.
  for (network in epochs.networks()) {
    if (identityReadOnly || !caughtUpWith(network)) continue
    if (!isMemberLocked(network, myUserHash)) continue
    val copies = ArrayList<DeviceChains.Copy>()
    db.queryEach(
        "SELECT IdHash, Timestamp, Payload FROM DAG WHERE NetworkIdHash = ? AND Payload LIKE '%Devices%'",
        network) { rs ->
      devicesOfPayload(rs.strOrNull("Payload"))?.let { (st, sigs) ->
        copies += DeviceChains.Copy(st, sigs, rs.longOf("Timestamp"), rs.blobOrNull("IdHash")!!)
      }
    }
    val seizedHeads = seizedHeadsLocked(network)
    if (seizedHeads.isEmpty()) continue
    var carriedNow = 0
    // The key is the person hex followed by the prev hex. It matches the keys built in
    // seizedHeadsLocked, so only statements that build on a head replaced by a stored seize are
    // kept.
    val byHead = copies.filter { "${hex(it.statement.person)}${hex(it.statement.prev)}" in seizedHeads }
    // Copies are grouped by statement id. One decision, and at most one republish, is made per
    // statement, whichever network copies carried it.
    for ((_, group) in byHead.groupBy { hex(it.statement.id) }) {
      val st = group.first().statement
      val headPrimary = seizedHeads["${hex(st.person)}${hex(st.prev)}"]!!
      if (!st.seize) {
        // A statement that is not a seize counts only when the seized head's primary signed it.
        if (!group.flatMap { it.signatures }.any {
              // The seized head's primary UOV key is looked up inside the check. A missing key
              // makes the check fail, so the statement is skipped.
              val uov = keys.uovOf(headPrimary)
              it.first.contentEquals(headPrimary) && uov != null &&
                  KeyCodec.uovVerify(uov, st.signedContent(), it.second)
            }) continue
      } else {
        // A seize is witnessed only once it is stored as a proposal or a chain link.
        val known = db.queryFirst(
            "SELECT 1 WHERE EXISTS (SELECT 1 FROM DeviceProposal WHERE NetworkIdHash = ? AND StatementId = ?) " +
            "OR EXISTS (SELECT 1 FROM PersonChain WHERE NetworkIdHash = ? AND StatementId = ?)",
            network, st.id, network, st.id) { true } ?: false
        if (!known) continue
      }
      // The cap of 8 is checked only after the checks above. Statements that fail them never use
      // up a slot, and the loop stops at the 9th statement that passes.
      if (carriedNow >= 8) break
      val named = namedBy(st.person, copies)
      // Persons that name this device or our person are left to their own devices to carry. The
      // node only witnesses for persons it has no part in.
      if (hex(myUserHash) in named || hex(myPersonHash) in named) continue // the person names us
      // Each carrier's author is read from the DAG without a network filter. A carrier whose row
      // is gone counts as unwitnessed.
      val witnessed = group.any { c ->
        val author = db.queryFirst("SELECT UserHash FROM DAG WHERE IdHash = ?", c.carrierId) {
          it.blobOrNull("UserHash")
        }
        author != null && hex(author) !in named
      }
      if (witnessed) continue // someone the person does not name already carried it
      val key = "witness:${hex(network)}${hex(st.id)}"
      val last = carried[key]
      // The 'witness:' prefix keeps this pacing key apart from the 'due:' and plain keys used by
      // carryDeviceChains in the same map. A statement is republished at most once per 60 000
      // ticks.
      if (last != null && Ticks.now() - last < 60_000) continue
      carried.put(key, Ticks.now())
      // Signatures from all copies are merged and deduplicated by signer. The republished
      // statement carries every signature seen. The cap counter rises whether or not the publish
      // succeeds.
      val sigs = group.flatMap { it.signatures }.distinctBy { hex(it.first) }
      carriedNow++
      if (publishDevicesLocked(network, st, sigs)) {
        log("[Devices] witnessed ${short6(st.person)}'s ${if (st.seize) "takeover " else "statement "}${short6(st.id)} in ${short6(network)}")
      }
    }
  }
}

/** Maps person + prev of every stored seize (open proposal or chain link) in [network] to the
 *  primary of the head it replaces. */
internal fun ChatNode.seizedHeadsLocked(network: ByteArray): HashMap<String, ByteArray> {
  val out = HashMap<String, ByteArray>()
  // Proposals come in with Seq 0, which tells them apart from chain links, since links start at
  // Seq 1.
  data class Row(val person: ByteArray, val body: ByteArray, val seq: Long)
  val rows = ArrayList<Row>()
  db.queryEach(
      "SELECT PersonHash, Statement, 0 AS Seq FROM DeviceProposal " +
      "WHERE NetworkIdHash = ? AND substr(Statement, 1, 1) = x'02' " +
      "UNION ALL SELECT PersonHash, Statement, Seq FROM PersonChain WHERE NetworkIdHash = ? AND Seize = 1",
      network, network) { rs ->
    rows += Row(rs.blobOrNull("PersonHash")!!, rs.blobOrNull("Statement")!!, rs.longOf("Seq"))
  }
  for (r in rows) {
    val st = DeviceStatement.parse(r.body) ?: continue
    // For a chain link at Seq k, the replaced head is the link at Seq k-1. For a proposal, it is
    // the person's current last link. A seize at Seq 1 looks for Seq 0, finds none, and falls back
    // to the person hash.
    val primary = if (r.seq > 0) {
      db.queryFirst("SELECT PrimaryHash FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? AND Seq = ?",
                    network, r.person, r.seq - 1) { it.blobOrNull("PrimaryHash") }
    } else {
      db.queryFirst("SELECT PrimaryHash FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? " +
                    "ORDER BY Seq DESC LIMIT 1", network, r.person) { it.blobOrNull("PrimaryHash") }
    } ?: r.person // no chain link: fall back to the person hash
    // If two seizes share person and prev, the later row overwrites the earlier in the map.
    out["${hex(r.person)}${hex(st.prev)}"] = primary
  }
  return out
}

/** Hand every seize in [network] that is due by [ts] and not yet recorded to the handler. */
internal fun ChatNode.applyDueSeizes(network: ByteArray, ts: Long) {
  // All due rows are collected first, and the handler is called only after the query has finished.
  data class Due(val person: ByteArray, val statement: ByteArray, val seizer: ByteArray)
  val due = ArrayList<Due>()
  // A seize is due once its effective time T is at or before ts. Example: T = 1000 is due at ts =
  // 1000 but not at ts = 999.
  db.queryEach(
      "SELECT PersonHash, StatementId, PrimaryHash FROM PersonChain WHERE NetworkIdHash = ? AND Seize = 1 AND T <= ?",
      network, ts) { rs ->
    due += Due(rs.blobOrNull("PersonHash")!!, rs.blobOrNull("StatementId")!!, rs.blobOrNull("PrimaryHash")!!)
  }
  for (d in due) {
    // The 'account_seized' SystemEvent with the statement id in hex as Detail marks a seize as
    // applied. This keeps the handler from being called twice for the same seize.
    val recorded = db.queryFirst(
        "SELECT 1 FROM SystemEvent WHERE NetworkIdHash = ? AND Kind = 'account_seized' AND Detail = ?",
        network, hex(d.statement)) { true } == true
    if (recorded) continue
    handler.seizeTookEffect(network, d.person, d.statement, d.seizer, ts)
  }
}

/** The statement and signatures of a "Devices" payload, or null when it is none or malformed. */
internal fun devicesOfPayload(payload: String?): Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>? {
  // A quick substring test rejects most payloads without parsing. Any exception during parsing
  // gives null instead of propagating.
  if (payload == null || !payload.contains("\"Devices\"")) return null
  return try {
    val env = DagPayloadEnvelope.fromJson(payload)
    if (env.type == "Devices") DeviceStatement.fromEnvelopeJson(env.plaintextJson) else null
  } catch (e: Exception) {
    null
  }
}

/** Open the statement's key box addressed to this device, if we lack its person KEM key, and store
 *  the key; adopt the person when the statement lists us. */
internal fun ChatNode.openOurBox(s: DeviceStatement) {
  // Only the box addressed to this device's user hash is tried. Nothing happens when the statement
  // has none.
  val box = s.boxes.firstOrNull { it.device.contentEquals(myUserHash) } ?: return
  // If the person KEM private key is already held, the box is not opened again.
  if (handler.kemPrivateFor(s.kem) != null) return
  // Each KEM private key the handler holds is tried in turn. The first that opens the box wins,
  // and the stored key's CreatedAt is the statement's time.
  for (priv in handler.kemPrivates()) {
    val seed = DeviceStatement.openBox(box, s.person, priv) ?: continue
    db.exec("INSERT OR IGNORE INTO KemPrivate (KemHash, PrivateKey, CreatedAt) VALUES (?,?,?)",
            s.kem, Platform.secrets.seal(seed), s.t)
    log("[Devices] opened our key box: we hold ${short6(s.person)}'s person key ${short6(s.kem)}")
    // The person is adopted only if the statement lists this device and the person differs from
    // the current one. A box alone does not change the person.
    if (!myPersonHash.contentEquals(s.person) && s.lists(myUserHash)) setPersonLocked(s.person)
    return
  }
}

/**
 * Membership is an ACL row with Perms of at least 0, or an owner row. Either one is enough.
 */
internal fun ChatNode.isPersonMemberLocked(network: ByteArray, who: ByteArray): Boolean =
    db.queryFirst(
        "SELECT 1 WHERE EXISTS (SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ? AND Perms >= 0) " +
        "OR EXISTS (SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?)",
        network, who, network, who) { true } ?: false

/**
 * Builds a "User" command from the stored User row, encoding the KEM key hash and signature in
 * base64 when present. Null when no User row exists for the hash.
 */
internal fun ChatNode.userCommandOf(user: ByteArray): DagTransactionCommand? =
    db.queryFirst("SELECT KemPublicKeyHash, KemKeyTimestamp, KemKeySignature FROM User WHERE PublicKeyHash = ?",
                  user) { rs ->
      DagTransactionCommand.create(
          "User",
          "PublicKeyHash" to b64(user),
          "KemPublicKeyHash" to rs.blobOrNull("KemPublicKeyHash")?.let { b64(it) },
          "KemKeyTimestamp" to rs.longOf("KemKeyTimestamp"),
          "KemKeySignature" to rs.blobOrNull("KemKeySignature")?.let { b64(it) })
    }

// -- state queries -----------------------------------------------------------

internal fun ChatNode.bestChainLocked(
    who: ByteArray,
): Pair<ByteArray?, List<Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>>> {
  // The best chain is the one in the network with the highest MAX(Seq). The comparison is strict,
  // so with equal lengths the network earliest in NetworkIdHash order wins. With no rows, best
  // stays null and bestSeq stays 0.
  var best: ByteArray? = null
  var bestSeq = 0L
  db.queryEach(
      "SELECT NetworkIdHash, MAX(Seq) AS S FROM PersonChain WHERE PersonHash = ? GROUP BY NetworkIdHash " +
      "ORDER BY NetworkIdHash",
      who) { rs ->
    if (rs.longOf("S") > bestSeq) {
      bestSeq = rs.longOf("S")
      best = rs.blobOrNull("NetworkIdHash")
    }
  }
  val n = best
  val links = ArrayList<Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>>()
  if (n != null) {
    // Links are read in Seq order. A row whose statement does not parse is skipped, and a missing
    // or unreadable Signatures blob gives an empty list.
    db.queryEach(
        "SELECT Statement, Signatures FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? " +
        "ORDER BY Seq", n, who) { rs ->
      val st = DeviceStatement.parse(rs.blobOrNull("Statement"))
      if (st != null) links += st to (DeviceStatement.decodeSignatures(rs.blobOrNull("Signatures"))
          ?: ArrayList())
    }
  }
  // The result is null with an empty list when the person has no chain link in any network.
  return n to links
}

/** The head state of [who]'s best chain, or the initial state when it has none. A seize whose
 *  effective time is still ahead does not count yet. */
internal fun ChatNode.headStateLocked(who: ByteArray): DeviceChains.State {
  val (n, links) = bestChainLocked(who)
  val effective = ArrayList<Long>()
  // Effective times are read separately from the links, in the same Seq order, so that they can be
  // paired with the links by index.
  if (n != null) db.queryEach("SELECT T FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? ORDER BY Seq",
                              n, who) { rs -> effective += rs.longOf("T") }
  var count = links.size
  // Only the last link can be held back, and only when it is a seize whose T is later than now.
  // Example: links 1-3 where link 3 is such a seize give the head state of link 2.
  if (count > 0 && links[count - 1].first.seize && effective.size == count &&
      effective[count - 1] > ChatNode.now()) count -= 1 // a seize not yet in effect
  if (count == 0) return DeviceChains.initial(who)
  val s = links[count - 1].first
  // The state's time is the link's effective time when one is known, otherwise the statement's own
  // t.
  return DeviceChains.State(s.id,
                            if (effective.size >= count) effective[count - 1] else s.t,
                            s.primary, s.devices, s.kem)
}

/**
 * Looks first at the chain, then at open proposals. In both cases the seize must sit directly on
 * the head passed in, so the head must come from headStateLocked.
 */
internal fun ChatNode.pendingSeizeLocked(who: ByteArray, head: DeviceChains.State): ChatNode.SeizeView? {
  val (n, links) = bestChainLocked(who)
  // The chain ends in a seize on top of the head, which the head does not count yet.
  if (n != null && links.isNotEmpty() && links.last().first.seize &&
      links.last().first.prev.contentEquals(head.head)) {
    // The SeizeView carries the stored T of the last link as its effective time, and 0 when no row
    // is found.
    val t = db.queryFirst("SELECT T FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? ORDER BY Seq DESC LIMIT 1",
                          n, who) { rs -> rs.longOf("T") } ?: 0L
    val st = links.last().first
    return ChatNode.SeizeView(st.id, st.primary, t, st.primary.contentEquals(myUserHash))
  }
  var found: ChatNode.SeizeView? = null
  // Proposals are read from every network. The first seize proposal on the head is the one
  // reported, with effective time 0 because it has none yet. mine is set when its primary is this
  // device.
  db.queryEach("SELECT Statement FROM DeviceProposal WHERE PersonHash = ?", who) { rs ->
    val st = DeviceStatement.parse(rs.blobOrNull("Statement"))
    if (found == null && st != null && st.seize && st.prev.contentEquals(head.head)) {
      found = ChatNode.SeizeView(st.id, st.primary, 0L, st.primary.contentEquals(myUserHash))
    }
  }
  return found
}

// -- statements: build / sign / publish --------------------------------------

/** Build the next statement on [head]: reuse the person KEM key unless [newKem], and box it to every
 *  device that needs it (all of them when the key changed). Null when a needed key is missing. */
internal fun ChatNode.buildStatementLocked(
    head: DeviceChains.State,
    devices: List<Pair<ByteArray, String>>,
    primary: ByteArray,
    newKem: Boolean,
    consents: List<Pair<ByteArray, ByteArray>>,
): DeviceStatement? {
  val who = myPersonHash
  val kem: ByteArray
  val seed: ByteArray
  // The current person KEM key is reused only when the head has one and no new key was asked for.
  // Losing its private key aborts the whole build.
  if (!newKem && head.kem != null) {
    kem = head.kem
    seed = handler.kemPrivateFor(kem) ?: run {
      log("[Devices] we do not hold our person key ${short6(kem)} (our box did not open?)")
      return null
    }
  } else {
    // A fresh key pair is generated. Its public key is stored as trusted and its private key is
    // sealed before the statement exists, so it survives even if publishing fails.
    val generated = CryptoBridge.kem.generateKeyPair()
    seed = generated.privateKey
    kem = Hashes.id(generated.publicKey)
    keys.putTrusted(generated.publicKey)
    db.exec("INSERT OR IGNORE INTO KemPrivate (KemHash, PrivateKey, CreatedAt) VALUES (?,?,?)",
            kem, Platform.secrets.seal(seed), ChatNode.now())
  }
  // rotated is true whenever the KEM hash differs from the head's, including when the head has no
  // KEM key at all.
  val rotated = !ByteUtil.contentEquals(kem, head.kem)
  val boxes = ArrayList<DeviceStatement.Box>()
  for ((d, _) in devices) {
    // Without rotation, only newly added devices get a box. With rotation every listed device gets
    // one. One device without a known KEM key makes the whole build return null.
    if (!rotated && head.lists(d)) continue // survivors at the same kem keep their box
    val pub = keys.kemOf(d) ?: run {
      log("[Devices] no KEM key yet for device ${short6(d)}")
      return null
    }
    boxes += DeviceStatement.makeBox(pub, who, d, seed)
  }
  // The time is never earlier than now and always after the head's. Example: head.t = 1000 with
  // now = 900 gives 1001. A head time of Long.MIN_VALUE sets a floor of 0.
  val t = maxOf(ChatNode.now(), if (head.t == Long.MIN_VALUE) 0L else head.t + 1)
  return DeviceStatement(who, head.head, t, primary, devices.map { it.first to trimName(it.second) },
                         kem, boxes, consents)
}

/**
 * Trims whitespace and then removes characters from the end until the UTF-8 form is at most 32
 * bytes. Example: a 40-character ASCII name keeps its first 32 characters. A null name becomes
 * empty.
 */
internal fun trimName(name: String?): String {
  var s = (name ?: "").trim()
  while (s.utf8Bytes().size > 32) {
    s = s.dropLast(if (s.length >= 2 && s[s.length - 1].isLowSurrogate() && s[s.length - 2].isHighSurrogate()) 2 else 1)
  }
  return s
}

/** Publish [s] with [signatures] to every network we or our person belong to, preceded by
 *  [extraUser]'s User record when given; returns how many networks took it. */
internal fun ChatNode.publishStatementLocked(
    s: DeviceStatement,
    signatures: List<Pair<ByteArray, ByteArray>>,
    extraUser: ByteArray? = null,
): Int {
  var told = 0
  for (network in epochs.networks()) {
    // processDirty runs before each network's membership check, so the check sees pending changes.
    processDirty()
    if (!isMemberLocked(network, myUserHash) && !isPersonMemberLocked(network, myPersonHash)) continue
    // The extra User record is only published where the network has a current key, and always
    // before the statement, so its readers know the new device's keys first.
    if (extraUser != null && handler.currentKeyId(network) != null) {
      userCommandOf(extraUser)?.let { publishNetworkCommands(network, listOf(it)) }
    }
    // told counts the networks where publish returned non-null, not the networks that were tried.
    if (publishDevicesLocked(network, s, signatures)) told++
  }
  return told
}

internal fun ChatNode.publishDevicesLocked(
    network: ByteArray,
    s: DeviceStatement,
    signatures: List<Pair<ByteArray, ByteArray>>,
): Boolean {
  // The signed statement travels as plaintext JSON in a "Devices" envelope. devicesOfPayload reads
  // that same shape back.
  val env = DagPayloadEnvelope().apply {
    type = "Devices"
    networkIdHash = network
    plaintextJson = DeviceStatement.toEnvelopeJson(s, signatures)
  }
  return publish(network, env) != null
}

// -- the operations backing x.device.* ----------------------------------------

/** As the non-primary device of two, seize our account with a fresh person KEM key; returns the
 *  statement id, or null when nothing was published. */
internal fun ChatNode.proposeSeizeImpl(): ByteArray? = executor.submit {
  // The head is derived only after processDirty, so a seize always builds on the latest stored
  // head.
  processDirty()
  val head = headStateLocked(myPersonHash)
  // A seize is allowed only for this device when the head lists exactly two devices, this device
  // is not the primary, and the head has a person KEM key.
  if (head.devices.size != 2 || head.primary.contentEquals(myUserHash) || !head.lists(myUserHash) ||
      head.kem == null) {
    log("[Devices] a seize is only for the non-primary device of two (with more devices, elect instead)")
    return@submit null
  }
  // The seize always brings a new person KEM key, stored before publishing. Its only box is made
  // for this device's own KEM public key.
  val generated = CryptoBridge.kem.generateKeyPair()
  val kem = Hashes.id(generated.publicKey)
  keys.putTrusted(generated.publicKey)
  db.exec("INSERT OR IGNORE INTO KemPrivate (KemHash, PrivateKey, CreatedAt) VALUES (?,?,?)",
          kem, Platform.secrets.seal(generated.privateKey), ChatNode.now())
  val me = head.devices.first { it.first.contentEquals(myUserHash) }
  // The seize lists only this device, under its current name, and makes it the primary. The final
  // true marks it as a seize, and t uses the same after-the-head rule as buildStatementLocked.
  val s = DeviceStatement(myPersonHash, head.head, maxOf(ChatNode.now(), head.t + 1), myUserHash, listOf(me), kem,
                          listOf(DeviceStatement.makeBox(identity.kemPub, myPersonHash, myUserHash,
                                                         generated.privateKey)),
                          emptyList(), true)
  // The seize carries only this device's own signature.
  val told = publishStatementLocked(s, listOf(myUserHash to identity.sign(s.signedContent())))
  log("[Devices] seizing our account: ${short6(s.id)} ($told network(s)); it takes effect " +
      "${DeviceChains.seizeDelayMs / 1000} s after the network has seen it, unless the primary cancels")
  if (told > 0) s.id else null
}

/** As the primary, cancel another device's pending seize, optionally removing that device. */
internal fun ChatNode.cancelSeizeImpl(removeSeizer: Boolean): Boolean = executor.submit {
  // The head comes from headStateLocked, which holds back a seize still ahead, so
  // pendingSeizeLocked can find it on that head.
  processDirty()
  val head = headStateLocked(myPersonHash)
  val seize = pendingSeizeLocked(myPersonHash, head)
  // Only the primary can cancel, and only a seize made by another device.
  if (seize == null || seize.mine || !head.primary.contentEquals(myUserHash)) {
    log("[Devices] no seize to cancel (or we are not the primary)")
    return@submit false
  }
  // The cancelling statement is a new statement on the same head. When the seizer is removed, the
  // KEM key rotates so that every remaining device gets a fresh box.
  val devices = if (removeSeizer) head.devices.filter { !it.first.contentEquals(seize.seizer) } else head.devices
  val s = buildStatementLocked(head, devices, head.primary, newKem = removeSeizer, consents = emptyList())
      ?: return@submit false
  val told = publishStatementLocked(s, listOf(myUserHash to identity.sign(s.signedContent())))
  log("[Devices] cancelled the takeover ${short6(seize.id)}" +
      (if (removeSeizer) " and removed ${short6(seize.seizer)}" else "") +
      " ($told network(s)); it counts once another member's node has seen it")
  // Scopes are healed only after a device has been removed, not after a plain cancel.
  if (removeSeizer) healStaleScopes()
  told > 0
}

/** Our person's devices, the open proposals on our head and any pending seize. */
internal fun ChatNode.myDevicesImpl(): ChatNode.DevicesView = executor.submit {
  processDirty()
  val who = myPersonHash
  val links = bestChainLocked(who).second
  val head = headStateLocked(who)
  // For each device, the first link in chain order that lists it supplies its time. putIfAbsent
  // keeps that earliest value, and devices never seen get 0.
  val since = LinkedHashMap<String, Long>()
  for ((s, _) in links) {
    for ((device, _) in s.devices) since.putIfAbsent(hex(device), s.t)
  }
  val devices = head.devices.map { d ->
    ChatNode.DeviceView(d.first, d.second, d.first.contentEquals(head.primary),
                        d.first.contentEquals(myUserHash), since[hex(d.first)] ?: 0L)
  }
  val proposals = ArrayList<ChatNode.ProposalView>()
  val seen = HashSet<String>()
  // Proposals are read from every network, kept only when they build on our head, and counted once
  // per id. Signers are limited to devices the head lists.
  db.queryEach("SELECT Statement, Signatures FROM DeviceProposal WHERE PersonHash = ?", who) { rs ->
    val s = DeviceStatement.parse(rs.blobOrNull("Statement"))
    if (s != null && s.prev.contentEquals(head.head) && seen.add(hex(s.id))) {
      val signers = (DeviceStatement.decodeSignatures(rs.blobOrNull("Signatures")) ?: ArrayList())
          .map { it.first }.filter { head.lists(it) }
      val proposed = s.devices.map { d ->
        ChatNode.DeviceView(d.first, d.second, d.first.contentEquals(s.primary),
                            d.first.contentEquals(myUserHash), 0L)
      }
      // The last argument is head.devices.size / 2 + 1, which is 2 for three devices and 3 for
      // four.
      proposals += ChatNode.ProposalView(s.id, s.primary, proposed, signers,
                                         signers.any { it.contentEquals(myUserHash) },
                                         head.devices.size / 2 + 1)
    }
  }
  // Counts the networks that have an open span, one with no ToTs, for this device under our
  // person.
  val networks = db.queryFirst(
      "SELECT COUNT(DISTINCT NetworkIdHash) AS N FROM PersonDevice WHERE PersonHash = ? AND DeviceHash = ? " +
      "AND ToTs IS NULL", who, myUserHash) { rs -> rs.longOf("N").toInt() } ?: 0
  val admitted = head.lists(myUserHash)
  val seize = pendingSeizeLocked(who, head)
  // A single-device proposal that is the pending seize is shown as the seize only.
  val open = proposals.filter { p -> !(p.devices.size == 1 && seize != null && seize.id.contentEquals(p.id)) }
  ChatNode.DevicesView(who, myUserHash, admitted, admitted && head.primary.contentEquals(myUserHash),
                       devices, open, networks, seize)
}

/** As the primary, add [device] (which consented with [consent]) under [name] and publish the
 *  statement; returns it with its signatures. */
internal fun ChatNode.addDeviceImpl(
    device: ByteArray,
    name: String,
    consent: ByteArray,
): Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>? = executor.submit {
      processDirty()
      val head = headStateLocked(myPersonHash)
      // Devices are added only by the primary, only when not already listed, and only while fewer
      // than 16 are listed.
      if (!head.primary.contentEquals(myUserHash)) {
        log("[Devices] only the primary adds devices")
        return@submit null
      }
      if (head.lists(device) || head.devices.size >= 16) {
        log("[Devices] ${short6(device)} is already a device, or there are too many")
        return@submit null
      }
      // The device's consent must verify under its UOV key.
      val deviceUov = keys.uovOf(device)
      // The consent must verify under the device's own UOV key. A key that is not yet known counts
      // as a failure.
      if (deviceUov == null ||
          !KeyCodec.uovVerify(deviceUov, DeviceStatement.consentContent(myPersonHash, device), consent)) {
        log("[Devices] ${short6(device)}'s consent does not verify")
        return@submit null
      }
      // The KEM key is kept, so only the new device gets a box, and its consent travels in the
      // statement.
      val s = buildStatementLocked(head, head.devices + (device to name), head.primary, newKem = false,
                                   consents = listOf(device to consent))
          ?: return@submit null
      val signatures = listOf(myUserHash to identity.sign(s.signedContent()))
      // Passing the device as extraUser publishes its User record ahead of the statement in each
      // network that has a current key.
      val told = publishStatementLocked(s, signatures, extraUser = device)
      log("[Devices] added device ${short6(device)} ($told network(s) told)")
      s to signatures
    }

/** As the primary, remove [device]; the person KEM key rotates to the remaining devices. */
internal fun ChatNode.removeDeviceImpl(device: ByteArray): Boolean = executor.submit {
  processDirty()
  val head = headStateLocked(myPersonHash)
  // The device must be listed and must not be the primary. The primary cannot remove itself.
  if (!head.primary.contentEquals(myUserHash) || !head.lists(device) || device.contentEquals(head.primary)) {
    log("[Devices] only the primary removes a device, and not itself (make another device primary first)")
    return@submit false
  }
  val survivors = head.devices.filter { !it.first.contentEquals(device) }
  // newKem = true rotates the person KEM key, so every survivor gets a box and the removed device
  // gets none.
  val s = buildStatementLocked(head, survivors, head.primary, newKem = true, consents = emptyList())
      ?: return@submit false
  val told = publishStatementLocked(s, listOf(myUserHash to identity.sign(s.signedContent())))
  log("[Devices] removed device ${short6(device)} ($told network(s) told)")
  healStaleScopes()
  told > 0
}

/** As the primary, hand the primary role to another of our devices. */
internal fun ChatNode.makePrimaryImpl(device: ByteArray): Boolean = executor.submit {
  processDirty()
  val head = headStateLocked(myPersonHash)
  if (!head.primary.contentEquals(myUserHash) || !head.lists(device) || device.contentEquals(myUserHash)) {
    log("[Devices] only the primary names another of the devices primary")
    return@submit false
  }
  // The KEM key and the device list are unchanged, so no boxes are needed and only the primary
  // field differs.
  val s = buildStatementLocked(head, head.devices, device, newKem = false, consents = emptyList()) ?: return@submit false
  publishStatementLocked(s, listOf(myUserHash to identity.sign(s.signedContent()))) > 0
}

/** Propose ourselves as primary, dropping [remove]; returns the statement id, or null when nothing
 *  was published. */
internal fun ChatNode.proposePrimaryImpl(remove: List<ByteArray>): ByteArray? = executor.submit {
  processDirty()
  val head = headStateLocked(myPersonHash)
  // Fails if this device is not listed, or if the removal list holds this device or any device the
  // head does not list.
  if (!head.lists(myUserHash) || remove.any { it.contentEquals(myUserHash) || !head.lists(it) }) {
    log("[Devices] we are not one of the devices, or that device is not")
    return@submit null
  }
  val devices = head.devices.filter { d -> remove.none { it.contentEquals(d.first) } }
  // The KEM key rotates only when devices are dropped.
  val s = buildStatementLocked(head, devices, myUserHash, newKem = remove.isNotEmpty(), consents = emptyList())
      ?: return@submit null
  val told = publishStatementLocked(s, listOf(myUserHash to identity.sign(s.signedContent())))
  log("[Devices] proposed ourselves as primary: ${short6(s.id)} ($told network(s))")
  if (told > 0) s.id else null
}

/** Countersign the open proposal [statementId] on our head and republish it. */
internal fun ChatNode.agreeProposalImpl(statementId: ByteArray): Boolean = executor.submit {
  processDirty()
  var found: Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>? = null
  // The same proposal may be stored once per network. Signature lists from all rows are merged and
  // deduplicated by signer, keeping the first of each.
  db.queryEach("SELECT Statement, Signatures FROM DeviceProposal WHERE PersonHash = ? AND StatementId = ?",
               myPersonHash, statementId) { rs ->
    val st = DeviceStatement.parse(rs.blobOrNull("Statement"))
    val sigs = DeviceStatement.decodeSignatures(rs.blobOrNull("Signatures")) ?: ArrayList()
    if (st != null) {
      found = found?.let { (_, c) -> st to (c + sigs).distinctBy { hex(it.first) } } ?: (st to sigs)
    }
  }
  val head = headStateLocked(myPersonHash)
  val proposal = found
  // The proposal must still build on our current head, and this device must be listed on it.
  if (proposal == null || !proposal.first.prev.contentEquals(head.head) || !head.lists(myUserHash)) {
    log("[Devices] no such open proposal on our head")
    return@submit false
  }
  val (s, have) = proposal
  // Any earlier signature by this device is replaced by a fresh one, so ours appears exactly once.
  val signatures = (have.filter { !it.first.contentEquals(myUserHash) } +
                    (myUserHash to identity.sign(s.signedContent())))
  publishStatementLocked(s, signatures) > 0
}

/** Mint a fresh device key in this database, keeping the person and the old device key for a later
 *  take-over; returns the new user hash. */
internal fun ChatNode.freshDeviceKeyImpl(): ByteArray = executor.submit {
  // The person hash is read before the transaction. The new identity takes the old one's profile,
  // and the old device key is kept for takeOverImpl.
  val who = myPersonHash
  val fresh = Identity.generate()
  val now = ChatNode.now()
  // The new key signs the binding of its user hash to its KEM key hash at the current time. This
  // signature is stored as KemKeySignature.
  val binding = fresh.sign(KeyStore.kemBindingContent(fresh.userHash, fresh.kemPubHash, now))
  // One transaction: a killed process leaves either the old identity or the new one.
  db.transaction {
    keys.putTrusted(fresh.uovPub)
    keys.putTrusted(fresh.kemPub)
    db.exec("INSERT OR REPLACE INTO User (PublicKeyHash, KemPublicKeyHash, KemKeyTimestamp, " +
            "KemKeySignature) VALUES (?,?,?,?)", fresh.userHash, fresh.kemPubHash, now, binding)
    // Only one PrivateUser row remains, the fresh one.
    db.exec("DELETE FROM PrivateUser")
    db.exec("INSERT INTO PrivateUser (PublicKeyHash, UOVPrivateKey, KemPrivateKey) VALUES (?,?,?)",
            fresh.userHash, Platform.secrets.seal(fresh.uovPriv), Platform.secrets.seal(fresh.kemPriv))
    // The fresh KEM private key is also stored under its hash, next to any person KEM keys already
    // held.
    db.exec("INSERT OR IGNORE INTO KemPrivate (KemHash, PrivateKey, CreatedAt) VALUES (?,?,?)",
            fresh.kemPubHash, Platform.secrets.seal(fresh.kemPriv), now)
    // Carry the profile over to the new key.
    db.exec("INSERT OR REPLACE INTO UserProfile (PublicKeyHash, Username, FirstName, LastName, " +
            "LocalSeq, TimestampChanged) SELECT ?, Username, FirstName, LastName, LocalSeq, " +
            "TimestampChanged FROM UserProfile WHERE PublicKeyHash = ?", fresh.userHash, myUserHash)
    // Keep the old device key so takeOverImpl can replace it.
    db.exec("INSERT OR REPLACE INTO LocalBlob (Key, Value) VALUES ('person', ?)", who)
    // The old device hash is stored in plain form, and its UOV private key is stored sealed.
    db.exec("INSERT OR REPLACE INTO LocalBlob (Key, Value) VALUES ('old-device', ?)", myUserHash)
    db.exec("INSERT OR REPLACE INTO LocalBlob (Key, Value) VALUES ('old-device-seed', ?)",
            Platform.secrets.seal(identity.uovPriv))
    // Removing the read-only flag lets the next start use the fresh identity with write access.
    db.exec("DELETE FROM LocalState WHERE Key = 'identity-readonly'")
  }
  log("[Devices] new device key ${short6(fresh.userHash)} for ${short6(who)} - restart, then " +
      "pair it from your primary")
  fresh.userHash
}

/** With the old primary key kept by freshDeviceKeyImpl, replace it by this device as primary,
 *  signing with the old key. */
internal fun ChatNode.takeOverImpl(): Boolean = executor.submit {
  processDirty()
  // All three parts of the old key must be present: its hash, its sealed UOV private key that
  // still unseals, and its UOV public key. A missing part aborts the take-over.
  val oldKey = db.queryFirst("SELECT Value FROM LocalBlob WHERE Key = 'old-device'") { it.blobOrNull("Value") }
  val oldSeedSealed = db.queryFirst("SELECT Value FROM LocalBlob WHERE Key = 'old-device-seed'") { it.blobOrNull("Value") }
  val oldSecret = oldSeedSealed?.let { Platform.secrets.open(it) }
  val oldUov = oldKey?.let { keys.uovOf(it) }
  val head = headStateLocked(myPersonHash)
  // The stored old key must still be the head's primary, and this device must not yet be listed.
  if (oldKey == null || oldSecret == null || oldUov == null ||
      !head.primary.contentEquals(oldKey) || head.lists(myUserHash)) {
    log("[Devices] take-over needs a restored copy of the primary (x.device.fresh first)")
    return@submit false
  }
  // The old primary's identity, used only to sign the statement.
  val old = Identity.fromBlobs(oldUov, oldSecret, identity.kemPub, identity.kemPriv)
  // This device replaces the old key in the list and keeps the old key's name, or an empty name if
  // none is found.
  val devices = head.devices.filter { !it.first.contentEquals(oldKey) } +
      (myUserHash to (head.devices.find { it.first.contentEquals(oldKey) }?.second ?: ""))
  // The KEM key rotates, so the old device gets no box. The statement carries this device's
  // consent but is signed by the old key.
  val s = buildStatementLocked(head, devices, myUserHash, newKem = true,
      consents = listOf(myUserHash to deviceConsentImpl(myPersonHash))) ?: return@submit false
  val told = publishStatementLocked(s, listOf(oldKey to old.sign(s.signedContent())))
  log("[Devices] took over from ${short6(oldKey)} as primary ($told network(s))")
  told > 0
}

/**
 * Consent is this device's signature over the person hash and its own user hash. addDeviceImpl
 * verifies it under the device's UOV key.
 */
internal fun ChatNode.deviceConsentImpl(who: ByteArray): ByteArray =
    identity.sign(DeviceStatement.consentContent(who, myUserHash))

// -- carrying ------------------------------------------------------------------

/** Periodic upkeep: witness seizes, warn about a seize of our account, republish our own due seize,
 *  and carry our chain links and open proposals into networks that lag behind. */
fun ChatNode.carryDeviceChains() {
  // Witnessing runs first, on its own per-network loop.
  witnessSeizes()
  // Warn when another device is seizing the account we are primary of.
  val acting = headStateLocked(myPersonHash)
  // Only the primary is warned, and only about a seize by another device. logOnce keys the warning
  // on the seize id, so it appears once per seize.
  val mine = if (acting.primary.contentEquals(myUserHash)) pendingSeizeLocked(myPersonHash, acting) else null
  if (mine != null && !mine.mine) {
    logOnce("seize:${hex(mine.id)}", "[Devices] WARNING: device ${short6(mine.seizer)} is taking " +
        "over your account" +
        (if (mine.effectiveAt > 0) " at ${Instant.ofEpochMilli(mine.effectiveAt)}"
         else " (as soon as the network has seen it, plus 24 h)") +
        " - cancel it now if that isn't you (x.device.cancel)")
  }
  // Republish our own seize once it is due and not yet recorded, at most once a minute per network.
  data class Last(val id: ByteArray, val t: Long, val body: ByteArray, val sigs: ByteArray)
  for (network in epochs.networks()) {
    /**
     * Looks at the newest seize link in each network whose primary is this device, that is, our
     * own seize.
     */
    val mature = db.queryFirst(
        "SELECT StatementId, T, Statement, Signatures FROM PersonChain " +
        "WHERE NetworkIdHash = ? AND PersonHash = ? AND Seize = 1 AND PrimaryHash = ? " +
        "ORDER BY Seq DESC LIMIT 1", network, myPersonHash, myUserHash) { rs ->
      Last(rs.blobOrNull("StatementId")!!, rs.longOf("T"), rs.blobOrNull("Statement")!!,
           rs.blobOrNull("Signatures")!!)
    } ?: continue
    /**
     * A seize still ahead, or a network not caught up, is skipped until a later pass.
     */
    if (mature.t > ChatNode.now() || !caughtUpWith(network)) continue
    val recorded = db.queryFirst(
        "SELECT 1 FROM SystemEvent WHERE NetworkIdHash = ? AND Kind = 'account_seized' AND Detail = ?",
        network, hex(mature.id)) { true } ?: false
    if (recorded) continue
    val key = "due:${hex(network)}${hex(mature.id)}"
    val last = carried[key]
    /**
     * Paced at one republish per 60 000 ticks per network and seize. A stored statement that does
     * not parse is skipped.
     */
    if (last != null && Ticks.now() - last < 60_000) continue
    carried.put(key, Ticks.now())
    DeviceStatement.parse(mature.body)?.let {
      publishDevicesLocked(network, it, DeviceStatement.decodeSignatures(mature.sigs) ?: ArrayList())
    }
  }
  val person = myPersonHash
  // Returns early when our person has no chain, which also skips the open-proposal pass below.
  val (_, links) = bestChainLocked(person)
  if (links.isEmpty()) return
  val now = Ticks.now()
  for (network in epochs.networks()) {
    if (!isPersonMemberLocked(network, person) || identityReadOnly) continue
    if (!caughtUpWith(network)) continue
    val theirs = ArrayList<ByteArray>()
    db.queryEach("SELECT StatementId FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? ORDER BY Seq",
                 network, person) { rs -> theirs += rs.blobOrNull("StatementId")!! }
    // Carry the missing links only when this network's chain is a strict prefix of ours, paced per
    // (network, link).
    if (theirs.size < links.size && theirs.indices.all { theirs[it].contentEquals(links[it].first.id) }) {
      // Links are carried in order. The loop stops at the first recently carried link or the first
      // failed publish, so a later link never goes out ahead of an earlier one.
      for (i in theirs.size until links.size) {
        val key = "${hex(network)}${hex(links[i].first.id)}"
        val last = carried[key]
        if (last != null && now - last < 60_000) break
        carried.put(key, now)
        if (!publishDevicesLocked(network, links[i].first, links[i].second)) break
        log("[Devices] carried statement ${short6(links[i].first.id)} into ${short6(network)}")
      }
    }
    // Self-delivery is tried for every eligible network, whether or not links were carried.
    selfDeliverLocked(network, person)
  }
  // Open proposals: republish the union of their signatures where a network holds fewer.
  data class OpenRow(val network: ByteArray, val id: ByteArray, val body: ByteArray, val sigs: ByteArray)
  val propRows = ArrayList<OpenRow>()
  db.queryEach("SELECT NetworkIdHash, StatementId, Statement, Signatures FROM DeviceProposal WHERE PersonHash = ?",
               person) { rs ->
    propRows += OpenRow(rs.blobOrNull("NetworkIdHash")!!, rs.blobOrNull("StatementId")!!,
                        rs.blobOrNull("Statement")!!, rs.blobOrNull("Signatures")!!)
  }
  // Proposals are grouped by id across networks, and the union of their signatures is deduplicated
  // by signer.
  propRows.groupBy { hex(it.id) }.forEach { (_, rows) ->
    val s = DeviceStatement.parse(rows.first().body) ?: return@forEach
    val union = rows.flatMap { DeviceStatement.decodeSignatures(it.sigs) ?: emptyList() }.distinctBy { hex(it.first) }
    for (network in epochs.networks()) {
      if (!isPersonMemberLocked(network, person) || identityReadOnly) continue
      if (!caughtUpWith(network)) continue
      val headHere = db.queryFirst("SELECT StatementId FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? " +
                                   "ORDER BY Seq DESC LIMIT 1", network, person) { it.blobOrNull("StatementId") }
          ?: ByteArray(32)
      // A proposal is carried only into networks whose newest link is the proposal's prev.
      // Networks that moved on or that lag are skipped.
      if (!headHere.contentEquals(s.prev)) continue
      val theirs = db.queryFirst("SELECT Signatures FROM DeviceProposal WHERE NetworkIdHash = ? AND StatementId = ?",
                                 network, s.id) { it.blobOrNull("Signatures") }
      // The number of signatures the network holds is derived from the size of its stored
      // Signatures blob, and 0 when it has no row.
      val haveSigs = theirs?.let { it.size / 128 } ?: 0
      // The pacing key includes the size of the union, so a union that grows gets a new slot at
      // once.
      val key = "${hex(network)}${hex(s.id)}${union.size}"
      val last = carried[key]
      if (haveSigs < union.size && (last == null || now - last >= 60_000)) {
        carried.put(key, now)
        publishDevicesLocked(network, s, union)
      }
    }
  }
}

/** When our person has two or more devices in [network], send it a KeyDelivery once per person KEM
 *  key, unless one was already seen since that key's statement. */
internal fun ChatNode.selfDeliverLocked(network: ByteArray, who: ByteArray) {
  // Nothing is sent unless the handler counts at least two devices for the person in this network
  // and the network has a current key.
  if (handler.deviceCount(network, who, Long.MAX_VALUE - 1) < 2) return
  if (handler.currentKeyId(network) == null) return
  val head = db.queryFirst("SELECT T, Kem FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? " +
                           "ORDER BY Seq DESC LIMIT 1", network, who) { it.longOf("T") to it.blobOrNull("Kem")!! }
      ?: return
  // The flag is keyed on network and person KEM key, so a rotated key starts a new round of
  // delivery.
  val flag = "selfkeys:${hex(network)}:${hex(head.second)}"
  if (db.queryFirst("SELECT 1 FROM LocalState WHERE Key = ?", flag) { true } == true) return
  var delivered = false
  // Looks for a KeyDelivery stored since the head's time by any device of the person with a span
  // in this network and aimed at the person. Payloads that fail to parse are ignored.
  db.queryEach(
      "SELECT d.Payload FROM DAG d JOIN PersonDevice p ON p.NetworkIdHash = d.NetworkIdHash " +
      "AND p.DeviceHash = d.UserHash WHERE d.NetworkIdHash = ? AND p.PersonHash = ? " +
      "AND d.Timestamp >= ? AND d.Payload LIKE '%KeyDelivery%'", network, who, head.first) { rs ->
    try {
      val env = DagPayloadEnvelope.fromJson(rs.strOrNull("Payload")!!)
      delivered = delivered || (env.type == "KeyDelivery" && who.contentEquals(env.targetUserHash))
    } catch (e: Exception) {
    }
  }
  // The flag is set when a delivery was already seen or a new one was sent. If sending fails, the
  // next pass tries again.
  if (delivered || sendKeyDeliveryLocked(network, network, who)) {
    db.exec("INSERT OR REPLACE INTO LocalState (Key, Value) VALUES (?, 1)", flag)
  }
}

/** A pairing bundle for a new device: the statement that adds it and every epoch key we hold for our
 *  person's networks and their channels. */
fun ChatNode.buildPairingBundleImpl(s: DeviceStatement, signatures: List<Pair<ByteArray, ByteArray>>): String =
    executor.submit {
      val networks = JsonArray()
      for (network in epochs.networks()) {
        // Only networks where our person is a member are included. Scopes are the network itself
        // plus each of its channels whose Type is not 3.
        if (!isPersonMemberLocked(network, myPersonHash)) continue
        val scopes = JsonArray()
        val scopeIds = arrayListOf(network)
        db.queryEach("SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND Type <> 3", network) {
          scopeIds += it.blobOrNull("IdHash")!!
        }
        for (scope in scopeIds) {
          val keys = JsonArray()
          epochs.all(scope).forEach { k -> keys.add(jv(b64(k))) }
          // A scope with no epoch keys is left out, but a network is listed even when all its
          // scopes are empty.
          if (keys.count > 0) scopes.add(jsonObjectOf(
              "Scope" to jv(b64(scope)), "Keys" to keys))
        }
        networks.add(jsonObjectOf("NetworkIdHash" to jv(b64(network)), "Scopes" to scopes))
      }
      jsonObjectOf(
          "Pairing" to jv(true),
          "Person" to jv(b64(myPersonHash)),
          "Statement" to jv(b64(s.body)),
          "Signatures" to jv(b64(DeviceStatement.encodeSignatures(signatures))),
          "Networks" to networks).toJsonString()
    }

/** Apply a pairing bundle on the new device: store its keys, open our key box and adopt the person;
 *  returns the networks, or null when the bundle is not for us or malformed. */
fun ChatNode.applyPairingBundleImpl(json: String, primary: ByteArray): List<ByteArray>? = executor.submit {
  try {
    val o = obj(jsonParse(json)!!)
    val who = unb64(str(o["Person"]!!))
    val s = DeviceStatement.parse(unb64(str(o["Statement"]!!)))
    // The person must be 32 bytes, and the statement must parse, belong to that person and list
    // this device.
    if (who.size != 32 || s == null || !s.person.contentEquals(who) || !s.lists(myUserHash)) {
      log("[Devices] the pairing bundle does not add this device")
      return@submit null
    }
    val networks = ArrayList<ByteArray>()
    // Keys are stored with kind 0 for the network scope and 1 for a channel. A key that epochs.put
    // rejects raises an exception, which ends in the catch below.
    db.transaction {
      for (nEl in arr(o["Networks"]!!).elements()) {
        val n = obj(nEl)
        val network = unb64(str(n["NetworkIdHash"]!!))
        require(network.size == 32) { "bad network id" }
        for (sEl in arr(n["Scopes"]!!).elements()) {
          val sc = obj(sEl)
          val scope = unb64(str(sc["Scope"]!!))
          val kind = if (scope.contentEquals(network)) 0 else 1
          for (k in arr(sc["Keys"]!!).elements()) {
            require(epochs.put(scope, kind, unb64(str(k))) != null) { "bad key" }
          }
        }
        networks += network
        // Its nodes that reached us before the keys came by broadcast, which never asks for their
        // parents, and followUps skips a held parent: drop them so sync fetches them with theirs.
        db.exec("DELETE FROM DAGQuarantine WHERE NetworkIdHash = ?", network)
      }
      // The box is opened inside the same transaction before the person is set, so the person KEM
      // key is stored along with the epoch keys.
      openOurBox(s)
      setPersonLocked(who)
    }
    // The primary is recorded as a bootstrap member of each network only after the transaction has
    // finished.
    networks.forEach { noteBootstrapMember(it, primary) }
    log("[Devices] paired as a device of ${short6(who)}: keys for ${networks.size} network(s)")
    networks
  } catch (ex: Exception) {
    log("[Devices] malformed pairing bundle: ${ex.message}")
    null
  }
}

private fun unusedJsonNode(node: JsonNode): JsonNode = node

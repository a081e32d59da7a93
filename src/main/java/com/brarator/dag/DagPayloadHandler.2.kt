/*
 * Handles keyring payloads from the DAG and the device bookkeeping around them. A keyring is
 * parsed and its scope is resolved to the network or to one of its channels. The sender's right to
 * write it is then checked, either directly or as a share toward an open rekey proposal, and the
 * ring must name exactly the scope's current members with their bound KEM keys. The accepted key
 * is stored according to the scope's kind, our own share is unsealed into the epoch key store, and
 * any quorum is completed. Device removals and account seizures mark the network and type-2
 * channels stale in StaleScope until setCurrentKey clears them.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.RingProtocol
import com.brarator.protocol.hex
import com.brarator.protocol.short6

class DagPayloadHandler(
    private val db: DagDatabase,
    private val keys: KeyStore,
    private val epochs: EpochKeys,
    private val myHash: () -> ByteArray,
    private val log: (String) -> Unit,
) {
    /** Invoked with the sender, the scope and, when the ring shows it, the
     *  evidence (entry index, link key) when a keyring naming us does not verify. */
    var onBadKeyring: ((ByteArray, ByteArray, Pair<Int, ByteArray>?) -> Unit)? = null

    /**
     * Carrier id whose PersonChain rows are scanned for removed devices; while it is null, both
     * stale-marking paths return without writing anything.
     */
    private var foldingNode: ByteArray? = null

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
            if (getNetworkAccess(network, person)?.isMember() == true) {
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
        
        if (getNetworkAccess(network, person)?.isMember() == true) {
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
}

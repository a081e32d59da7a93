/*
 * Turns user actions on a chat DAG into signed commands and keeps stale keys rotating. Most
 * operations run on `executor`, find the network a channel belongs to, and publish one
 * `DagTransactionCommand` to it through `publishNetworkCommands`. Channel messages are sealed
 * first, either with a conversation ratchet or with the current key of the channel or its network.
 * Typing indications are tags in the shared dictionary that only holders of the channel's key can
 * recompute. `healStaleScopes` drives rotation: it keeps per-scope timers in `staleSeen`, lets
 * eligible rekeyers act in rank order, then falls back to `tryQuorumRekey` and
 * `contributeToStaleQuorums`, which share the `quorumTried` map.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.Hashes
import com.brarator.protocol.Params
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6

// Chat-layer operations over the DAG: profile, channels, permissions, emoji, typing and stale-key healing.

private const val QuorumGraceMs = 20_000L

/**
 * Serves two purposes: it is the lifetime passed to `proposeRekey`, and the minimum gap between
 * our own quorum attempts for one scope.
 */
private const val QuorumTtlMs = 600_000L

/**
 * The commands are serialised to JSON inside the executor task, and the task's Boolean is the
 * result.
 */
internal fun ChatNode.submitChannelCommandsImpl(channelIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
        executor.submit{
        submitChannelCommandsLocked(channelIdHash,DagTransactionCommand.listToJson(commands))
        }

/** Encrypt [json] to the channel's current key and publish it. */
internal fun ChatNode.submitChannelCommandsLocked(channelIdHash: ByteArray, json: String): Boolean {
        // The channel row supplies its network, which is where the envelope is published, and its
        // type, which picks how it is sealed.
        val ch = db.queryFirst(
        "SELECT NetworkIdHash, Type FROM Channel WHERE IdHash = ?", arrayOf(channelIdHash)) {
        Pair(it.blobOrNull("NetworkIdHash")!!, it.intOf("Type"))
        } ?: run { log("[UI] unknown channel ${short6(channelIdHash)}"); return false }
        // A type-3 channel is sealed under its network's key.
        val scope = if (ch.second == 3) ch.first else channelIdHash
        // Conversation channels use the ratchet and skip `handler.seal`. All other channels
        // produce a `ChannelMessage` envelope carrying the key id that sealed it.
        val env = if (DagChannelKind.isConversation(ch.second))
        sealRatchet(channelIdHash, json)
        else handler.seal(scope, json)?.let { (keyId, blob) ->
        DagPayloadEnvelope("ChannelMessage", channelIdHash = channelIdHash, keyId = keyId, ciphertextBase64 = blob) }
        // A null envelope means no usable key was found, so nothing is published.
        if (env == null) { log("[UI] no current key held for channel ${short6(channelIdHash)}");return false }
        // Success means `publish` returned non-null. The envelope always goes to the channel's
        // network, whatever scope sealed it.
        return publish(ch.first, env) != null
}

/**
 * Save our profile locally and publish it as a UserProfile command to every network we hold a
 * current key for. Returns how many networks it was published to.
 */
internal fun ChatNode.publishProfileImpl(
        username: String, firstName: String, lastName: String, customStatus: String, avatar: ByteArray?): Int =
        executor.submit{
        // The local row is updated before any publishing, so it changes even when no network
        // accepts the command.
        db.exec("UPDATE UserProfile SET Username = ?, FirstName = ?, LastName = ?, CustomStatus = ?, AvatarFileHash = ? WHERE PublicKeyHash = ?",
        username, firstName, lastName, customStatus, avatar, myUserHash)
        val cmd = DagTransactionCommand.create("UserProfile",
        "PublicKeyHash" to b64(myPersonHash), "Username" to username, "FirstName" to firstName,
        "LastName" to lastName, "CustomStatus" to customStatus,
        "AvatarFileHash" to (avatar?.let { b64(it) }))
        // The key check comes first and short-circuits, so networks without a current key are
        // skipped, not tried. The count covers only networks where publishing succeeded.
        myNetworksLocked().count { handler.currentKeyId(it) != null 
        && publishNetworkCommands(it, listOf(cmd)) }
        }
/**
 * Keeps the stored username and names and changes only the status and avatar. A missing row or
 * null columns become empty strings. The row is read before the executor task, so a concurrent
 * profile write can land between the read and the republish.
 */
internal fun ChatNode.publishProfileImpl(customStatus: String, avatar: ByteArray?): Int {
        val (u, f, l) = read {
        it.queryFirst("SELECT Username, FirstName, LastName FROM UserProfile WHERE PublicKeyHash = ?",
        arrayOf(myUserHash)) { r -> Triple(r.strOrNull("Username") ?: "",
        r.strOrNull("FirstName") ?: "", r.strOrNull("LastName") ?: "") }
        } ?: Triple("", "", "")
        return publishProfileImpl(u, f, l, customStatus, avatar)
}

/** Update a channel's default permissions and/or mandatory flag. False if there is nothing to
 *  change or the channel's network is unknown. */
internal fun ChatNode.setChannelSettingsImpl(
        channelIdHash: ByteArray, defaultPerms: Int?, mandatory: Boolean?): Boolean = executor.submit{
        // Gives false without publishing when the channel's network cannot be resolved.
        val net = resolveNetworkForChannel(channelIdHash) ?: return@submit false
        val f = mutableListOf<Pair<String, Any>>("IdHash" to b64(channelIdHash))
        if (defaultPerms != null) f.add("DefaultPerms" to defaultPerms.toLong())
        if (mandatory != null) f.add("IsMandatory" to mandatory)
        // The list always holds `IdHash`, so a size of 1 means both arguments were null. That case
        // returns false and `publishNetworkCommands` is never called.
        f.size > 1 && publishNetworkCommands(net, listOf(DagTransactionCommand.create("Channel", *f.toTypedArray())))
        }

/** Rename a channel and set its purpose. */
internal fun ChatNode.editChannelImpl(channelIdHash: ByteArray, displayName: String, purpose: String): Boolean =
        executor.submit{
        val net = resolveNetworkForChannel(channelIdHash) ?: return@submit false
        // The machine `Name` is derived from the display name by `ChatNode.slug`, so the two
        // always change together.
        publishNetworkCommands(net, listOf(DagTransactionCommand.create("Channel",
        "IdHash" to b64(channelIdHash), "DisplayName" to displayName,
        "Name" to ChatNode.slug(displayName), "Purpose" to purpose)))
        }

/** Rename the network [networkIdHash]. */
internal fun ChatNode.renameNetworkImpl(networkIdHash: ByteArray, displayName: String): Boolean = executor.submit{
        // Same pattern as channel edits: `Name` is the slug of the new display name.
        publishNetworkCommands(networkIdHash, listOf(DagTransactionCommand.create("Network",
        "IdHash" to b64(networkIdHash), "DisplayName" to displayName, "Name" to ChatNode.slug(displayName))))
        }

/** Set the network ACL row for [userHash]: granted [perms] and, optionally, [denied] bits. */
internal fun ChatNode.setNetworkPermsImpl(
        networkIdHash: ByteArray, userHash: ByteArray, perms: Int, denied: Int?): Boolean {
        // The field list is built on the caller's thread; only publishing runs on the executor.
        // `Denied` is left out of the command when null, not sent as zero.
        val f = mutableListOf<Pair<String, Any>>("NetworkIdHash" to b64(networkIdHash),
        "UserHash" to b64(userHash), "Perms" to perms.toLong())
        if (denied != null) f.add("Denied" to denied.toLong())
        return executor.submit{
        publishNetworkCommands(networkIdHash, listOf(DagTransactionCommand.create("NetworkACL",
            *f.toTypedArray())))
        }
}

/** Set a network's default permissions (`Network.DefaultPerms`). */
internal fun ChatNode.setNetworkDefaultsImpl(networkIdHash: ByteArray, perms: Int): Boolean =
        executor.submit{
        publishNetworkCommands(networkIdHash, listOf(DagTransactionCommand.create("Network",
        "IdHash" to b64(networkIdHash), "DefaultPerms" to perms.toLong())))
        }

/** Set the channel ACL row for [userHash]: granted [perms] and, optionally, [denied] bits. */
internal fun ChatNode.setChannelPermsImpl(
        channelIdHash: ByteArray, userHash: ByteArray, perms: Int, denied: Int?): Boolean {
        // Same shape as the network ACL row, except the network is resolved from the channel
        // inside the task.
        val f = mutableListOf<Pair<String, Any>>("ChannelIdHash" to b64(channelIdHash),
        "UserHash" to b64(userHash), "Perms" to perms.toLong())
        if (denied != null) f.add("Denied" to denied.toLong())
        return executor.submit{
        val net = resolveNetworkForChannel(channelIdHash) ?: return@submit false
        publishNetworkCommands(net, listOf(DagTransactionCommand.create("ChannelACL", *f.toTypedArray())))
        }
}

/** Set a member's username / first name / last name (network-scoped `MemberName`). */
internal fun ChatNode.setMemberNameImpl(
        networkIdHash: ByteArray, userHash: ByteArray,
        username: String, firstName: String, lastName: String): Boolean = executor.submit{
        // The username is trimmed and lower-cased with `lowerInvariant`; first and last names are
        // only trimmed.
        publishNetworkCommands(networkIdHash, listOf(DagTransactionCommand.create("MemberName",
        "NetworkIdHash" to b64(networkIdHash), "UserHash" to b64(userHash),
        "Username" to lowerInvariant(trimNet(username)),
        "FirstName" to trimNet(firstName), "LastName" to trimNet(lastName))))
        }

/** Add (or update) the custom emoji [name] in [networkIdHash], pointing at [fileId]. */
internal fun ChatNode.setCustomEmojiImpl(networkIdHash: ByteArray, name: String, fileId: ByteArray): Boolean =
        executor.submit{
        // Only a new emoji names us as its creator; an existing one keeps its CreatorHash.
        val creator = db.queryFirst("SELECT 1 FROM CustomEmoji WHERE NetworkIdHash = ? AND Name = ?",
        arrayOf(networkIdHash, name)) { true } ?: false
        // `IsDeleted` is always sent as false, so setting a name that carries a tombstone revives
        // it. The existence check ignores `IsDeleted`, so a revived emoji keeps its original
        // creator.
        val f = mutableListOf<Pair<String, Any>>("NetworkIdHash" to b64(networkIdHash), "Name" to name,
        "FileId" to b64(fileId), "IsDeleted" to false)
        if (!creator) f.add("CreatorHash" to b64(myPersonHash))
        publishNetworkCommands(networkIdHash, listOf(
        DagTransactionCommand.create("CustomEmoji", *f.toTypedArray())))
        }

/** Delete a custom emoji (tombstone on its row). */
internal fun ChatNode.deleteCustomEmojiImpl(networkIdHash: ByteArray, name: String): Boolean = executor.submit{
        // Sends only the tombstone flag, leaving `FileId` and `CreatorHash` out of the command.
        publishNetworkCommands(networkIdHash, listOf(DagTransactionCommand.create("CustomEmoji",
        "NetworkIdHash" to b64(networkIdHash), "Name" to name, "IsDeleted" to true)))
        }

/** Follow [networkIdHash]'s default channel (signed ChannelFollow edge) if not already followed. */
internal fun ChatNode.followDefaultChannelImpl(networkIdHash: ByteArray): Boolean {
        // Picks the earliest-inserted (lowest rowid) live type-3 channel that has no
        // `ChannelFollow` row for us. This returns false both when the network has no such channel
        // and when every one is already followed.
        val def = read {
        it.queryFirst("SELECT c.IdHash FROM Channel c WHERE c.NetworkIdHash = ? AND c.Type = 3 AND c.IsDeleted = 0 AND NOT EXISTS (SELECT 1 FROM ChannelFollow f WHERE f.ChannelIdHash = c.IdHash AND f.UserHash = ?) ORDER BY c.rowid LIMIT 1",
        arrayOf(networkIdHash, myPersonHash)) { r -> r.blobOrNull("IdHash") }
        } ?: return false
        // Follows through `followChannel` with `following = true`.
        return followChannel(def, true)
}

/** Join/leave a channel via the `ChannelFollow(Channel, User, IsFollowing)` edge. */
internal fun ChatNode.followChannelImpl(channelIdHash: ByteArray, following: Boolean): Boolean = executor.submit{
        // Joining and leaving publish the same edge type; `IsFollowing` carries the direction.
        val net = resolveNetworkForChannel(channelIdHash) ?: return@submit false
        publishNetworkCommands(net, listOf(DagTransactionCommand.create("ChannelFollow",
        "ChannelIdHash" to b64(channelIdHash), "UserHash" to b64(myPersonHash),
        "IsFollowing" to following)))
        }

/** Publish a short-lived typing indication for [channelIdHash] in [networkIdHash]'s shared dictionary
 *  under [ChatNode.TypingTopic], tagged with a key derived from the channel's key so only holders of
 *  that key can match it. Returns false if we hold no such key. */
internal fun ChatNode.publishTypingImpl(networkIdHash: ByteArray, channelIdHash: ByteArray): Boolean = executor.submit{
        // Computed with our `myUserHash` as the writer, matching what `typingImpl` uses on the
        // reading side.
        val seed = typingSeed(channelIdHash, myUserHash)
                ?: return@submit false
        // The tag callback receives the `createdAt` the store records. Readers can therefore
        // recompute the tag from the stored `CreatedAt` column.
        dictStore.createMutable(networkIdHash, ChatNode.TypingTopic,
        { createdAt -> typingTag(seed, channelIdHash, createdAt) },
        8_000L) != null
}

/** The typing-key seed for [channel] written by [writer]: a type-3 channel keys on its network's current
 *  key, a conversation on the writer's latest conversation key, any other channel on its current key.
 *  Null if that key isn't held. */
internal fun ChatNode.typingSeed(
        channel: ByteArray, writer: ByteArray): ByteArray? {
        // An unknown channel gives null, which callers treat as "cannot type" or "no match".
        val ch = db.queryFirst(
        "SELECT NetworkIdHash, Type, CurrentKeyId FROM Channel WHERE IdHash = ?",
        arrayOf(channel)) { r ->
        Triple(r.blobOrNull("NetworkIdHash")!!, r.intOf("Type"), r.blobOrNull("CurrentKeyId"))
        } ?: return null
        val (network, kind, current) = ch
        val epochKey =
        when {
        // For type 3, both the key id and the epoch lookup use the network id, not the channel id.
        kind == 3 -> handler.currentKeyId(network)?.let { epochs.get(network, it) }
        DagChannelKind.isConversation(kind) -> {
                 // Takes the newest `ConversationKey` row for this writer by rowid. Each writer's
                 // dots are checked against that writer's own latest key.
                 val kid = db.queryFirst(
                "SELECT KeyId FROM ConversationKey WHERE ChannelIdHash = ? AND Writer = ? ORDER BY rowid DESC LIMIT 1",
                arrayOf(channel, writer)) { it.blobOrNull("KeyId") }
                 kid?.let { epochs.get(channel, it) }
                }
        else -> current?.let { epochs.get(channel, it) }
         }
 
        // The 32-byte seed is derived from the epoch key concatenated with the channel id, so one
        // epoch key yields a different seed per channel.
        return epochKey?.let { Hashes.kdf(ByteUtil.concat(it,channel), "brarator/typing-key/v1", 32) }
}

/**
 * Produces a 16-byte tag bound to the seed, the channel and `createdAt`. A stored value matches
 * only when recomputed with that same timestamp.
 */
internal fun typingTag(seed: ByteArray, channel: ByteArray,createdAt:Long):ByteArray{
        return Hashes.kdf(ByteUtil.concat(seed, channel, Params.leLong(createdAt)),
        "brarator/typing/v1", 16)
}

/** Current typing indications from others, as `(personHash, channelIdHash)`. Each unexpired entry is
 *  matched against the live channels of its network whose typing key we can derive for its writer; the
 *  first match yields that channel. Device signers resolve to their person; our own dots are dropped. */
internal fun ChatNode.typingImpl(): List<Pair<ByteArray, ByteArray>> = read{ db ->
        // A raw typing entry as read from the shared dictionary.
        class Entry(val signer: ByteArray, val network: ByteArray, val value: ByteArray,
                val createdAt: Long)
        // The SQL drops expired rows, rows created more than 300 000 ms in the future, and rows
        // signed by this device. Dots from our other devices are removed later, by person.
        val raw = mutableListOf<Entry>()
        val now = Clock.nowMs()
        db.queryEach(
        "SELECT SignerHash, NetworkIdHash, Value, CreatedAt FROM SharedDictionary WHERE Topic = ? AND ExpiresAt > ? AND CreatedAt <= ? AND SignerHash <> ?",
        arrayOf(ChatNode.TypingTopic, now, now + 300_000L, myUserHash)) {
        raw.add(Entry(
                it.blobOrNull("SignerHash")!!, it.blobOrNull("NetworkIdHash")!!,
                it.blobOrNull("Value")!!, it.longOf("CreatedAt"))) }
        val out = mutableListOf<Pair<ByteArray,ByteArray>>()
        for (rw in raw) {
        val chans = mutableListOf<ByteArray>()
        // Every live channel of the entry's network is a candidate, because the tag does not
        // reveal which channel it is for.
        db.queryEach("SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND IsDeleted = 0",
        arrayOf(rw.network)) { chans.add(it.blobOrNull("IdHash")!!) }
        for (ch in chans) {
                 val seed = typingSeed(ch, rw.signer) ?: continue
                 // The tag comparison goes through `fixedTimeEquals`, not a plain array
                 // comparison.
                 if (fixedTimeEquals(typingTag(seed, ch, rw.createdAt), rw.value)) {
                 // Falls back to the raw signer when no current person is known for it.
                 val person = handler.currentPersonOf(rw.network, rw.signer) ?: rw.signer
                 if (!java.util.Arrays.equals(person, myPersonHash)) out.add(person to ch)
                 // Stops at the first matching channel, even when the match was our own person and
                 // was dropped, so an entry adds at most one pair.
                 break
 
        }
         }
 
        }
        out
}

/** Every network we know that isn't deleted. */
internal fun ChatNode.myNetworksLocked():List<ByteArray> =
        mutableListOf<ByteArray>().also{ out->
                 db.queryEach("SELECT IdHash FROM Network WHERE IsDeleted = 0",arrayOf()){out.add(it.blobOrNull("IdHash")!!)}
 
}

/** Whether we may use [scope]: a channel of type 0 or 1 needs a positive ChannelACL `Perms` row for us;
 *  any other scope needs its current key held locally ([handler.currentKeyId] then [epochs.get]). */
internal fun ChatNode.canUseScopeImpl(scope: ByteArray): Boolean = read{ db->
        val kind = db.queryFirst("SELECT 1 FROM Channel WHERE IdHash = ? AND Type IN (0,1)",
        arrayOf(scope)) { true }
        // `kind` is null for anything that is not a type-0/1 channel, so `== true` sends those
        // scopes to the key-holding check. A missing ACL row counts as zero and is refused.
        if (kind == true) (currentChannelAclPermsOfMe(scope) > 0L)
        else { val kid = handler.currentKeyId(scope); kid != null && epochs.get(scope, kid) != null }
}

/**
 * Returns 0 when we have no `ChannelACL` row on the channel.
 */
internal fun ChatNode.currentChannelAclPermsOfMe(channel: ByteArray): Long =
        db.queryFirst(
        "SELECT Perms FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
        arrayOf(channel, myPersonHash)) { it.longOf("Perms") } ?: 0L

/** Rotate the keys of stale scopes: members allowed to rekey take turns by rank, and if none acts in
 *  time the acting device falls back to a quorum rotation. */
internal fun ChatNode.healStaleScopes() {
        // Drop timers for scopes that healed, then start/advance the rest.
        val stale = mutableListOf<Pair<ByteArray, ByteArray>>()
        // Each row pairs a stale scope with its network. For a network scope the two ids are
        // equal.
        db.queryEach("SELECT ScopeId, NetworkIdHash FROM StaleScope", arrayOf()) {
        stale.add(it.blobOrNull("ScopeId")!! to it.blobOrNull("NetworkIdHash")!!) }
        val live = stale.map { hex(it.first) }.toHashSet()
        // Pruning healed scopes means a scope that goes stale again restarts its schedule from
        // zero.
        staleSeen.keys.filter { it !in live }.forEach { staleSeen.remove(it) }
        val now = Ticks.now()
        for ((scope, netId) in stale) {
                 val k = hex(scope)
                 // The first time a scope is seen records `now`, and every later threshold is
                 // measured from that moment.
                 val firstSeen = staleSeen.getOrPut(k) { now }
                 val isNetworkScope = java.util.Arrays.equals(scope, netId)
                 // Members allowed to rekey; a channel scope with none falls back to the network's owners.
                 val members = try {
                 val candidates = handler.scopeMembers(scope, netId).filter {
        handler.mayRekey(it, scope, netId, isNetworkScope) }
                 if (candidates.isEmpty() && !isNetworkScope) {
                 val owners = mutableListOf<ByteArray>()
                 // Owners are ordered by `UserHash`, so every device ranks them the same way.
                 db.queryEach("SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ? ORDER BY UserHash", arrayOf(netId)) { owners.add(it.blobOrNull("UserHash")!!) }
                 owners.filter { handler.mayRekey(it, scope, netId, false) }
                 } else candidates
         } catch (e: Exception) { continue }
                 // The position is -1 when this device does not act for us or we are not in the
                 // list, which skips the direct rotation.
                 val myPos = if (actingDevice(netId)) members.indexOfFirst { java.util.Arrays.equals(it, myPersonHash) } else -1
                 // Rank i may rotate once `2_000 + i * 8_000` ms have passed. Rank 0 acts at 2 s
                 // and rank 2 at 18 s, giving earlier ranks time to act first.
                 if (myPos >= 0 && now - firstSeen >= 2_000 + myPos * 8_000L) {
                 // Moves `firstSeen` 60 s into the future. Our next turn, and the quorum fallback,
                 // are pushed back while the rotation propagates.
                 staleSeen[k] = now + 60_000
                 log("[Keys] rotating ${short6(scope)} (a removed member still holds its key)")
                 rekeyLocked(netId, scope)
}
 else if (actingDevice(netId) && now - firstSeen >= 2_000 + members.size * 8_000L + QuorumGraceMs) {
                 // The fallback starts after every rank's slot plus `QuorumGraceMs`. With 3
                 // members that is 2 000 + 24 000 + 20 000 = 46 000 ms, so at 50 s `waited` is 4
                 // 000.
                 tryQuorumRekey(scope, netId, now - firstSeen - (2_000 + members.size * 8_000L + QuorumGraceMs))
}

        }
        // Runs on every pass, even when no scope is currently stale here.
        contributeToStaleQuorums()
}

/**
 * Is [user] reachable — us, or the person hash itself or one of their current devices sent a receipt
 * within the last 30 seconds.
 */
internal fun ChatNode.reachable(user: ByteArray): Boolean {
    if (java.util.Arrays.equals(user, myPersonHash)) return true
    // The person hash itself is included, so a receipt heard from it also counts.
    val devs = mutableListOf(user)
    db.queryEach("SELECT DISTINCT DeviceHash FROM PersonDevice WHERE PersonHash = ? AND ToTs IS NULL",
        arrayOf(user)) { devs.add(it.blobOrNull("DeviceHash")!!) }
    // Receipts are looked up by hex key in `receiptHeard` and count only when heard less than 30
    // 000 ms ago.
    return devs.any { receiptHeard[hex(it)]?.let { heard -> Ticks.now() - heard < 30_000L } == true }
}

/** Whether this device acts for our person in [network]: it is the latest recorded primary, or no
 *  primary is recorded. */
internal fun ChatNode.actingDevice(network: ByteArray): Boolean {
    // Uses the highest `Seq` row of our person chain in this network.
    val primary = db.queryFirst(
        "SELECT PrimaryHash FROM PersonChain WHERE NetworkIdHash = ? AND PersonHash = ? ORDER BY Seq DESC LIMIT 1",
        arrayOf(network, myPersonHash)) { it.blobOrNull("PrimaryHash") }
    // No recorded primary means this device acts.
    return primary?.let { java.util.Arrays.equals(it, myUserHash) } ?: true
}

/**
 * The quorum fallback for a stale scope no rekeyer rotated: once a majority of its members is reachable,
 * propose a rotation among the reachable ones, staggered by our rank among them ([waited] is the time past
 * the grace period). Skipped while a proposal is pending, and retried at most every [QuorumTtlMs].
 */
internal fun ChatNode.tryQuorumRekey(scope: ByteArray, network: ByteArray, waited: Long) {
    val k = hex(scope)
    // Expiry is compared with `ChatNode.now()`, while the retry timer below uses `Ticks.now()`.
    val inFlight = db.queryFirst(
        "SELECT 1 FROM RekeyProposal WHERE Scope = ? AND NetworkIdHash = ? AND Done = 0 AND Expiry > ?",
        arrayOf(scope, network, ChatNode.now())) { true } ?: false
    if (inFlight || (quorumTried[k] != null && Ticks.now() - quorumTried[k]!! < QuorumTtlMs)) return
    val members = handler.scopeMembers(scope, network)
    // Only members of the scope may propose.
    if (members.none { java.util.Arrays.equals(it, myPersonHash) }) return
    val reachableMembers = members.filter { reachable(it) }
    // Needs a strict majority. With 5 members, 2 reachable fails (4 ≤ 5) and logs that 3 are
    // needed, while 3 reachable passes (6 > 5).
    if (reachableMembers.size * 2 <= members.size) {
        logOnce("quorum:$k", "[Keys] ${short6(scope)} is stale and no admin rotated it; a quorum needs " +
            "${members.size / 2 + 1} of ${members.size} members reachable (have ${reachableMembers.size})")
        return
    }
    // `reachable` is always true for us, so our rank here is never -1.
    val rank = reachableMembers.indexOfFirst { java.util.Arrays.equals(it, myPersonHash) }
    // Reachable rank 0 proposes as soon as the grace period ends, and rank 1 only after 10 000 ms
    // more.
    if (waited < rank * 10_000L) return
    // Recorded before proposing, so even a failed proposal blocks our retries for `QuorumTtlMs`.
    quorumTried[k] = Ticks.now()
    log("[Keys] no admin rotated ${short6(scope)}; proposing a quorum of ${reachableMembers.size}/${members.size}")
    // Only the reachable members are named as contributors.
    proposeRekey(network, scope, reachableMembers, QuorumTtlMs)
}

/**
 * Contribute once to each open rekey proposal for a stale scope that lists us among its contributors,
 * if this device acts for us in that network. A failed contribution may be retried later.
 */
internal fun ChatNode.contributeToStaleQuorums() {
    // An open proposal we have not contributed to yet.
    class Open(val id: ByteArray, val network: ByteArray, val contributors: ByteArray)
    // The join with `StaleScope` limits this to proposals whose scope is still stale. Proposals
    // that already hold our contribution are excluded.
    val nowSeconds = ChatNode.now()
    val open = mutableListOf<Open>()
    db.queryEach(
        "SELECT p.Id, p.NetworkIdHash, p.Contributors FROM RekeyProposal p " +
            "JOIN StaleScope s ON s.ScopeId = p.Scope " +
            "WHERE p.Done = 0 AND p.Expiry > ? " +
            "AND NOT EXISTS (SELECT 1 FROM QuorumContribution q WHERE q.ProposalId = p.Id AND q.Contributor = ?)",
        arrayOf(nowSeconds, myPersonHash)) {
        open.add(Open(it.blobOrNull("Id")!!, it.blobOrNull("NetworkIdHash")!!, it.blobOrNull("Contributors")!!))
    }
    // Trailing bytes shorter than 32 are ignored. A 96-byte field is checked at offsets 0, 32 and
    // 64.
    for (p in open) {
        // Contributors are packed 32-byte person hashes.
        val inSet = generateSequence(0) { it + 1 }.takeWhile { (it + 1) * 32 <= p.contributors.size }
            .any { java.util.Arrays.equals(p.contributors.copyOfRange(it * 32, it * 32 + 32), myPersonHash) }
        if (!inSet || !actingDevice(p.network)) continue
        val tryKey = "contrib:${hex(p.id)}"
        // The `contrib:` prefix keeps these entries apart from the scope keys in the same
        // `quorumTried` map, and allows one attempt per proposal.
        if (quorumTried.containsKey(tryKey)) continue
        quorumTried[tryKey] = Ticks.now()
        log("[Keys] contributing to quorum ${short6(p.id)} for a stale key")
        // Clearing the mark on failure lets the next heal pass try again.
        if (!contributeRekey(p.network, p.id)) quorumTried.remove(tryKey)
    }
}

/** Log [line] at most once per minute for [key]. */
internal fun ChatNode.logOnce(key: String, line: String) {
    // The entry joins the key with the minute bucket: a tick of 125 000 ms gives bucket 2. A line
    // therefore logs again once the bucket changes, and the set is updated under its own lock.
    val added = synchronized(loggedOnce) { loggedOnce.add("$key@${Ticks.now() / 60_000L}") }
    if (added) log(line)
}

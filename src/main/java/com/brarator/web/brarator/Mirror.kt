/*
 * Keeps an in-memory read model of the chat DAG database and serves the IChatRepository reads from
 * it. A single daemon thread polls node.changeCounter every 250 ms; when the counter moves,
 * refresh runs load inside node.read to build a Snapshot, then apply publishes it. load derives
 * users, per-network names, key successions, networks with members, channels with access flags,
 * reactions, posts and system-event posts. apply compares each entity's JSON signature with the
 * last published one to decide whether it gets a new seq from notifier, records tombstones for
 * vanished channels and posts, and raises notifications for new posts. User, channel and post
 * writes throw; read marks, saved posts, followed threads, hidden flags and notifications live in
 * LocalUiStore.
 */
package com.brarator.web.brarator

import com.brarator.dag.ChatNode
import com.brarator.dag.DagChannelKind
import com.brarator.dag.DagDatabase
import com.brarator.dag.DagPerms
import com.brarator.protocol.Hashes
import com.brarator.protocol.hex
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.unb64
import com.brarator.web.DotNetText
import com.brarator.web.WebJson
import com.brarator.web.abstractions.IChangeNotifier
import com.brarator.web.abstractions.IChatRepository
import com.brarator.web.abstractions.IPresenceTracker
import com.brarator.web.models.Attachment
import com.brarator.web.models.Channel
import com.brarator.web.models.CustomEmoji
import com.brarator.web.models.MemberNameView
import com.brarator.web.models.Notification
import com.brarator.web.models.Post
import com.brarator.web.models.Reaction
import com.brarator.web.models.Tombstone
import com.brarator.web.models.User
import com.brarator.web.models.UserChannelState
import com.brarator.web.models.inNetwork

import java.io.Closeable
import java.util.Base64
import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/// The chat mirror: rebuilds a snapshot of users, channels and posts from the chat DAG whenever its change
/// counter moves, and serves reads from that snapshot.
class Mirror(private val node: ChatNode, private val notifier: IChangeNotifier,
             private val store: LocalUiStore, private val presence: IPresenceTracker,
             private val log: (String) -> Unit) : IChatRepository, Closeable {

    /// Serializes mirror writes and their change-seq assignment.
    val syncRoot: Any = Any()

    /**
     * Counter value seen by the last poll that triggered a refresh. It starts at -1 so the first
     * poll refreshes unless the counter itself reads -1. Only the poller thread touches it.
     */
    private var lastCounter: Long = -1
    /**
     * Held across load and apply, so refreshes from the constructor, the poller and outside
     * callers never interleave.
     */
    private val refreshLock = Any()

    @Volatile private var users: Map<String, User> = emptyMap()
    @Volatile private var channels: Map<String, Channel> = emptyMap()
    @Volatile private var posts: Map<String, Post> = emptyMap()
    /**
     * Posts grouped by channel id, each list sorted by createAt and then by id. It is rebuilt on
     * every apply.
     */
    @Volatile private var byChannel: Map<String, List<Post>> = emptyMap()
    /**
     * Replaced only when the JSON signature of the loaded network list differs from the last
     * published one.
     */
    @Volatile var networks: List<NetworkInfo> = emptyList()
        private set

    /// Last published signature per entity key; seqs change only when content changes.
    private val signatures: HashMap<String, String> = HashMap()

    /// Deleted channels and posts, newest last, capped at MaxTombstones.
    @Volatile private var tombstones: List<Tombstone> = emptyList()

    /**
     * This device's person id, read from the node each time so it follows a pairing. It is
     * compared against member ids, channel members and post authors throughout.
     */
    val meId: String get() = Ids.of(node.myPersonHash)

    /**
     * One thread, so polls never overlap. It is a daemon so it does not keep the JVM alive.
     */
    private val poller: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ui-mirror").apply { isDaemon = true } }

    /**
     * Both refresh and the first apply run during construction, so store, notifier and presence
     * must already be usable when a Mirror is created.
     */
    init {
        // Readers get a full snapshot as soon as the constructor returns.
        refresh() // populate synchronously before polling starts
        // Fixed delay: each poll starts 250 ms after the previous one finished, so a slow refresh
        // never causes a backlog of runs.
        poller.scheduleWithFixedDelay({ poll() }, 250, 250, TimeUnit.MILLISECONDS)
    }

    /**
     * Stops polling; the last published snapshot stays readable.
     */
    override fun close() { poller.shutdownNow() }

    /**
     * Exceptions are caught because a scheduled task that throws stops being rescheduled.
     * lastCounter is set before refresh, so a failed refresh runs again only when the counter next
     * changes.
     */
    private fun poll() {
        try {
            val c = node.changeCounter()
            if (c != lastCounter) { lastCounter = c; refresh() }
        } catch (e: Exception) { log("[UI] mirror refresh failed: ${e.message}") }
    }

    /// Rebuild the mirror from the chat database + local ui store, then raise a change for whatever differs.
    fun refresh() {
        // Holding one lock for both steps keeps an older snapshot from being applied after a newer
        // one.
        synchronized(refreshLock) {
            // load sees one database view through node.read; apply runs after the read returns.
            val snapshot = node.read { db -> load(db) }
            apply(snapshot)
        }
    }

    // ── Loading ──────────────────────────────────────────────────────────────

    private class Snapshot(
        val users: LinkedHashMap<String, User>,
        val channels: LinkedHashMap<String, Channel>,
        val posts: LinkedHashMap<String, Post>,
        val networks: List<NetworkInfo>,
        val filesToFetch: List<Pair<ByteArray, Long>>,
        val emojiSignature: String)

    /**
     * One KeySuccession row as ids: within a network, the old key hash was replaced by the new
     * one.
     */
    private class Succession(val network: String, val old: String, val new: String)

    /**
     * Order matters. Users exist before names and successions are applied. Networks produce facts
     * before channels use them. Channels exist before posts are filtered by channel. Reactions are
     * grouped before posts attach them. System posts are added before orphaned replies are
     * removed.
     */
    private fun load(db: DagDatabase): Snapshot {
        val users = LinkedHashMap<String, User>()
        /**
         * LEFT JOIN so users without a profile row still appear, with an unnamed name from
         * Ids.unnamed.
         */
        db.queryEach("SELECT u.PublicKeyHash, p.Username, p.FirstName, p.LastName, p.CustomStatus, p.AvatarFileHash FROM User u LEFT JOIN UserProfile p ON p.PublicKeyHash = u.PublicKeyHash", NoArgs) { r ->
            val hash = r.blobOrNull("PublicKeyHash")!!
            // A 64-byte avatar value is split into two 32-byte halves for Ids.fileId. Any other
            // length leaves the user without an avatar.
            val avatar = r.blobOrNull("AvatarFileHash")
            val id = Ids.of(hash)
            // Status falls back to an empty string. Every user carries the same locked name
            // fields.
            users[id] = User(id, Ids.unnamed(hash), customStatus = r.strOrNull("CustomStatus") ?: "",
                avatarFileId = if (avatar != null && avatar.size == 64) Ids.fileId(avatar.copyOfRange(0, 32), avatar.copyOfRange(32, 64)) else null,
                lockedFields = LockedNameFields)
        }
        // Per-network display names.
        db.queryEach("SELECT NetworkIdHash, UserHash, Username, FirstName, LastName FROM MemberName", NoArgs) { r ->
            val id = Ids.of(r.blobOrNull("UserHash")!!)
            // Names for hashes that have no User row are ignored.
            val u = users[id] ?: return@queryEach
            users[id] = u.withName(Ids.of(r.blobOrNull("NetworkIdHash")!!), MemberNameView(
                r.strOrNull("Username") ?: "", r.strOrNull("FirstName") ?: "", r.strOrNull("LastName") ?: ""))
        }

        // Key replacements chain (network, old hash) to (network, current hash); follow at most 16 hops.
        // The old hash takes the current hash's name, and its avatar if it has none.
        val succ = ArrayList<Succession>()
        /**
         * All successions are collected first so that chains can be followed in memory.
         */
        db.queryEach("SELECT NetworkIdHash, OldHash, NewHash FROM KeySuccession", NoArgs) { r ->
            succ.add(Succession(Ids.of(r.blobOrNull("NetworkIdHash")!!), Ids.of(r.blobOrNull("OldHash")!!), Ids.of(r.blobOrNull("NewHash")!!)))
        }
        /**
         * For each row, follow the chain from its old hash to the latest hash in the same network.
         * Example: rows A→B and B→C in network N. Starting at A, the first hop reaches B, the
         * second reaches C, and the third finds no row and stops, so A takes C's name in N.
         */
        for (s in succ) {
            val net = s.network
            val oldId = s.old
            var cur = oldId
            var hops = 0
            // Post-increment allows at most 16 hops, which ends cycles such as A→B, B→A.
            while (hops++ < 16) {
                // Linear scan over all successions for each hop; a match needs both the network
                // and the old hash.
                val n = succ.find { it.network == net && it.old == cur } ?: break
                cur = n.new
            }
            val oldUser = users[oldId]
            val curUser = users[cur]
            val newName = curUser?.names?.get(net)
            // Applies only when the chain moved and both users and the current name in that
            // network exist.
            if (cur != oldId && oldUser != null && curUser != null && newName != null) {
                val upgraded = oldUser.withName(net, newName)
                // The old user keeps its own avatar if it has one and otherwise takes the current
                // user's.
                users[oldId] = upgraded.copy(avatarFileId = oldUser.avatarFileId ?: curUser.avatarFileId)
            }
        }

        // A former member whose username is held by a current member or owner is shown unnamed,
        // unless that former hash was replaced by a newer key.
        val replaced = succ.map { "${it.network}/${it.old}" }.toHashSet()
        /**
         * Selects member names whose holder is not current (no ACL entry with Perms >= 0 and not
         * an owner) while another holder of the same username in that network is current.
         */
        db.queryEach("SELECT m.NetworkIdHash, m.UserHash FROM MemberName m WHERE NOT (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = m.NetworkIdHash AND a.UserHash = m.UserHash AND a.Perms >= 0) OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = m.NetworkIdHash AND o.UserHash = m.UserHash)) AND EXISTS (SELECT 1 FROM MemberName c WHERE c.NetworkIdHash = m.NetworkIdHash AND c.Username = m.Username AND c.UserHash <> m.UserHash AND (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = c.NetworkIdHash AND a.UserHash = c.UserHash AND a.Perms >= 0) OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = c.NetworkIdHash AND o.UserHash = c.UserHash)))", NoArgs) { r ->
            val net = Ids.of(r.blobOrNull("NetworkIdHash")!!)
            val h = r.blobOrNull("UserHash")!!
            val id = Ids.of(h)
            // Replaced keys are skipped because they carry their successor's name on purpose;
            // unnaming them would undo the succession step.
            if ("$net/$id" in replaced) return@queryEach
            // Only the per-network name changes; names in other networks are kept.
            users[id]?.let { users[id] = it.withName(net, MemberNameView(Ids.unnamed(h), "", "")) }
        }

        // Whether this device's identity is read-only.
        val readOnlyDevice = (db.queryFirst("SELECT Value FROM LocalState WHERE Key = 'identity-readonly'", NoArgs) { it.longOf("Value") } ?: 0L) == 1L

        // Networks with their members.
        val networks = ArrayList<NetworkInfo>()
        // Per-network facts used when deriving channels.
        class Facts(val def: Int, val owners: Set<String>, val acl: Map<String, Int>)
        /**
         * Per-network defaults, owners and raw ACL, keyed by network id, so the channel pass can
         * reuse them without more queries.
         */
        val facts = HashMap<String, Facts>()
        class RawNetwork(val id: ByteArray, val name: String, val default: Int, val hasKey: Boolean)
        val rawNetworks = ArrayList<RawNetwork>()
        /**
         * Only live networks. HasKey is 1 when an EpochKey row exists for the network's current
         * key id. A missing display name becomes "(unnamed)".
         */
        db.queryEach("SELECT n.IdHash, n.DisplayName, n.DefaultPerms, EXISTS (SELECT 1 FROM EpochKey k WHERE k.ScopeId = n.IdHash AND k.KeyId = n.CurrentKeyId) AS HasKey FROM Network n WHERE n.IsDeleted = 0", NoArgs) { r ->
            rawNetworks.add(RawNetwork(r.blobOrNull("IdHash")!!, r.strOrNull("DisplayName") ?: "(unnamed)",
                r.longOf("DefaultPerms").toInt(), r.longOf("HasKey") == 1L))
        }
        /**
         * Each network needs its own owner, ACL and suspension queries.
         */
        for (n in rawNetworks) {
            val id = n.id
            val def = n.default
            val owners = LinkedHashSet<String>()
            db.queryEach("SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?", arrayOf(id)) { r -> owners.add(Ids.of(r.blobOrNull("UserHash")!!)) }
            val acl = LinkedHashMap<String, Int>(); val denied = LinkedHashMap<String, Int>()
            // A negative Perms value marks a non-member entry. Denied holds the denied bits kept
            // apart from the grants.
            db.queryEach("SELECT UserHash, Perms, Denied FROM NetworkACL WHERE NetworkIdHash = ?", arrayOf(id)) { r ->
                val u = Ids.of(r.blobOrNull("UserHash")!!)
                acl[u] = r.longOf("Perms").toInt(); denied[u] = r.longOf("Denied").toInt()
            }
            // Members with an active suspension.
            val suspended = suspensionsLocked(db, id).mapTo(HashSet()) { Ids.of(it.first) }
            // Members are ACL users with Perms >= 0 plus all owners. The set union collapses an
            // owner who also has an ACL row into one entry.
            val members = ArrayList<NetworkMember>()
            for (u in (acl.filterValues { it >= 0 }.keys + owners)) {
                val owner = u in owners
                // Owners get 255. Others get their effective permissions with bit 128 cleared; for
                // example, effective 385 (256+128+1) becomes 257. The granted value is shown as at
                // least 0.
                members.add(NetworkMember(u, if (owner) 255 else (effective(def, acl[u], denied[u]) and (1 shl 7).inv()), owner, u in suspended, maxOf(0, acl[u] ?: 0), denied[u] ?: 0))
            }
            val networkId = Ids.of(id)
            // If this device is no longer a member, find who put it out.
            val mine = members.find { it.id == meId }
            // Queried only when this device is not among the members: the actor of the latest
            // member_out event whose target is this person.
            val outBy = if (mine == null) db.queryFirst("SELECT Actor FROM SystemEvent WHERE NetworkIdHash = ? AND Kind = 'member_out' AND Target = ? ORDER BY Timestamp DESC LIMIT 1", arrayOf(id, Ids.bytes(meId))) { it.blobOrNull("Actor") } else null
            // Facts and the NetworkInfo entry are added together, so a network found in facts is
            // also in networks.
            facts[networkId] = Facts(def, owners, acl)
            // True when this hash was replaced by a newer key in this network.
            val succeeded = { u: String -> succ.any { it.network == networkId && it.old == u } }
            // Members are sorted by id. The last argument lists denied users: ACL entries with
            // negative Perms that are neither owners nor replaced keys, sorted.
            networks.add(NetworkInfo(networkId, n.name,
                mine?.perms ?: 0, mine?.isOwner ?: false, n.hasKey, mine?.suspended ?: false,
                def, members.sortedBy { it.id }, readOnlyDevice, outBy != null, outBy?.let { Ids.of(it) },
                // Denied entries that are neither owners nor replaced keys.
                acl.filter { (u, p) -> p < 0 && u !in owners && !succeeded(u) }.keys.sorted()))
        }

        // Channels of live networks, with their members, access lists and this user's permissions.
        val channels = LinkedHashMap<String, Channel>()
        class RawChannel(val id: ByteArray, val network: ByteArray, val name: String, val display: String, val purpose: String,
                         val type: Int, val default: Int, val created: Long)
        val rawChannels = ArrayList<RawChannel>()
        /**
         * Channels whose own row or whose network is deleted are left out here. Their posts are
         * then dropped because the channel lookup fails.
         */
        db.queryEach("SELECT c.IdHash, c.NetworkIdHash, c.Name, c.DisplayName, c.Purpose, c.Type, c.DefaultPerms, c.TimestampChanged FROM Channel c JOIN Network n ON n.IdHash = c.NetworkIdHash WHERE c.IsDeleted = 0 AND n.IsDeleted = 0", NoArgs) { r ->
            rawChannels.add(RawChannel(r.blobOrNull("IdHash")!!, r.blobOrNull("NetworkIdHash")!!, r.strOrNull("Name") ?: "",
                r.strOrNull("DisplayName") ?: "", r.strOrNull("Purpose") ?: "", r.longOf("Type").toInt(),
                r.longOf("DefaultPerms").toInt(), r.longOf("TimestampChanged")))
        }
        for (raw in rawChannels) {
            val network = Ids.of(raw.network)
            // Skips a channel whose network has no facts.
            val f = facts[network] ?: continue
            val channelAcl = LinkedHashMap<String, Int>(); val channelDenied = LinkedHashMap<String, Int>()
            db.queryEach("SELECT UserHash, Perms, Denied FROM ChannelACL WHERE ChannelIdHash = ?", arrayOf(raw.id)) { ca ->
                val u = Ids.of(ca.blobOrNull("UserHash")!!)
                channelAcl[u] = ca.longOf("Perms").toInt(); channelDenied[u] = ca.longOf("Denied").toInt()
            }
            // Cannot fail once the facts check passed, since both come from the same network loop.
            val info = networks.first { it.id == network }
            val memberHashes = info.members.map { it.id }.toHashSet()
            // Network channels (type 3) hold their followers, or every network member when mandatory.
            val followers = LinkedHashSet<String>()
            // Only type-3 channels can be mandatory. A null IsMandatory counts as optional.
            val mandatory = raw.type == 3 && (db.queryFirst("SELECT IsMandatory FROM Channel WHERE IdHash = ?", arrayOf(raw.id)) { ir -> ir.longOf("IsMandatory") } ?: 0L) == 1L
            if (mandatory) {
                for (m in info.members) followers.add(m.id)
            } else if (raw.type == 3) {
                db.queryEach("SELECT UserHash FROM ChannelFollow WHERE ChannelIdHash = ? AND IsFollowing = 1", arrayOf(raw.id)) { fr -> followers.add(Ids.of(fr.blobOrNull("UserHash")!!)) }
            }
            // Type-3 members are followers who are still network members. Other types take channel
            // ACL entries with Perms >= 0.
            val memberIds = if (raw.type == 3) followers.filter { it in memberHashes } else channelAcl.filter { it.value >= 0 }.keys.toList()
            // A conversation that grants access to someone outside the network is read-only.
            val readOnly = DagChannelKind.isConversation(raw.type) && channelAcl.any { it.value >= 0 && it.key !in memberHashes }
            // TreeMap keeps members sorted by id, so the channel's signature does not depend on
            // query order.
            val members = TreeMap<String, String>()
            for (u in memberIds) {
                val networkOwner = u in f.owners
                val perms = effective(raw.default, channelAcl[u], channelDenied[u])
                // Network owners and holders of bit 128 or bit 16 are listed as channel_admin.
                members[u] = if (networkOwner || DagPerms.has(perms, 128) || DagPerms.has(perms, 16)) "channel_admin" else "channel_user"
            }
            // Network channels are keyed by the network's epoch, other channels by their own.
            val scope = if (raw.type == 3) raw.network else raw.id
            // Conversations are readable when this person is a channel member. Others need an
            // EpochKey row at the current key id of the scope. Both placeholders take the same
            // scope bytes: the network for type 3, the channel otherwise.
            val readable = if (DagChannelKind.isConversation(raw.type)) members.containsKey(meId)
                else db.queryFirst("SELECT 1 FROM EpochKey k WHERE k.ScopeId = ? AND k.KeyId = " + (if (raw.type == 3) "(SELECT CurrentKeyId FROM Network WHERE IdHash = ?)" else "(SELECT CurrentKeyId FROM Channel WHERE IdHash = ?)"), arrayOf(scope, scope)) { true } ?: false
            // A channel is stale when its key scope has a StaleScope row.
            val stale = db.queryFirst("SELECT 1 FROM StaleScope WHERE ScopeId = ?", arrayOf(scope)) { true } ?: false
            val isOwner = meId in f.owners
            val member = if (raw.type == 3) memberHashes.contains(meId) else members.containsKey(meId)
            // Owners get 511. For type 3, membership means network membership, not following.
            // Non-members get 0.
            val myPerms = if (isOwner) 511 else if (member) effective(raw.default, channelAcl[meId], channelDenied[meId]) else 0
            // Admin power overrides the single-bit checks in the flags below.
            val admin = isOwner || DagPerms.has(myPerms, 128)
            val id = Ids.of(raw.id)
            val aclView = TreeMap<String, IntArray>()
            // Covers both members and ACL-only entries. Each entry is [granted clipped at 0,
            // denied bits].
            for (u in (memberIds + channelAcl.keys)) aclView[u] = intArrayOf(maxOf(0, channelAcl[u] ?: 0), channelDenied[u] ?: 0)
            // The two flags built on bits 1 and 256 also need the channel to be readable and not
            // read-only. The bit-16 flag is never set for conversations. The other flags depend
            // only on admin or their bit.
            channels[id] = Channel(id, raw.name, raw.display, typeOf(raw.type), raw.purpose,
                members, raw.created, 0L, network, readable, myPerms,
                readable && !readOnly && (admin || DagPerms.has(myPerms, 1)),
                readable && !readOnly && (admin || DagPerms.has(myPerms, 256)),
                aclView,
                admin || DagPerms.has(myPerms, 8),
                !DagChannelKind.isConversation(raw.type) && (admin || DagPerms.has(myPerms, 16)),
                admin || DagPerms.has(myPerms, 32),
                stale, readOnly, mandatory,
                raw.default)
        }

        /**
         * Deleted reactions are excluded.
         */
        val reactions = HashMap<String, List<Reaction>>()
        /**
         * Post id → emoji → user ids. The TreeSet sorts users and drops duplicate reactions by the
         * same user.
         */
        val byPost = LinkedHashMap<String, HashMap<String, TreeSet<String>>>()
        db.queryEach("SELECT PostId, Reaction, UserHash FROM Reaction WHERE IsDeleted = 0", NoArgs) { r ->
            byPost.getOrPut(Ids.of(r.blobOrNull("PostId")!!)) { HashMap() }.getOrPut(r.strOrNull("Reaction") ?: "") { TreeSet() }.add(Ids.of(r.blobOrNull("UserHash")!!))
        }
        /**
         * Emoji sorted by key so the post signature does not depend on query order.
         */
        for ((postId, byEmoji) in byPost) reactions[postId] = byEmoji.entries.sortedBy { it.key }.map { Reaction(it.key, it.value) }

        val posts = LinkedHashMap<String, Post>()
        /**
         * Files to auto-fetch, as (hash, size) pairs; apply fetches those no larger than
         * AutoFetchBytes.
         */
        val fetch = ArrayList<Pair<ByteArray, Long>>()
        db.queryEach("SELECT Id, ChannelIdHash, UserHash, Message, RootId, InlineReplyTo, SystemMessage, CreateAt, UpdateAt, IsPinned, IsEdited, Attachments FROM Post WHERE IsDeleted = 0", NoArgs) { r ->
            val id = Ids.of(r.blobOrNull("Id")!!)
            val channelId = Ids.of(r.blobOrNull("ChannelIdHash")!!)
            val chan = channels[channelId] ?: return@queryEach   // post whose channel is deleted (or unknown): drop
            // Attachment files are queued here, only for posts whose channel survived.
            val attachments = parseAttachments(r.strOrNull("Attachments"), fetch)
            val message = r.strOrNull("Message") ?: ""
            val authorId = Ids.of(r.blobOrNull("UserHash")!!)
            // Mentions are resolved by the username in the channel's network, then by the unnamed
            // form of the hash, and otherwise by "unknown".
            posts[id] = Post(id, channelId, authorId,
                Mentions.decode(message) { h -> users[h]?.inNetwork(chan.networkId)?.username
                    ?: Ids.bytes(h)?.let { Ids.unnamed(it) } ?: "unknown" },
                r.blobOrNull("RootId")?.let { Ids.of(it) }, r.blobOrNull("InlineReplyTo")?.let { Ids.of(it) },
                Mentions.references(message), null, r.longOf("CreateAt"), r.longOf("UpdateAt"),
                r.longOf("IsPinned") == 1L, r.longOf("IsEdited") == 1L, reactions[id] ?: emptyList(), attachments)
        }
        // System events and suspensions become posts in their channels.
        addSystemMessages(db, users, channels, posts)
        // Drop replies whose root post is not present.
        val orphaned = posts.values.filter { it.rootId != null && !posts.containsKey(it.rootId) }.map { it.id }
        /**
         * Replies are removed when their root is missing, whether it was deleted or dropped along
         * with its channel.
         */
        for (o in orphaned) posts.remove(o)
        /**
         * Avatars are queued with size 0, so they always fall under the auto-fetch limit.
         */
        for (u in users.values) Ids.parseFileId(u.avatarFileId)?.let { fetch.add(it.first to 0L) }
        /**
         * One signature string covers custom emoji and typing entries, so a change to either
         * advances the notifier once in apply.
         */
        val emoji = StringBuilder()
        db.queryEach("SELECT NetworkIdHash, Name, FileId, IsDeleted FROM CustomEmoji ORDER BY NetworkIdHash, Name", NoArgs) { r ->
            // Signature over custom emoji, including their network and deleted state.
            emoji.append(hex(r.blobOrNull("NetworkIdHash")!!)).append(r.strOrNull("Name"))
                .append(hex(r.blobOrNull("FileId")!!)).append(r.longOf("IsDeleted")).append(';')
            // Only live emoji are fetched, by the first 32 bytes of their file id. Deleted ones
            // still count in the signature.
            if (r.longOf("IsDeleted") == 0L) fetch.add(r.blobOrNull("FileId")!!.copyOfRange(0, 32) to 0L)
        }
        /**
         * Typing entries are marked with "|t" so their text cannot be confused with emoji entries.
         */
        db.queryEach("SELECT SignerHash, Value, CreatedAt FROM SharedDictionary WHERE Topic = ?", arrayOf(ChatNode.TypingTopic)) { r ->
            emoji.append("|t").append(hex(r.blobOrNull("SignerHash")!!)).append(hex(r.blobOrNull("Value")!!)).append(r.longOf("CreatedAt"))
        }
        /**
         * Users and networks are returned as built here; seqs are assigned later in apply.
         */
        return Snapshot(users, channels, posts, networks, fetch, emoji.toString())
    }

    /// Adds system posts for recorded system events and for active suspensions.
    private fun addSystemMessages(db: DagDatabase, users: Map<String, User>, channels: Map<String, Channel>, posts: MutableMap<String, Post>) {
        // One SystemEvent row. The node id and seq together give the event's stable identity.
        class Event(val node: ByteArray, val seq: Long, val network: ByteArray, val channel: ByteArray?, val kind: String,
                    val actor: ByteArray, val target: ByteArray?, val detail: String, val ts: Long)
        // A missing hash reads as "someone". Otherwise the name is "@" plus the username in that
        // network, or the unnamed form of the hash.
        fun name(net: String, h: ByteArray?): String {
            if (h == null) return "someone"
            return "@${users[Ids.of(h)]?.inNetwork(net)?.username ?: Ids.unnamed(h)}"
        }
        // Bolds a value and escapes asterisks, so "a*b" becomes "**a\*b**".
        fun quote(s: String) = "**${s.replace("*", "\\*")}**"
        // Detail holds comma-separated base64 hashes. Empty pieces are skipped, and each remaining
        // hash is named and joined with ", ".
        fun owners(e: Event, net: String) = e.detail.split(',').filter { it.isNotEmpty() }.joinToString(", ") { name(net, unb64(it)) }
        // Events without a channel go to the network's first network channel.
        val defaultChannel = HashMap<String, String?>()
        // The cache also stores null, found through containsKey, so a network with no type-3
        // channel is queried only once. The earliest such channel by rowid is used.
        fun defaultChannelOf(network: ByteArray): String? {
            val key = Ids.of(network)
            if (!defaultChannel.containsKey(key)) {
                val id = db.queryFirst("SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND Type = 3 AND IsDeleted = 0 ORDER BY rowid LIMIT 1", arrayOf(network)) { it.blobOrNull("IdHash") }
                defaultChannel[key] = id?.let { Ids.of(it) }
            }
            return defaultChannel[key]
        }
        // The post is dropped when there is no target channel or the target is not in the loaded
        // channels, for example when it is deleted.
        fun add(idSeed: String, network: ByteArray, channel: ByteArray?, actor: ByteArray, timestamp: Long, message: String) {
            val target = if (channel == null) defaultChannelOf(network) else Ids.of(channel)
            if (target == null || !channels.containsKey(target)) return
            // The id is a hash of the seed, so the same event keeps the same post id across
            // refreshes. apply then finds its creation seq already stored and does not notify
            // again.
            val id = Ids.of(Hashes.id("system/$idSeed".toByteArray()).copyOfRange(0, 16))
            // The actor is the post's author. Create and update times are both the event time.
            posts[id] = Post(id, target, Ids.of(actor), message, type = "system_event", createAt = timestamp, updateAt = timestamp)
        }

        val events = ArrayList<Event>()
        db.queryEach("SELECT * FROM SystemEvent", NoArgs) { r ->
            events.add(Event(r.blobOrNull("NodeId")!!, r.longOf("Seq"), r.blobOrNull("NetworkIdHash")!!, r.blobOrNull("ChannelIdHash"),
                r.strOrNull("Kind") ?: "", r.blobOrNull("Actor")!!, r.blobOrNull("Target"), r.strOrNull("Detail") ?: "", r.longOf("Timestamp")))
        }
        for (e in events) {
            val net = Ids.of(e.network)
            val d = e.detail
            // Two-part details are "old\nnew". The renaming kinds need exactly two parts, and some
            // also need a non-empty first part.
            val p = d.split('\n')
            // Unknown kinds, and details that fail these checks, give null, and the event is
            // skipped.
            val text = when (e.kind) {
                "account_seized" -> "${name(net, e.actor)} took over their account from another of their devices. Their other device can no longer post or read anything new. If you didn't expect this, check with them in person."
                "owner_key_replaced" -> if (e.channel != null) "${name(net, e.target)} is now on a new device (moved there by the network's root key). Anything sent here from now on goes to the new device. If you didn't expect this, check with them in person."
                    else "The network's root key moved ${name(net, e.target)} (an owner) to a new device."
                "member_key_replaced" -> if (e.channel != null) "${name(net, e.target)} is now on a new device (set up by ${name(net, e.actor)}, an owner of this network). Anything sent here from now on goes to the new device. If you didn't expect this, check with them in person."
                    else { if (p.size == 2 && p[0].isNotEmpty()) "${name(net, e.actor)} moved @${p[0]} to a new device; they are now @${p[1]}." else "${name(net, e.actor)} moved ${name(net, e.target)} to a new device." }
                "member_joined" -> if (e.target?.contentEquals(e.actor) == true) "${name(net, e.target)} joined the network." else "${name(net, e.target)} joined the network, added by ${name(net, e.actor)}."
                "member_removed" -> "${name(net, e.actor)} removed ${name(net, e.target)} from the network."
                "member_named" -> { if (p.size == 2 && p[0].isNotEmpty()) "${name(net, e.actor)} renamed @${p[0]} to @${p[1]}." else null }
                "channel_created" -> "${name(net, e.actor)} created the channel."
                "channel_archived" -> "${name(net, e.actor)} archived the channel."
                "channel_renamed" -> { if (p.size == 2) "${name(net, e.actor)} renamed the channel from ${quote(p[0])} to ${quote(p[1])}." else null }
                "network_renamed" -> "${name(net, e.actor)} renamed the network to ${quote(d)}."
                "channel_purpose" -> if (d.isEmpty()) "${name(net, e.actor)} removed the channel purpose." else "${name(net, e.actor)} set the channel purpose to: $d"
                "channel_restricted_posting" -> "${name(net, e.actor)} made this channel read-only for most members."
                "channel_open_posting" -> "${name(net, e.actor)} let everyone post here."
                "channel_joined" -> "${name(net, e.actor)} joined the channel."
                "channel_left" -> "${name(net, e.actor)} left the channel."
                "channel_member_added" -> "${name(net, e.actor)} added ${name(net, e.target)} to the channel."
                "channel_member_removed" -> "${name(net, e.actor)} removed ${name(net, e.target)} from the channel."
                "root_replaced_by_owners" -> "A majority of the owners (${owners(e, net)}) replaced the network's root key."
                "owner_quorum_on" -> "The network's root key now lets a majority of owners replace it if it is ever lost."
                "owner_quorum_off" -> "The network's root key no longer lets owners replace it."
                "owners_changed" -> "The network's root key set its owners: ${owners(e, net)}."
                "channel_mandatory" -> "${name(net, e.actor)} made this a channel everyone in the network is in."
                "channel_optional" -> "${name(net, e.actor)} made this channel optional to join."
                "member_reinstated" -> "${name(net, e.actor)} reinstated ${name(net, e.target)}."
                "member_left" -> "${name(net, e.target)} left the network."
                "channel_member_left" -> "${name(net, e.target)} left the channel."
                else -> null
            } ?: continue
            // The seed is the hex node id plus "/" plus the seq.
            add(hex(e.node) + "/" + e.seq, e.network, e.channel, e.actor, e.ts, text)
        }
        // One notice per active suspension.
        val networks = ArrayList<ByteArray>()
        // Only live networks get suspension notices.
        db.queryEach("SELECT IdHash FROM Network WHERE IsDeleted = 0", NoArgs) { n -> networks.add(n.blobOrNull("IdHash")!!) }
        for (net in networks) {
            // Only suspensions that no later reinstatement lifted.
            for ((h, ts, reason) in suspensionsLocked(db, net)) {
                val userName = users[Ids.of(h)]?.inNetwork(Ids.of(net))?.username ?: Ids.unnamed(h)
                // The notice wording changes when the suspended hash has since been replaced by a
                // newer key in this network.
                val superseded = db.queryFirst("SELECT 1 FROM KeySuccession WHERE NetworkIdHash = ? AND OldHash = ?", arrayOf(net, h)) { true } ?: false
                val notice = if (superseded) "@$userName's old key was suspended: $reason. (That key has since been replaced; the new one is not suspended.)" else "@$userName was suspended: $reason. An owner can reinstate them."
                // The seed includes network, user and start time, so each suspension keeps one
                // stable post. With no channel it goes to the default channel, and the suspended
                // user is the author.
                add("suspended/" + hex(net) + "/" + hex(h) + "/" + ts, net, null, h, ts, notice)
            }
        }
    }

    companion object {
        /**
         * Files larger than 8 MiB are not fetched automatically.
         */
        private const val AutoFetchBytes = 8L * 1024 * 1024
        /**
         * Only the newest 5000 tombstones are kept.
         */
        private const val MaxTombstones = 5000
        /**
         * Shared empty argument array for queries that take no parameters.
         */
        private val NoArgs = arrayOf<Any>()
        /**
         * 0→"D", 1→"G", 2→"P", anything else→"O". generateNotifications treats "D" and "G" as
         * direct conversations.
         */
        fun typeOf(kind: Int) = when (kind) { 0 -> "D"; 1 -> "G"; 2 -> "P"; else -> "O" }

        /// Name fields reported as locked on every user.
        private val LockedNameFields = listOf("first_name", "last_name", "username")

        /// Effective permissions from defaults, granted bits (negative counts as none) and denied bits.
        private fun effective(networkDefault: Int, acl: Int?, denied: Int?) =
            DagPerms.effective(networkDefault, maxOf(0, acl ?: 0).toLong(), (denied ?: 0).toLong())

        /// Suspensions in one network that no later reinstatement has lifted.
        private fun suspensionsLocked(db: DagDatabase, network: ByteArray) = ArrayList<Triple<ByteArray, Long, String>>().also { result ->
            db.queryEach("SELECT s.UserHash, s.FromTs, s.Reason FROM Suspension s WHERE s.NetworkIdHash = ? AND NOT EXISTS (SELECT 1 FROM Reinstatement r WHERE r.NetworkIdHash = s.NetworkIdHash AND r.UserHash = s.UserHash AND r.Timestamp > s.FromTs)", arrayOf(network)) {
                // A reinstatement lifts a suspension only with a timestamp strictly after FromTs;
                // an equal timestamp leaves it active.
                result.add(Triple(it.blobOrNull("UserHash")!!, it.longOf("FromTs"), it.strOrNull("Reason") ?: ""))
            }
        }

        /// Decode attachment metadata (at most 20) and queue each file for fetching.
        private fun parseAttachments(json: String?, fetch: MutableList<Pair<ByteArray, Long>>): List<Attachment> {
            // Null or empty JSON means no attachments.
            if (json.isNullOrEmpty()) return emptyList()
            // Any parse failure, such as a missing id or key or bad base64, gives an empty list.
            // Files already queued in fetch stay queued.
            return try {
                val output = ArrayList<Attachment>()
                for (item in JsonNode.parse(json)!!.asArray()) {
                    val id = Base64.getDecoder().decode(item!!.get("id")!!.string); val key = Base64.getDecoder().decode(item.get("key")!!.string)
                    // Entries whose id or key is not exactly 32 bytes are skipped and not counted.
                    if (id.size != 32 || key.size != 32) continue
                    // A missing size counts as 0, which always passes the auto-fetch limit.
                    val size = item.get("size")?.long ?: 0L
                    fetch.add(id to size)
                    output.add(Attachment(Ids.fileId(id, key), item.get("name")?.string ?: "file", item.get("type")?.string ?: "application/octet-stream", size))
                    // The check comes after the add, so the 20th valid entry is kept and queued
                    // before the loop stops.
                    if (output.size >= 20) break
                }
                output
            } catch (_: Exception) { emptyList() }
        }

        /// Attachments as stored on posts: JSON with the file hash, key, name, type and size.
        fun attachmentsJson(attachments: Iterable<Attachment>): String {
            // Writes the same id, key, name, type and size fields that parseAttachments reads.
            val arr = JsonArray()
            for (attachment in attachments) {
                // Attachments whose fileId does not parse are left out.
                val (id, key) = Ids.parseFileId(attachment.fileId) ?: continue
                arr.add(JsonObject().apply {
                    set("id", Base64.getEncoder().encodeToString(id)); set("key", Base64.getEncoder().encodeToString(key))
                    set("name", attachment.name); set("type", attachment.contentType); set("size", attachment.size)
                })
            }
            return arr.toJsonString()
        }
    }

    /**
     * Two entities count as the same when their JSON forms are equal strings.
     */
    private fun signature(entity: Any): String = WebJson.write(entity)

    /// Publish the snapshot: assign change seqs to what changed, tombstones to what went away, then notify about new posts.
    private fun apply(s: Snapshot) {
        // Posts to notify about are collected under syncRoot, and notifications are raised after
        // it is released.
        val notify = ArrayList<Post>()
        synchronized(syncRoot) {
            // The store's initialized flag is false only until the first apply finishes below.
            val firstRun = !store.read { it.initialized }

            val u = LinkedHashMap<String, User>()
            // Each user keeps its previous seq when its content is unchanged.
            for (x in s.users.values) u[x.id] = stamp("u:" + x.id, x, users[x.id]?.updateSeq) { y, seq -> y.copy(updateSeq = seq) }
            val c = LinkedHashMap<String, Channel>()
            for (x in s.channels.values) c[x.id] = stamp("c:" + x.id, x, channels[x.id]?.updateSeq) { y, seq -> y.copy(updateSeq = seq) }
            // Channels present before but missing now get a tombstone.
            for (gone in channels.keys.filterNot { c.containsKey(it) }) tomb("channel", gone)
            val p = LinkedHashMap<String, Post>()
            for (x in s.posts.values) {
                // Each post gets a creation seq the first time it is seen.
                val known = store.read { it.postCreateSeq.containsKey(x.id) }
                val order = if (known) store.read { it.postCreateSeq[x.id]!! }
                    else store.mutate { d -> val seq = notifier.advance(); d.postCreateSeq[x.id] = seq; seq }
                val y = stamp("p:" + x.id, x.copy(createSeq = order), posts[x.id]?.updateSeq) { z, seq -> z.copy(updateSeq = seq) }
                p[x.id] = y
                // Notifications are raised only for posts seen for the first time, not during the
                // first import, and not for this person's own posts.
                if (!known && !firstRun && x.userId != meId) notify.add(y)
            }
            for (gone in posts.keys.filterNot { p.containsKey(it) }) tomb("post", gone)

            // Each map is published as a whole new object.
            users = u; channels = c; posts = p
            // Posts with the same createAt are ordered by their id string.
            byChannel = p.values.groupBy { it.channelId }.mapValues { (_, list) -> list.sortedWith(compareBy<Post> { it.createAt }.thenComparator { x, y -> x.id.compareTo(y.id) }) }

            // Any change to emoji or typing entries advances the notifier once, without giving a
            // seq to any entity.
            if (signatures["emoji"] != s.emojiSignature) { signatures["emoji"] = s.emojiSignature; notifier.advance() }
            // Publish networks only when their signature changes.
            val networkSig = signature(s.networks)
            // The networks list is replaced only when its signature changed.
            if (signatures["networks"] != networkSig) { signatures["networks"] = networkSig; networks = s.networks.toList(); notifier.advance() }

            // On the first import, every existing channel counts as read.
            if (firstRun) store.mutate { d -> d.initialized = true
                // Runs after every seq for this snapshot was taken, so notifier.current covers all
                // existing posts and every channel starts fully read.
                for (ch in channels.values) channelState(d, ch.id).lastReadSeq = notifier.current
                true }
        }

        // Only regular posts notify: system posts have type "system_event". They are handled in
        // creation order.
        for (post in notify.filter { it.type == null }.sortedBy { it.createAt }) generateNotifications(post)
        // Fetch referenced files up to the auto-fetch size.
        for ((id, size) in s.filesToFetch) if (size <= AutoFetchBytes) wantFile(id)
    }

    /// Keeps the previous seq while an entity's signature is unchanged; otherwise takes a new one.
    private fun <T : Any> stamp(key: String, entity: T, previousSeq: Long?, withSeq: (T, Long) -> T): T {
        // The signature is taken with seq 0 so the seq itself never affects the comparison.
        val sig = signature(withSeq(entity, 0))
        // Both a previous seq and a matching signature are needed. A new entity always gets a
        // fresh seq. Example: a post at seq 7 with an unchanged signature stays at 7; after an
        // edit it takes the next notifier value.
        if (previousSeq != null && signatures[key] == sig) return withSeq(entity, previousSeq)
        signatures[key] = sig
        // The new signature is stored before the seq is taken, so the next apply compares against
        // this content.
        return withSeq(entity, notifier.advance())
    }

    /**
     * Called under syncRoot from apply.
     */
    private fun tomb(kind: String, id: String) {
        // Dropping the signature makes an entity that returns later compare as new.
        signatures.remove((if (kind == "post") "p:" else "c:") + id)
        // Each tombstone takes its own seq, so clients can fetch deletions with
        // getTombstonesSince.
        tombstones = (tombstones + Tombstone(kind, id, notifier.advance())).let {
            // Keeps only the newest entries; with 5001, the oldest one is dropped.
            if (it.size > MaxTombstones) it.subList(it.size - MaxTombstones, it.size).toList() else it }
    }

    /// Whether a current member or owner of the network holds this username.
    fun usernameTaken(networkId: String, username: String): Boolean {
        // An id that Ids.bytes cannot parse counts as not taken.
        val nf = Ids.bytes(networkId) ?: return false
        // Uses the same test for a current holder (Perms >= 0 or owner) that load uses when
        // unnaming former members.
        return node.read { db ->
            db.queryFirst("SELECT 1 FROM MemberName m WHERE m.NetworkIdHash = ? AND m.Username = ? AND (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = m.NetworkIdHash AND a.UserHash = m.UserHash AND a.Perms >= 0) OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = m.NetworkIdHash AND o.UserHash = m.UserHash))", arrayOf(nf, username)) { true } ?: false
        }
    }

    /// Ask the node to fetch a file.
    fun wantFile(hash: ByteArray) {
        // The request goes to node.keys inside node.read; the read's result is ignored.
        node.read { _ -> node.keys.want(hash, 3); true }
    }

    /// Local state for a channel, created on first use.
    private fun channelState(d: LocalUiStore.Data, channelId: String) = d.channels.getOrPut(channelId) { LocalUiStore.ChannelLocal() }

    // ── Notifications ─────────────────────────────────────────────────────────

    private val mentionRegex: Regex get() = Regex("@([a-zA-Z0-9._\\-]+)")

    /// Notifies this user of mentions, direct messages, replies to their posts and replies in followed threads.
    private fun generateNotifications(post: Post) {
        // Unknown channels and users without a name in the channel's network raise nothing.
        val channel = getChannel(post.channelId) ?: return
        val me = getUser(meId)?.inNetwork(channel.networkId) ?: return
        // For type-3 channels the member list holds followers, so a non-follower gets no
        // notification there.
        if (!channel.members.containsKey(meId)) return

        // Priority: a mention first, then a message in a "D" or "G" channel, then a reply. The
        // first match decides the kind.
        val kind = run {
            // Captured names are upper-cased with DotNetText, so matching ignores case; a name that
            // ends in dots ("@bob." closing a sentence) is also taken without them.
            val mentions = mentionRegex.findAll(post.message).flatMap { DotNetText.toUpperInvariant(it.groupValues[1]).let { n -> sequenceOf(n, n.trimEnd('.')) } }.toHashSet()
            // The user's own username, or one of the ALL, CHANNEL or EVERYONE names, counts as a
            // mention.
            if (mentions.contains(DotNetText.toUpperInvariant(me.username)) || "ALL" in mentions || "CHANNEL" in mentions || "EVERYONE" in mentions) return@run "mention"
            if ("HERE" in mentions) return@run "mention"
            if (channel.type == "D" || channel.type == "G") return@run "dm"
            // A reply counts when the inline-replied post is by this person, or when the post is
            // in a thread this person follows.
            val replyTo = post.inlineReplyTo?.let { getPost(it) }
            if (replyTo?.userId == meId) return@run "reply"
            if (post.rootId != null && isThreadFollowed(meId, post.rootId)) return@run "reply"
            null
        } ?: return

        // Line breaks become spaces and the text is trimmed. Past 140 characters it is cut and an
        // ellipsis is added.
        val preview = DotNetText.trim(post.message.replace('\n', ' ').replace('\r', ' '))
            .let { if (it.length > 140) it.substring(0, 140) + "\u2026" else it }
        // The id is "n_" plus a random UUID without dashes. The timestamp is the local clock at
        // creation.
        addNotification(Notification("n_" + UUID.randomUUID().toString().replace("-", ""),
            meId, kind, post.channelId, post.id, post.userId, preview, System.currentTimeMillis()))
    }

    // ── IChatRepository ───────────────────────────────────────────────────────

    // Users
    override fun getUsers(): Collection<User> = users.values.toList()
    override fun getUser(userId: String): User? = users[userId]
    /**
     * Strictly greater than the cursor, so a client passing its last seen seq gets only newer
     * changes.
     */
    override fun getUsersChangedSince(cursor: Long): Collection<User> = users.values.filter { it.updateSeq > cursor }
    /**
     * Profile changes do not go through this repository; the call always throws.
     */
    override fun upsertUser(user: User): User = throw UnsupportedOperationException("profiles are published as DAG commands")

    // Channels
    override fun getChannels(): Collection<Channel> = channels.values.toList()
    override fun getChannel(channelId: String): Channel? = channels[channelId]
    override fun getChannelsChangedSince(cursor: Long): Collection<Channel> = channels.values.filter { it.updateSeq > cursor }
    override fun upsertChannel(channel: Channel): Channel = throw UnsupportedOperationException("channels are DAG commands")
    override fun deleteChannel(channelId: String) = throw UnsupportedOperationException("channels are DAG commands")

    // Posts
    override fun getPost(postId: String): Post? = posts[postId]
    override fun getPosts(): Collection<Post> = posts.values.toList()
    /**
     * Returns the ordered per-channel list built in apply, or empty for an unknown channel.
     */
    override fun getChannelPosts(channelId: String): Collection<Post> = byChannel[channelId] ?: emptyList()
    /**
     * Scans all posts, in the post map's insertion order.
     */
    override fun getThreadReplies(rootId: String): Collection<Post> = posts.values.filter { it.rootId == rootId }
    override fun getPostsChangedSince(cursor: Long): Collection<Post> = posts.values.filter { it.updateSeq > cursor }
    /**
     * Includes only the tombstones still held, up to MaxTombstones.
     */
    override fun getTombstonesSince(cursor: Long): Collection<Tombstone> = tombstones.filter { it.updateSeq > cursor }
    override fun upsertPost(post: Post): Post = throw UnsupportedOperationException("posts are DAG commands")
    override fun deletePost(postId: String) = throw UnsupportedOperationException("posts are DAG commands")

    // Local read-state and per-user preferences
    override fun getUserChannelState(userId: String, channelId: String): UserChannelState = store.read { d ->
        val s = d.channels[channelId]; UserChannelState(userId, channelId, s?.lastReadSeq ?: 0, s?.favorite ?: false, s?.lastViewedAt ?: 0)
    }
    /**
     * One state per known channel. Channels with no local state report zero and false defaults.
     */
    override fun getUserChannelStates(userId: String): Collection<UserChannelState> = channels.keys.map { getUserChannelState(userId, it) }
    override fun upsertUserChannelState(state: UserChannelState): UserChannelState {
        // Creates the local entry on first use and overwrites all three fields.
        store.mutate { d -> with(channelState(d, state.channelId)) { lastReadSeq = state.lastReadSeq; favorite = state.favorite; lastViewedAt = state.lastViewedAt }; true }
        return state
    }
    /// Per-channel hidden flag, kept in the local ui store.
    fun isHidden(channelId: String) = store.read { it.hidden.contains(channelId) }
    fun setHidden(channelId: String, hidden: Boolean) {
        // Toggling a hidden flag advances the notifier, though no entity seq changes.
        store.mutate { d -> if (hidden) d.hidden.add(channelId) else d.hidden.remove(channelId) }
        notifier.advance()
    }
    /**
     * Returns a copy, so callers cannot change the store's set.
     */
    override fun getSavedPosts(userId: String): Set<String> = store.read { LinkedHashSet(it.saved) }
    /**
     * Returns the new state: false when the post was removed, true when it was added.
     */
    override fun toggleSavedPost(userId: String, postId: String): Boolean = store.mutate { d ->
        if (d.saved.remove(postId)) false else { d.saved.add(postId); true } }

    // Custom emoji
    override fun addCustomEmoji(name: String, fileId: String) = throw UnsupportedOperationException("custom emoji are added to a network")
    /**
     * Reads the database directly rather than the snapshot. Emoji of deleted networks are left
     * out, and the list is ordered by name.
     */
    override fun getCustomEmojis(): List<CustomEmoji> = node.read { db ->
        val output = ArrayList<CustomEmoji>()
        db.queryEach("SELECT e.NetworkIdHash, e.Name, e.FileId FROM CustomEmoji e JOIN Network n ON n.IdHash = e.NetworkIdHash WHERE e.IsDeleted = 0 AND n.IsDeleted = 0 ORDER BY e.Name", NoArgs) { r ->
            val h = r.blobOrNull("FileId")!!
            // The 64-byte FileId is split into two 32-byte halves for Ids.fileId.
            output.add(CustomEmoji(r.strOrNull("Name")!!, Ids.fileId(h.copyOfRange(0, 32), h.copyOfRange(32, 64)), Ids.of(r.blobOrNull("NetworkIdHash")!!))) }
        output }

    // Threads
    override fun getFollowedThreads(userId: String): Set<String> = store.read { LinkedHashSet(it.followed) }
    /**
     * Per-device: the userId argument is not used to filter.
     */
    override fun isThreadFollowed(userId: String, rootId: String): Boolean = store.read { rootId in it.followed }
    /**
     * Returns the requested state, not whether the set changed.
     */
    override fun setThreadFollow(userId: String, rootId: String, followed: Boolean): Boolean = store.mutate { d -> if (followed) d.followed.add(rootId) else d.followed.remove(rootId); followed }

    // Notifications
    override fun addNotification(notification: Notification): Notification = synchronized(syncRoot) {
        // The seq is taken under syncRoot so notification seqs follow the same order as the other
        // mirror writes.
        val n0 = notification.copy(updateSeq = notifier.advance())
        store.mutate { it.notifications.add(n0); true }
        n0
    }
    /**
     * Per-device: every stored notification is returned, whatever the userId.
     */
    override fun getNotifications(userId: String): Collection<Notification> = store.read { it.notifications.toList() }
    override fun getNotificationsChangedSince(userId: String, cursor: Long): Collection<Notification> = store.read { it.notifications.filter { n -> n.updateSeq > cursor } }
    override fun markNotificationRead(userId: String, notificationId: String) {
        synchronized(syncRoot) {
            // A seq is taken even when no notification with that id exists.
            val seq = notifier.advance()
            store.mutate { d ->
                val idx = d.notifications.indexOfFirst { it.id == notificationId }
                // Only the matched notification changes, getting isRead and the new seq.
                if (idx >= 0) d.notifications[idx] = d.notifications[idx].copy(isRead = true, updateSeq = seq)
                true
            }
        }
    }
    override fun markAllNotificationsRead(userId: String) {
        synchronized(syncRoot) {
            val seq = notifier.advance()
            // All notifications still unread share one new seq. Those already read keep theirs.
            store.mutate { d -> for (i in d.notifications.indices) if (!d.notifications[i].isRead) d.notifications[i] = d.notifications[i].copy(isRead = true, updateSeq = seq); true }
        }
    }
}

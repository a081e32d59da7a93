/*
 * Maps the DAG node's tables onto the app's chat model and turns edits into DAG commands. Every
 * read runs inside a node.read block, queries a table with bound parameters and converts each Row
 * through mapUser, mapChannel or mapPost. Those mappers run further queries for admin bits, ACL
 * members and reactions against the same database handle. Writes build cmd(...) lists and submit
 * them through one of three node paths: submitPlaintextTx for the profile, submitNetworkTx for
 * channel rows and submitChannelTx for posts and reactions. Most writes then re-read the row and
 * fall back to the caller's object when it is not found.
 */
package com.brarator.chat.dag

import android.util.Base64

import com.brarator.chat.core.ChatRepository
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.core.model.Channel
import com.brarator.chat.core.model.CustomEmoji
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.core.model.Reaction
import com.brarator.chat.core.model.SidebarCategory
import com.brarator.chat.core.model.Tombstone
import com.brarator.chat.core.model.User
import com.brarator.chat.core.model.UserChannelState
import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.DagDatabase
import com.brarator.chat.dagchat.dag.DagTransactionCommand
import com.brarator.chat.dagchat.dag.Row
import com.brarator.chat.dagchat.dag.b64
import com.brarator.chat.dagchat.dag.cmd

import org.json.JSONArray
import org.json.JSONObject

/**
 * A [ChatRepository] whose users, channels, posts and reactions are read from the DAG node's
 * materialised tables and written as DAG transaction commands, while per-user local state
 * (channel state, saved posts, custom emojis, followed threads, sidebar categories,
 * notifications) is delegated to [local].
 *
 * Network-scoped reads use the network returned by [activeNetwork] at call time; without an
 * active network they return an empty list.
 *
 * Channel members are not stored: they are derived from the network and channel ACLs
 * (see [synthesizeMembers]).
 */
internal class DagChatRepository(
    private val node: ChatNode,
    private val local: LocalStateStore,
    // Raw id bytes of the currently active network, or null when none is selected.
    private val activeNetwork: () -> ByteArray?,
) : ChatRepository {

    /**
     * Hash of the local user's public key, fetched from the node on each access. It is the author
     * of new posts and the owner of every profile and reaction write.
     */
    private val me: ByteArray get() = node.myUserHash
    private fun now(): Long = System.currentTimeMillis()
    /**
     * Each network-scoped method calls this afresh, so a change of active network takes effect on
     * the next call without rebuilding the repository.
     */
    private fun network(): ByteArray? = activeNetwork()

    // --- users ---

    override fun getUsers(): List<User> = node.read { db ->
        val out = ArrayList<User>()
        // The join lists only users that have both a UserProfile row and a matching User row.
        db.queryEach(
            "SELECT up.*, u.PublicKeyHash AS Pk FROM UserProfile up " +
                "JOIN User u ON u.PublicKeyHash = up.PublicKeyHash",
            arrayOf(),
        ) { out.add(mapUser(db, it)) }
        out
    }

    /**
     * Reads UserProfile alone, so unlike getUsers a profile without a User row is still found.
     * Returns null when no profile exists.
     */
    override fun getUser(userId: Id): User? = node.read { db -> readUser(db, userId.bytes) }

    override fun getUsersChangedSince(cursor: Long): List<User> = node.read { db ->
        val out = ArrayList<User>()
        // The comparison is strict, so passing the largest LocalSeq already seen returns only
        // newer profile changes. There is no join with User here.
        db.queryEach("SELECT * FROM UserProfile WHERE LocalSeq > ?", arrayOf(cursor)) {
            out.add(mapUser(db, it))
        }
        out
    }

    override fun upsertUser(user: User): User {
        // Only the local user's own profile is written; for other ids the stored profile
        // (or the given user) is returned.
        if (!user.id.bytes.contentEquals(me)) return getUser(user.id) ?: user
        // The profile goes through the plaintext path rather than a network transaction, so it is
        // not tied to the active network. A null avatarFileId writes a null AvatarFileHash;
        // otherwise the id's UTF-8 bytes are passed through b64.
        node.submitPlaintextTx(listOf(cmd(
            "UserProfile",
            "PublicKeyHash" to b64(me),
            "Username" to user.username,
            "FirstName" to user.firstName,
            "LastName" to user.lastName,
            "CustomStatus" to user.customStatus,
            "AvatarFileHash" to user.avatarFileId?.toByteArray(Charsets.UTF_8)?.let(::b64),
        )))
        // The stored profile is preferred over the argument; the argument comes back only when no
        // profile is found.
        return getUser(user.id) ?: user
    }

    private fun readUser(db: DagDatabase, pk: ByteArray): User? =
        db.queryFirst("SELECT * FROM UserProfile WHERE PublicKeyHash = ?", arrayOf(pk)) {
            mapUser(db, it)
        }

    private fun mapUser(db: DagDatabase, r: Row): User {
        // A row without PublicKeyHash throws from the !! operator.
        val pk = r.blobOrNull("PublicKeyHash")!!
        return User(
            id = Id.ofBytes(pk),
            username = r.strOrNull("Username").orEmpty(),
            firstName = r.strOrNull("FirstName").orEmpty(),
            lastName = r.strOrNull("LastName").orEmpty(),
            customStatus = r.strOrNull("CustomStatus").orEmpty(),
            // Admins of the active network are reported as "system_admin", everyone else as
            // "system_user".
            role = if (isActiveNetworkAdmin(db, pk)) "system_admin" else "system_user",
            // AvatarFileHash holds the avatar file id as UTF-8 bytes.
            avatarFileId = r.blobOrNull("AvatarFileHash")?.toString(Charsets.UTF_8),
            localSeq = r.longOf("LocalSeq"),
        )
    }

    /** True when [pk] created the active network or holds the admin bit (0x80) in its
     *  NetworkACL entry. False when there is no active network. */
    private fun isActiveNetworkAdmin(db: DagDatabase, pk: ByteArray): Boolean {
        // With no active network, every user maps to system_user.
        val netId = network() ?: return false
        val creator = db.queryFirst(
            "SELECT CreatorHash FROM Network WHERE IdHash = ?", arrayOf(netId),
        ) { it.blobOrNull("CreatorHash") }
        // The creator counts as admin even without any NetworkACL row.
        if (creator != null && creator.contentEquals(pk)) return true
        // A missing ACL row counts as 0 permissions.
        val perms = db.queryFirst(
            "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(netId, pk),
        ) { it.intOf("Perms") } ?: 0
        // Example: Perms 0x83 (131) masked with 0x80 gives 0x80, so the user is admin. Perms 0x07
        // gives 0, so the user is not.
        return perms and 0x80 != 0
    }

    // --- channels ---

    override fun getChannels(): List<Channel> = node.read { db ->
        val netId = network() ?: return@read emptyList()
        // Soft-deleted channels (IsDeleted = 1) are left out here; they surface only through
        // getTombstonesSince.
        val out = ArrayList<Channel>()
        db.queryEach(
            "SELECT * FROM Channel WHERE NetworkIdHash = ? AND IsDeleted = 0",
            arrayOf(netId),
        ) { out.add(mapChannel(db, it)) }
        out
    }

    override fun getChannel(channelId: Id): Channel? = node.read { db ->
        db.queryFirst("SELECT * FROM Channel WHERE IdHash = ?", arrayOf(channelId.bytes)) {
            // Unlike getChannels, this lookup filters neither on the active network nor on
            // IsDeleted. A deleted channel, or one from another network, is still returned.
            mapChannel(db, it)
        }
    }

    override fun getChannelsChangedSince(cursor: Long): List<Channel> = node.read { db ->
        val netId = network() ?: return@read emptyList()
        val out = ArrayList<Channel>()
        // Deleted channels are excluded even when newly changed; callers learn of them from
        // getTombstonesSince with the same cursor.
        db.queryEach(
            "SELECT * FROM Channel WHERE NetworkIdHash = ? AND IsDeleted = 0 " +
                "AND LocalSeq > ?",
            arrayOf(netId, cursor),
        ) { out.add(mapChannel(db, it)) }
        out
    }

    override fun upsertChannel(channel: Channel): Channel {
        // With no active network nothing is written and the argument comes back unchanged.
        val netId = network() ?: return channel
        // Only the stored numeric Type is read, to decide whether the type changed.
        val stored = node.read { db ->
            db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channel.id.bytes)) {
                it.intOf("Type")
            }
        }
        if (stored == null) {
            // Channels are not created here; an unknown channel is returned unchanged.
            node.read {}  // no-op read
            return channel
        }
        // Name is never written here. An unknown type string is sent as 3. A new type goes through
        // the node's conversion, which rekeys the channel, and is left out of this update.
        val type = peTypeToDag(channel.type)
        // Example: stored Type 2 ("P") with channel.type "O" gives 3, so setChannelType runs and
        // the command carries no Type. Stored 3 with "O" leaves the type alone and adds Type 3L to
        // the command.
        if (type != stored) node.setChannelType(channel.id.bytes, type)
        // DisplayName and Purpose are sent on every call, whether or not they changed.
        node.submitNetworkTx(netId, listOf(cmd(
            "Channel",
            "IdHash" to b64(channel.id.bytes),
            "DisplayName" to channel.displayName,
            "Purpose" to channel.purpose,
        ).also { if (type == stored) it.data["Type"] = type.toLong() }))
        // The argument is returned only when the re-read finds no row.
        return getChannel(channel.id) ?: channel
    }

    override fun deleteChannel(channelId: Id) {
        // This is a soft delete: the row stays with IsDeleted 1, which hides it from the list
        // queries and reports it as a channel tombstone. No check is made that the channel exists
        // or belongs to the active network.
        val netId = network() ?: return
        node.submitNetworkTx(netId, listOf(cmd(
            "Channel",
            "IdHash" to b64(channelId.bytes),
            "IsDeleted" to 1L,
        )))
    }

    private fun mapChannel(db: DagDatabase, r: Row): Channel {
        // IdHash and NetworkIdHash must be non-null; the !! operator throws otherwise.
        val cid = r.blobOrNull("IdHash")!!
        val nid = r.blobOrNull("NetworkIdHash")!!
        // The raw number is kept for synthesizeMembers, which branches on 3, while the Channel
        // gets the letter form.
        val type = r.intOf("Type")
        return Channel(
            id = Id.ofBytes(cid),
            name = r.strOrNull("Name").orEmpty(),
            displayName = r.strOrNull("DisplayName").orEmpty(),
            type = dagTypeToPe(type),
            purpose = r.strOrNull("Purpose").orEmpty(),
            members = synthesizeMembers(db, cid, nid, type),
            createAt = r.longOf("TimestampChanged"),
            localSeq = r.longOf("LocalSeq"),
        )
    }

    /**
     * Channel members mapped to their effective permission bits, as a decimal string.
     * Public channels (type 3) list every network user with Perms > 0, combining the channel's
     * DefaultPerms with the user's ChannelACL grant; other channels list the ChannelACL grants.
     * The network creator and network admins additionally get the admin bit (0x80).
     */
    private fun synthesizeMembers(
        db: DagDatabase, channelId: ByteArray, networkId: ByteArray, type: Int,
    ): Map<Id, String> {
        // DefaultPerms is read again by channel id rather than taken from the caller's row; a
        // missing value counts as 0.
        val defPerms = db.queryFirst(
            "SELECT DefaultPerms FROM Channel WHERE IdHash = ?", arrayOf(channelId),
        ) { it.intOf("DefaultPerms") } ?: 0
        // The creator is looked up once per call and captured by isAdminish for every member.
        val creator = db.queryFirst(
            "SELECT CreatorHash FROM Network WHERE IdHash = ?", arrayOf(networkId),
        ) { it.blobOrNull("CreatorHash") }
        fun isAdminish(u: ByteArray, netBits: Int): Boolean =
            netBits and 0x80 != 0 || (creator != null && creator.contentEquals(u))
        // LinkedHashMap keeps members in query order.
        val out = LinkedHashMap<Id, String>()
        if (type == 3) {  // public: every network user with permissions
            // The network creator appears in a public channel only if it has a NetworkACL row with
            // Perms > 0.
            db.queryEach(
                "SELECT UserHash, Perms FROM NetworkACL WHERE NetworkIdHash = ? AND Perms > 0",
                arrayOf(networkId),
            ) { r ->
                val u = r.blobOrNull("UserHash")!!
                val netBits = r.intOf("Perms")
                // This lookup runs once per network user. A user without a ChannelACL row still
                // appears, with the DefaultPerms alone.
                val chanAcl = db.queryFirst(
                    "SELECT Perms FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
                    arrayOf(channelId, u),
                ) { it.intOf("Perms") } ?: 0
                // Example: DefaultPerms 0x03 with a ChannelACL grant of 0x04 gives 0x07. If the
                // user's network Perms include 0x80, bits become 0x87, stored as "135".
                var bits = defPerms or chanAcl
                if (isAdminish(u, netBits)) bits = bits or 0x80
                out[Id.ofBytes(u)] = bits.toString()
            }
        } else {  // private / direct / group: explicit channel grants
            // Only users with a positive ChannelACL grant appear, and the channel's DefaultPerms
            // is not applied to them.
            db.queryEach(
                "SELECT UserHash, Perms FROM ChannelACL WHERE ChannelIdHash = ? AND Perms > 0",
                arrayOf(channelId),
            ) { r ->
                val u = r.blobOrNull("UserHash")!!
                // A member without a NetworkACL row gets 0 network bits, so it is admin only if it
                // is the creator.
                val netBits = db.queryFirst(
                    "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                    arrayOf(networkId, u),
                ) { it.intOf("Perms") } ?: 0
                // Example: the creator with ChannelACL Perms 0x01 gets 0x81, stored as "129".
                var bits = r.intOf("Perms")
                if (isAdminish(u, netBits)) bits = bits or 0x80
                out[Id.ofBytes(u)] = bits.toString()
            }
        }
        return out
    }

    // --- posts and reactions ---

    override fun getPost(postId: Id): Post? = node.read { db ->
        db.queryFirst("SELECT * FROM Post WHERE Id = ?", arrayOf(postId.bytes)) {
            // The row is returned even when soft-deleted and whatever the active network; only the
            // list queries filter on IsDeleted.
            mapPost(db, it)
        }
    }

    override fun getPosts(): List<Post> = node.read { db ->
        val netId = network() ?: return@read emptyList()
        val out = ArrayList<Post>()
        // Posts are tied to the active network through their channel. The join does not check the
        // channel's IsDeleted, so live posts in a deleted channel are still listed.
        db.queryEach(
            "SELECT p.* FROM Post p JOIN Channel c ON c.IdHash = p.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND p.IsDeleted = 0",
            arrayOf(netId),
        ) { out.add(mapPost(db, it)) }
        out
    }

    override fun getChannelPosts(channelId: Id): List<Post> = node.read { db ->
        val out = ArrayList<Post>()
        // There is no network filter here, so any channel id works; results are in ascending
        // CreateAt order.
        db.queryEach(
            "SELECT * FROM Post WHERE ChannelIdHash = ? AND IsDeleted = 0 ORDER BY CreateAt ASC",
            arrayOf(channelId.bytes),
        ) { out.add(mapPost(db, it)) }
        out
    }

    override fun getThreadReplies(rootId: Id): List<Post> = node.read { db ->
        val out = ArrayList<Post>()
        // Replies are the posts whose RootId equals rootId. The root post itself appears only if
        // its own RootId matches.
        db.queryEach(
            "SELECT * FROM Post WHERE RootId = ? AND IsDeleted = 0 ORDER BY CreateAt ASC",
            arrayOf(rootId.bytes),
        ) { out.add(mapPost(db, it)) }
        out
    }

    override fun getPostsChangedSince(cursor: Long): List<Post> = node.read { db ->
        val netId = network() ?: return@read emptyList()
        val out = ArrayList<Post>()
        // Uses the same network join as getPosts with a strict LocalSeq cursor; deleted posts are
        // reported by getTombstonesSince instead.
        db.queryEach(
            "SELECT p.* FROM Post p JOIN Channel c ON c.IdHash = p.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND p.IsDeleted = 0 AND p.LocalSeq > ?",
            arrayOf(netId, cursor),
        ) { out.add(mapPost(db, it)) }
        out
    }

    override fun upsertPost(post: Post): Post {
        // The whole stored post is mapped, reactions included, so that its message, pin flag and
        // reactions can be diffed against the argument.
        val existing = node.read { db ->
            db.queryFirst("SELECT * FROM Post WHERE Id = ?", arrayOf(post.id.bytes)) {
                mapPost(db, it)
            }
        }
        val cmds = mutableListOf<DagTransactionCommand>()
        // For a new post, the author is always the local user, whatever post.userId holds. Any
        // non-null post.type becomes SystemMessage 1, which mapPost reads back as "system".
        // Reactions in the argument are not written.
        if (existing == null) {
            // New post: the whole row, authored by the local user.
            cmds.add(cmd(
                "Post",
                "Id" to b64(post.id.bytes),
                "ChannelIdHash" to b64(post.channelId.bytes),
                "UserHash" to b64(me),
                "Message" to post.message,
                "RootId" to post.rootId?.bytes?.let { b64(it) },
                "InlineReplyTo" to post.inlineReplyTo?.bytes?.let { b64(it) },
                "SystemMessage" to if (post.type != null) 1L else 0L,
                // Missing timestamps fall back to the current time.
                "CreateAt" to if (post.createAt > 0) post.createAt else now(),
                "UpdateAt" to if (post.updateAt > 0) post.updateAt else now(),
                "IsPinned" to if (post.isPinned) 1L else 0L,
                "IsEdited" to 0L,
                "IsDeleted" to 0L,
                "Attachments" to attachmentsToJson(post.attachments),
            ))
        } else {
            // Existing post: write only the changed message / pin fields, marking a message
            // change as an edit, then the local user's reaction changes.
            val messageChanged = post.message != existing.message
            val pinChanged = post.isPinned != existing.isPinned
            // Attachments, RootId and other fields of an existing post are never changed by this
            // path.
            if (messageChanged || pinChanged) {
                // Example: if only isPinned flips to true, the list is IsPinned 1 and UpdateAt
                // now. A message change adds Message and IsEdited 1 before those.
                val updates = buildList {
                    if (messageChanged) {
                        add("Message" to post.message)
                        add("IsEdited" to 1L)
                    }
                    if (pinChanged) add("IsPinned" to (if (post.isPinned) 1L else 0L))
                    add("UpdateAt" to now())
                }
                cmds.add(cmd(
                    "Post", "Id" to b64(post.id.bytes),
                    "ChannelIdHash" to b64(post.channelId.bytes),
                    *updates.toTypedArray(),
                ))
            }
            // Reaction changes are computed even when message and pin are unchanged, so a
            // reaction-only edit still yields commands.
            cmds.addAll(reactionDeltaCommands(post, existing))
        }
        // When nothing changed, no transaction is submitted and the stored post is returned.
        if (cmds.isEmpty()) return existing ?: post
        // Post and reaction commands are sent together in one channel transaction, keyed by
        // post.channelId rather than by the stored row's channel.
        node.submitChannelTx(post.channelId.bytes, cmds)
        return getPost(post.id) ?: post
    }

    override fun deletePost(postId: Id) {
        // The channel comes from the stored row; an unknown post is ignored.
        val ch = node.read { db ->
            db.queryFirst(
                "SELECT ChannelIdHash FROM Post WHERE Id = ?", arrayOf(postId.bytes),
            ) { it.blobOrNull("ChannelIdHash") }
        } ?: return
        // This is a soft delete with a fresh UpdateAt. The post drops out of the list queries and
        // appears as a post tombstone.
        node.submitChannelTx(ch, listOf(cmd(
            "Post",
            "Id" to b64(postId.bytes),
            "ChannelIdHash" to b64(ch),
            "IsDeleted" to 1L,
            "UpdateAt" to now(),
        )))
    }

    /**
     * Commands for the local user's reaction changes from [existing] to [post]: one `Reaction`
     * command per added emoji (IsDeleted=0) and per removed emoji (IsDeleted=1). Emojis present
     * in both produce nothing.
     */
    private fun reactionDeltaCommands(post: Post, existing: Post): List<DagTransactionCommand> {
        // Only reactions that list the local user count; other users' entries in either post are
        // ignored.
        fun mine(p: Post) = p.reactions
            .filter { r -> r.users.any { it.bytes.contentEquals(me) } }.map { it.emoji }.toSet()
        val now = mine(post)
        val before = mine(existing)
        val cmds = mutableListOf<DagTransactionCommand>()
        // Example: before {"+1"} and now {"+1", "smile"} yield one add for smile. A now of {}
        // would yield one removal for +1.
        for (e in now - before) cmds.add(cmd(
            "Reaction", "PostId" to b64(post.id.bytes), "Reaction" to e,
            "UserHash" to b64(me), "IsDeleted" to 0L,
        ))
        for (e in before - now) cmds.add(cmd(
            "Reaction", "PostId" to b64(post.id.bytes), "Reaction" to e,
            "UserHash" to b64(me), "IsDeleted" to 1L,
        ))
        return cmds
    }

    private fun mapPost(db: DagDatabase, r: Row): Post {
        // Id, ChannelIdHash and UserHash must be non-null; the !! operator throws otherwise.
        val id = r.blobOrNull("Id")!!
        // Each mapped post runs one extra Reaction query, so list reads cost one query per post.
        // attachmentsFromJson also hands manifests to the node, so every read of a post with
        // manifests calls autoAcceptAttachment again.
        return Post(
            id = Id.ofBytes(id),
            channelId = Id.ofBytes(r.blobOrNull("ChannelIdHash")!!),
            userId = Id.ofBytes(r.blobOrNull("UserHash")!!),
            message = r.strOrNull("Message").orEmpty(),
            rootId = r.blobOrNull("RootId")?.let { Id.ofBytes(it) },
            inlineReplyTo = r.blobOrNull("InlineReplyTo")?.let { Id.ofBytes(it) },
            type = r.longOf("SystemMessage").takeIf { it == 1L }?.let { "system" },
            createAt = r.longOf("CreateAt"),
            updateAt = r.longOf("UpdateAt"),
            isPinned = r.longOf("IsPinned") == 1L,
            isEdited = r.longOf("IsEdited") == 1L,
            reactions = readReactions(db, id),
            attachments = attachmentsFromJson(r.strOrNull("Attachments")),
            createLocalSeq = r.longOf("CreateLocalSeq"),
            localSeq = r.longOf("LocalSeq"),
        )
    }

    private fun readReactions(db: DagDatabase, postId: ByteArray): List<Reaction> {
        // LinkedHashMap keeps emojis in the order their first rows appear, and the set per emoji
        // drops duplicate rows for the same user.
        val byEmoji = LinkedHashMap<String, MutableSet<Id>>()
        // Live (non-deleted) reaction rows, grouped by emoji.
        db.queryEach(
            "SELECT Reaction, UserHash FROM Reaction WHERE PostId = ? AND IsDeleted = 0",
            arrayOf(postId),
        ) { r ->
            byEmoji.getOrPut(r.strOrNull("Reaction").orEmpty()) { mutableSetOf() }
                .add(Id.ofBytes(r.blobOrNull("UserHash")!!))
        }
        // A null Reaction value is grouped under the empty string. Emojis with no live rows
        // produce no entry.
        return byEmoji.map { (e, users) -> Reaction(e, users) }
    }

    // --- tombstones: posts and channels deleted since the cursor ---

    override fun getTombstonesSince(cursor: Long): List<Tombstone> = node.read { db ->
        val netId = network() ?: return@read emptyList()
        val out = ArrayList<Tombstone>()
        // Post tombstones come before channel tombstones, so the combined list is not sorted by
        // LocalSeq.
        db.queryEach(
            "SELECT p.Id, p.LocalSeq FROM Post p JOIN Channel c ON c.IdHash = p.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND p.IsDeleted = 1 AND p.LocalSeq > ?",
            arrayOf(netId, cursor),
        ) { out.add(Tombstone("post", Id.ofBytes(it.blobOrNull("Id")!!), it.longOf("LocalSeq"))) }
        // The same cursor as the post query is used, so one cursor covers both kinds of deletion.
        db.queryEach(
            "SELECT IdHash, LocalSeq FROM Channel WHERE NetworkIdHash = ? AND " +
                "IsDeleted = 1 AND LocalSeq > ?",
            arrayOf(netId, cursor),
        ) { out.add(Tombstone("channel", Id.ofBytes(it.blobOrNull("IdHash")!!), it.longOf("LocalSeq"))) }
        out
    }

    // --- local per-user state, delegated to LocalStateStore ---

    override fun getUserChannelState(userId: Id, channelId: Id): UserChannelState =
        local.getUserChannelState(userId, channelId)

    /**
     * These delegations pass userId straight to local with no check against the local user, unlike
     * addNotification.
     */
    override fun getUserChannelStates(userId: Id): List<UserChannelState> =
        local.getUserChannelStates(userId)

    override fun upsertUserChannelState(state: UserChannelState): UserChannelState =
        local.upsertUserChannelState(state)

    override fun getSavedPosts(userId: Id): Set<Id> = local.getSavedPosts(userId)

    override fun toggleSavedPost(userId: Id, postId: Id): Boolean =
        local.toggleSavedPost(userId, postId)

    override fun addCustomEmoji(name: String, fileId: String) = local.addCustomEmoji(name, fileId)

    override fun getCustomEmojis(): List<CustomEmoji> = local.getCustomEmojis()

    override fun getFollowedThreads(userId: Id): Set<Id> = local.getFollowedThreads(userId)

    override fun isThreadFollowed(userId: Id, rootId: Id): Boolean =
        local.isThreadFollowed(userId, rootId)

    override fun setThreadFollow(userId: Id, rootId: Id, followed: Boolean): Boolean =
        local.setThreadFollow(userId, rootId, followed)

    override fun getSidebarCategories(userId: Id): List<SidebarCategory> =
        local.getSidebarCategories(userId)

    override fun getSidebarCategory(categoryId: Id): SidebarCategory? =
        local.getSidebarCategory(categoryId)

    override fun upsertSidebarCategory(category: SidebarCategory): SidebarCategory =
        local.upsertSidebarCategory(category)

    override fun deleteSidebarCategory(categoryId: Id) = local.deleteSidebarCategory(categoryId)

    /**
     * Notifications addressed to other users are not stored; the argument is returned as it is.
     */
    override fun addNotification(notification: Notification): Notification =
        if (notification.userId.bytes.contentEquals(me)) local.addNotification(notification)
        else notification

    override fun getNotifications(userId: Id): List<Notification> =
        local.getNotifications(userId)

    override fun getNotificationsChangedSince(userId: Id, cursor: Long): List<Notification> =
        local.getNotificationsChangedSince(userId, cursor)

    override fun markNotificationRead(userId: Id, notificationId: Id) =
        local.markNotificationRead(userId, notificationId)

    override fun markAllNotificationsRead(userId: Id) = local.markAllNotificationsRead(userId)

    // --- channel type mapping (DAG numbering: D=0, G=1, P=2, O=3) ---

    private fun dagTypeToPe(type: Int): String = when (type) {
        // Example: 2 maps to "P", while 7 maps to "O". Since peTypeToDag("O") gives 3, an unknown
        // stored value becomes 3 if written back.
        0 -> "D"
        1 -> "G"
        2 -> "P"
        else -> "O"  // 3 and unknown values
    }

    /**
     * "D", "G", "P" and "O" map to 0 through 3 and back unchanged; any other string, lowercase
     * included, becomes 3.
     */
    private fun peTypeToDag(type: String): Int = when (type) {
        "D" -> 0
        "G" -> 1
        "P" -> 2
        else -> 3  // "O" and unknown values
    }

    // --- attachments <-> the Post `Attachments` JSON column ---

    private fun attachmentsToJson(list: List<Attachment>): String {
        val arr = JSONArray()
        for (attachment in list) {
            // org.json's put with a null value removes the key, so a null manifest is left out of
            // the JSON and reads back as null.
            arr.put(
                JSONObject().put("fileId", attachment.fileId).put("name", attachment.name)
                    .put("contentType", attachment.contentType).put("size", attachment.size)
                    .put("manifest", attachment.manifest)
            )
        }
        return arr.toString()
    }

    // Blank or unparsable JSON yields no attachments.
    private fun attachmentsFromJson(json: String?): List<Attachment> {
        if (json.isNullOrBlank()) return emptyList()
        // Any exception while parsing, such as an array element that is not an object, discards
        // every attachment of the post, not just the bad one.
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A JSON null or a blank manifest string becomes null.
                    val manifest = if (o.isNull("manifest")) null
                        else o.optString("manifest").ifBlank { null }
                    // Hand each manifest (Base64, no wrap) to the node for auto-accept;
                    // a failure here never drops the attachment.
                    if (manifest != null) {
                        try {
                            // A manifest that is not valid Base64 makes decode throw; the error is
                            // caught here.
                            node.autoAcceptAttachment(Base64.decode(manifest, Base64.NO_WRAP))
                        } catch (_: Throwable) { }
                    }
                    // Missing fields fall back to optString's empty string and optLong's 0, except
                    // contentType, which defaults to application/octet-stream.
                    add(
                        Attachment(
                            fileId = o.optString("fileId"),
                            name = o.optString("name"),
                            contentType = o.optString("contentType", "application/octet-stream"),
                            size = o.optLong("size"),
                            manifest = manifest,
                        )
                    )
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }
}

/*
 * Turns user chat actions into DAG commands for the ChatNode and reads the results back through
 * the Mirror, which also serves as the repository. Writes go through submit, which refreshes the
 * mirror only when the node accepts the commands, so any read that follows sees the new row. Local
 * bookkeeping, such as read cursors, follows, saved posts and typing, calls notifier.advance. That
 * wakes long-polling sync calls, which then build a full SyncResponse under the mirror's sync
 * lock. Typing is held in two maps in this class and merged with the node's own typing set when a
 * sync is built.
 */
package com.brarator.web

import com.brarator.dag.ChatNode
import com.brarator.dag.DagTransactionCommand
import com.brarator.web.abstractions.IChangeNotifier
import com.brarator.web.abstractions.IChatRepository
import com.brarator.web.abstractions.IPresenceTracker
import com.brarator.web.dtos.AttachmentRequest
import com.brarator.web.dtos.ChannelView
import com.brarator.web.dtos.CreatePostRequest
import com.brarator.web.dtos.EditPostRequest
import com.brarator.web.dtos.SyncResponse
import com.brarator.web.dtos.UpdateProfileRequest
import com.brarator.web.models.Attachment
import com.brarator.web.models.Channel
import com.brarator.web.models.Post
import com.brarator.web.models.User
import com.brarator.web.models.inNetwork
import com.brarator.web.brarator.Ids
import com.brarator.web.brarator.Mentions
import com.brarator.web.brarator.Mirror

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ChatService(
    internal val mirror: Mirror, internal val notifier: IChangeNotifier,
    internal val presence: IPresenceTracker, internal val node: ChatNode
) {
    /**
     * Refreshes the mirror before running read, so the lambda sees state from that refresh.
     */
    internal fun <T> refreshed(read: () -> T): T { mirror.refresh(); return read() }
    /**
     * The mirror itself under its repository interface, so repo reads and mirror.refresh act on
     * the same object.
     */
    internal val repo: IChatRepository = mirror
    companion object {
        /**
         * On the first sync (cursor 0), up to this many latest posts per channel are kept, plus
         * replies to them.
         */
        private const val InitialPostsPerChannel = 30
        /**
         * Upper bound on how long sync blocks waiting for a change.
         */
        private const val LongPollTimeoutMs = 30_000L
        /**
         * A user's typing stamp that is newer than this does not advance the notifier again.
         */
        private const val TypingAdvanceThrottleMs = 2_000L
        /**
         * Local typing stamps older than this are left out of buildTyping.
         */
        private const val TypingWindowMs = 6_000L
        /**
         * This node's own typing is republished per channel only after strictly more than this
         * gap.
         */
        private const val TypingRepublishMs = 3_000L
        private val MentionRegex = Regex("@([a-zA-Z0-9._\\-]+)")
        /**
         * The UUID loses its four hyphens, so prefix 'p' gives "p_" followed by 32 hex characters.
         */
        private fun newId(prefix: Char) = "$prefix" + "_" + UUID.randomUUID().toString().replace("-", "")
        internal fun nowMs() = java.lang.System.currentTimeMillis()
        /**
         * Names are uppercased invariantly so matching ignores case, and repeats collapse in the
         * set. A null message gives an empty set. A name that ends in dots is also taken without
         * them, as Mentions.encode reads "@bob." at the end of a sentence.
         */
        private fun extractMentions(message: String?): Set<String> { val set = hashSetOf<String>(); MentionRegex.findAll(message.orEmpty()).forEach { val name = DotNetText.toUpperInvariant(it.groupValues[1]); set.add(name); set.add(name.trimEnd('.')) }; return set }
        private fun isBroadcastMention(mentions: Set<String>) = mentions.contains("ALL") || mentions.contains("CHANNEL") || mentions.contains("EVERYONE")
        /**
         * Newlines become spaces and the text is trimmed. A 200-character message becomes its
         * first 140 characters plus "…", 141 in all.
         */
        private fun buildPreview(message: String?): String { val normalized = DotNetText.trim(message.orEmpty().replace('\n', ' ').replace('\r', ' ')); val preview = if (normalized.length > 140) normalized.substring(0, 140) + "…" else normalized; return preview }
        // Open channels are visible when readable; every other type requires membership.
        internal fun hasAccess(channel: Channel, userId: String) = if (channel.type == "O") channel.readable else channel.members.containsKey(userId)
        // Id bytes as base64, or null when the id does not parse.
        internal fun b64(id: String?): Any? = Ids.bytes(id)?.let { java.util.Base64.getEncoder().encodeToString(it) }
        /**
         * Returns null for a null or empty list. Otherwise it drops null entries and entries whose
         * file id does not parse, keeps at most 20, and fills in "file",
         * "application/octet-stream" and size 0 for missing values.
         */
        private fun attachmentsJson(requested: List<AttachmentRequest?>?): String? {
            if (requested.isNullOrEmpty()) return null
            val attachments = requested.filterNotNull().filter { Ids.parseFileId(it.fileId) != null }.take(20)
                .map { Attachment(it.fileId!!, if (DotNetText.isNullOrWhiteSpace(it.name)) "file" else it.name!!, if (DotNetText.isNullOrWhiteSpace(it.contentType)) "application/octet-stream" else it.contentType!!, it.size ?: 0L) }
            return Mirror.attachmentsJson(attachments)
        }
        /**
         * Lowercases and trims the value, keeps letters, digits, '.', '_' and '-', turns
         * whitespace into '-' and drops everything else. "  Ann Lee! " gives "ann-lee", and a
         * value with nothing kept gives "user".
         */
        fun slugify(value: String?): String {
            val slug = DotNetText.toLowerInvariant(DotNetText.trim(value.orEmpty()))
            val sb = StringBuilder()
            for (c in slug) { if (DotNetText.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-') sb.append(c) else if (DotNetText.isWhiteSpace(c)) sb.append('-') }
            return if (sb.length == 0) "user" else sb.toString()
        }
    }
    // channelId → last time this node published its own typing for that channel.
    private val typingPublished = ConcurrentHashMap<String,Long>()
    // typing = channelId → (userId → lastTypeMs), recorded locally.
    private val typing = ConcurrentHashMap<String, ConcurrentHashMap<String,Long>>()

    /**
     * Ignores unknown channels and channels the user cannot access.
     */
    fun recordTyping(userId: String, channelId: String) {
        val channel = repo.getChannel(channelId) ?: return
        if (!hasAccess(channel, userId)) return
        val perChannel = typing.getOrPut(channelId) { ConcurrentHashMap() }
        val now = nowMs()
        val prev = perChannel[userId]
        // Only wake waiting syncs when this user was not already typing recently.
        val wasRecent = prev != null && now - prev < TypingAdvanceThrottleMs
        perChannel[userId] = now
        presence.recordActivity(userId, "active")
        if (!wasRecent) notifier.advance()
        val published = typingPublished[channelId]
        val network = Ids.bytes(channel.networkId)
        val id = Ids.bytes(channelId)
        // Only this node's own user is published to the network, and only when both ids parse.
        if (userId == mirror.meId && (published == null || now - published > TypingRepublishMs) && network != null && id != null) {
            typingPublished[channelId] = now
            node.publishTyping(network, id)
        }
    }

    /**
     * Builds channelId to typing user ids for the viewer, never including the viewer.
     */
    private fun buildTyping(viewerId: String): Map<String, List<String>> {
        val now = nowMs()
        val result = LinkedHashMap<String, List<String>>()
        for ((user, channel) in node.typing()) {
            val channelId = Ids.of(channel)
            val typist = Ids.of(user)
            val known = repo.getChannel(channelId)
            // Remote typists count only in known channels the viewer can access, and only if they
            // are members or the channel is open.
            if (typist != viewerId && known != null && hasAccess(known, viewerId) && (known.members.containsKey(typist) or (known.type == "O"))) {
                val already = result[channelId]
                result[channelId] = if (already != null) (already + typist).distinct() else listOf(typist)
            }
        }
        // Local stamps are filtered by the 6 s window only, then merged with the remote names
        // without duplicates.
        for ((channelKey, entries) in typing) {
            val localChannel = repo.getChannel(channelKey)
            if (localChannel == null || !hasAccess(localChannel, viewerId)) continue
            val users = ArrayList<String>()
            for ((key, value) in entries) {
                if (key != viewerId && now - value <= TypingWindowMs) users.add(key)
            }
            if (users.isNotEmpty()) {
                val remote = result[channelKey]
                result[channelKey] = if (remote != null) (remote + users).distinct() else users
            }
        }
        return result
    }

    /**
     * Matches the user's own name (uppercased), any broadcast mention, or "HERE" while the user's
     * presence is not "offline".
     */
    private fun mentionsUser(mentions: Set<String>, user: User): Boolean {
        if (mentions.contains(DotNetText.toUpperInvariant(user.username))) return true
        if (isBroadcastMention(mentions)) return true
        return mentions.contains("HERE") && presence.getPresence(user.id) != "offline"
    }

    /**
     * Only the author may edit. Authors or channel moderators may delete.
     */
    fun canEditPost(userId: String, post: Post) = post.userId == userId
    fun canDeletePost(userId: String, post: Post) = post.userId == userId || repo.getChannel(post.channelId)?.canModerate == true
    /**
     * An unknown channel gives false.
     */
    fun canManageChannel(userId: String, channelId: String) = repo.getChannel(channelId)?.let { it.canEditInfo || it.canManageMembers } ?: false
    /**
     * Long poll. It waits only when nothing newer than cursor exists, and builds the response even
     * after a timeout, possibly with no new data.
     */
    fun sync(userId: String, cursor: Long): SyncResponse {
        if (notifier.current <= cursor) notifier.waitForChange(cursor, LongPollTimeoutMs)
        return buildSync(userId, cursor)
    }
    /**
     * Holds mirror.syncRoot so the response is built while no other holder of that lock runs.
     */
    fun buildSync(userId: String, cursor: Long): SyncResponse = synchronized(mirror.syncRoot) { buildSyncLocked(userId, cursor) }

    private fun buildSyncLocked(userId: String, cursor: Long): SyncResponse {
        // The cursor is read before the data. A change landing mid-build gets a higher number and
        // is sent again on the next sync.
        val respCursor = notifier.current
        val allChannels = repo.getChannels()
        val memberChannelIds = allChannels.filter { hasAccess(it, userId) }.map { it.id }.toHashSet()
        val changedPosts = repo.getPostsChangedSince(cursor)
        // Only posts in channels the user can access are sent, ordered by createSeq.
        var posts: List<Post> = changedPosts.filter { memberChannelIds.contains(it.channelId) }.sortedBy { it.createSeq }
        // Initial sync: keep the latest root posts per channel plus replies to them.
        if (cursor == 0L) { val capped = mutableListOf<Post>(); posts.groupBy { it.channelId }.values.forEach { channelPosts -> val ordered = channelPosts.sortedBy { it.createSeq }; val kept = ordered.takeLast(InitialPostsPerChannel).map { it.id }.toHashSet(); for (p in ordered) { val root = p.rootId; if (kept.contains(p.id) || (root != null && kept.contains(root))) kept.add(p.id) }; capped.addAll(ordered.filter { kept.contains(it.id) }) }; posts = capped.sortedBy { it.createSeq } }
        // Every visible channel is sent on each sync, not only changed ones.
        val channels = buildVisibleChannelViews(userId, allChannels)
        // Users, notifications and tombstones are deltas since cursor. Saved posts, follows,
        // presences, emojis and networks are sent whole.
        val users = repo.getUsersChangedSince(cursor).toList()
        val notifications = repo.getNotificationsChangedSince(userId, cursor).toList()
        val removedPostIds = repo.getTombstonesSince(cursor).toList()
        val savedPosts = repo.getSavedPosts(userId).toList()
        val followedThreads = repo.getFollowedThreads(userId).toList()
        val presences = presence.snapshot()
        val customEmojis = repo.getCustomEmojis()
        val networks = mirror.networks
        return SyncResponse(respCursor, posts, channels, users, notifications, removedPostIds, savedPosts, followedThreads, presences, customEmojis, networks, buildTyping(userId))
    }

    /**
     * Keeps the channels the user is a member of, plus every open channel.
     */
    private fun buildVisibleChannelViews(userId: String, allChannels: Collection<Channel>): List<ChannelView> {
        val views = mutableListOf<ChannelView>()
        for (channel in allChannels) {
            val isMember = channel.members.containsKey(userId); if (!isMember && channel.type != "O") continue
            views.add(buildChannelView(userId, channel, isMember)) }
        return views
    }

    /**
     * Counts unread and mentions only for members. Posts at or below lastReadSeq, the viewer's own
     * posts and posts with a type are skipped.
     */
    private fun buildChannelView(userId: String, channel: Channel, isMember: Boolean): ChannelView {
        val state = repo.getUserChannelState(userId, channel.id); var unreadCount = 0; var mentionCount = 0
        if (isMember) { val isDm = channel.type == "D" || channel.type == "G"; for (post in repo.getChannelPosts(channel.id)) {
            if (post.createSeq <= state.lastReadSeq || post.userId == userId || post.type != null) continue
            unreadCount++; val user = repo.getUser(userId)?.inNetwork(channel.networkId)
            // Every unread post in a "D" or "G" channel counts as a mention. Elsewhere the
            // viewer's per-network identity is matched against the post's mentions.
            if (isDm || (user != null && mentionsUser(extractMentions(post.message), user))) mentionCount++
        } }
        // With lastReadSeq 10 and posts at seq 9, 11 and 12 where 12 is the viewer's, unreadCount
        // is 1.
        var name = channel.name; var displayName = channel.displayName
        // Direct channels take the other member's username, and a display name of first and last
        // name, or the username when the first name is blank.
        if (channel.type == "D") { val other = channel.members.keys.firstOrNull { it != userId }?.let { repo.getUser(it) }?.inNetwork(channel.networkId); if (other != null) { name = other.username; displayName = if (DotNetText.isNullOrWhiteSpace(other.firstName)) other.username else DotNetText.trim("${other.firstName} ${other.lastName}") } }
        else if (channel.type == "G") { val otherNames = channel.members.keys.filter { it != userId }.mapNotNull { id -> repo.getUser(id)?.inNetwork(channel.networkId) }.map { if (DotNetText.isNullOrWhiteSpace(it.firstName)) it.username else it.firstName }.sortedWith { a, b -> DotNetText.compareOrdinalIgnoreCase(a!!, b!!) }; if (otherNames.isNotEmpty()) displayName = otherNames.joinToString(", ") }
        // Hidden channels report false for the membership flag and also carry hidden separately.
        val hidden = mirror.isHidden(channel.id)
        return ChannelView(channel.id, name, displayName, channel.type, channel.purpose, channel.members, isMember && !hidden, unreadCount, mentionCount, state.favorite, state.lastViewedAt, channel.updateSeq, channel.networkId, channel.readable, channel.myPerms, channel.canPost, channel.canReact, channel.acl, channel.canModerate, channel.canManageMembers, channel.canEditInfo, hidden, channel.keyStale, channel.readOnly, channel.isMandatory, channel.defaultPerms)
    }

    /**
     * Null for unknown channels and for non-open channels the user is not a member of.
     */
    fun getChannelView(userId: String, channelId: String): ChannelView? { val channel = repo.getChannel(channelId) ?: return null; val mem = channel.members.containsKey(userId); if (!mem && channel.type != "O") return null; return buildChannelView(userId, channel, mem) }

    /**
     * Submits the commands to the channel's DAG and refreshes the mirror
     * when the node accepted them.
     */
    private fun submit(channelId: String, vararg commands: DagTransactionCommand): Boolean {
        // A channel id that does not parse fails without contacting the node.
        val id = Ids.bytes(channelId) ?: return false
        // Refreshes only on acceptance, so the caller's next repo read sees the committed row.
        val ok = node.submitChannelCommands(id, commands.toList()); if (ok) mirror.refresh(); return ok
    }

    /**
     * Requires access and canPost. A rootId must name a post in this channel, or the call fails.
     */
    fun createPost(userId: String, channelId: String, request: CreatePostRequest): Post? {
        val channel = repo.getChannel(channelId); if (channel == null || !hasAccess(channel, userId) || !channel.canPost) return null
        val rootId = if (request.rootId.isNullOrEmpty()) null else request.rootId
        if (rootId != null && repo.getPost(rootId)?.channelId != channelId) return null
        var inlineReplyTo = if (request.inlineReplyTo.isNullOrEmpty()) null else request.inlineReplyTo
        // An invalid inlineReplyTo is dropped silently rather than failing the post.
        if (inlineReplyTo != null && repo.getPost(inlineReplyTo)?.channelId != channelId) inlineReplyTo = null
        // The post id is made here so the new row can be looked up after submit.
        val now = nowMs(); val postId = ChatNode.newPostId()
        val submitted = submit(channelId,
            DagTransactionCommand.create("Post",
                "Id" to Base64.getEncoder().encodeToString(postId),
                "ChannelIdHash" to b64(channelId), "UserHash" to b64(userId),
                "Message" to encodeMentions(channel.networkId, request.message ?: ""), "RootId" to b64(rootId), "InlineReplyTo" to b64(inlineReplyTo),
                "SystemMessage" to false, "CreateAt" to now, "UpdateAt" to now, "IsPinned" to false, "IsEdited" to false, "IsDeleted" to false,
                "Attachments" to attachmentsJson(request.attachments)))
        // Resolve the exact row this command wrote by its known id.
        if (!submitted) return null
        val post = repo.getPost(Ids.of(postId)) ?: return null
        presence.recordActivity(userId, "active")
        // The author follows the thread: the root, or the new post itself when it starts one.
        repo.setThreadFollow(userId, rootId ?: post.id, true)
        // Moves the author's read cursor to this post so it does not count as unread for them.
        markChannelReadUpTo(userId, channelId, post.createSeq); return post
    }

    // Resolves "@username" mentions to user ids within the channel's network.
    // Users listed in keep take precedence over network members of the same
    // name; unknown names are left as written.
    private fun encodeMentions(networkId: String?, text: String, keep: Iterable<String>? = null): String {
        // Text is returned unchanged when the network is unknown.
        val network = mirror.networks.firstOrNull { it.id == networkId } ?: return text
        val byName = HashMap<String, String>()
        val kept = HashMap<String, String>()
        for (id in keep ?: emptyList()) { repo.getUser(id)?.let { u -> kept[u.inNetwork(network.id).username] = id } }
        // Maps each network member's per-network username to its id. A later member with the same
        // name overwrites an earlier one.
        network.members.forEach { m -> repo.getUser(m.id)?.names?.get(network.id)?.let { byName[it.username] = m.id } }
        return Mentions.encode(text) { username -> kept[username] ?: byName[username] }
    }

    // Attachments are replaced only when the request carries them.
    fun editPost(userId: String, postId: String, request: EditPostRequest): Post? {
        // A non-author gets the existing post back unchanged rather than null.
        val existing = repo.getPost(postId) ?: return null; if (existing.userId != userId) return existing
        val channel = repo.getChannel(existing.channelId)
        val fields = arrayListOf<Pair<String, Any?>>("Id" to b64(postId),
            // The post's existing mention ids are kept so they still resolve.
            "Message" to encodeMentions(channel?.networkId, request.message ?: "", existing.mentionIds),
            "IsEdited" to true, "UpdateAt" to nowMs())
        // An empty attachments list gives "[]", clearing the attachments, because attachmentsJson
        // returns null for it.
        if (request.attachments != null) fields.add("Attachments" to (attachmentsJson(request.attachments) ?: "[]"))
        // Returns the re-read post on success and null when the node rejects the command.
        return if (submit(existing.channelId, DagTransactionCommand.create("Post", *fields.toTypedArray()))) repo.getPost(postId) else null
    }

    fun deletePost(userId: String, postId: String): Boolean {
        val post = repo.getPost(postId) ?: return false
        if (!canDeletePost(userId, post)) return false
        // Deletion only sets the IsDeleted flag on the post row.
        return submit(post.channelId, DagTransactionCommand.create("Post", "Id" to b64(postId), "IsDeleted" to true))
    }

    fun toggleReaction(userId: String, postId: String, emoji: String?): Post? {
        val post = repo.getPost(postId) ?: return null
        val channel = repo.getChannel(post.channelId); if (channel == null || !hasAccess(channel, userId) || !channel.canReact) return null
        // Blank emojis and emojis longer than 64 characters are rejected.
        if (DotNetText.isNullOrWhiteSpace(emoji) || emoji!!.length > 64) return null
        // Adds the reaction, or removes it when the user already reacted with this emoji.
        val removing = post.reactions.any { it.emoji == emoji && it.users.contains(userId) }
        val reaction = DagTransactionCommand.create("Reaction", "PostId" to b64(postId), "Reaction" to emoji, "UserHash" to b64(userId), "IsDeleted" to removing)
        return if (submit(post.channelId, reaction)) repo.getPost(postId) else null
    }

    fun togglePin(userId: String, postId: String): Post? {
        val post = repo.getPost(postId)
        // Missing posts return null. Without moderation rights, or on a failed submit, the post
        // comes back unchanged.
        if (post == null || repo.getChannel(post.channelId)?.canModerate != true) return post
        return if (submit(post.channelId, DagTransactionCommand.create("Post", "Id" to b64(postId), "IsPinned" to !post.isPinned))) repo.getPost(postId) else post
    }

    fun markNotificationRead(userId: String, notificationId: String) = repo.markNotificationRead(userId, notificationId)
    fun markAllNotificationsRead(userId: String) = repo.markAllNotificationsRead(userId)

    /**
     * Reads up to the highest createSeq in the channel, or 0 when it has no posts.
     */
    fun markChannelRead(userId: String, channelId: String) = markChannelReadUpTo(userId, channelId, repo.getChannelPosts(channelId).maxOfOrNull { it.createSeq } ?: 0L)
    /**
     * Ignored when the post is missing or in another channel.
     */
    fun markChannelReadUpToPost(userId: String, channelId: String, postId: String) { val maxReadSeq = repo.getPost(postId)?.takeIf { it.channelId == channelId }?.createSeq ?: return; markChannelReadUpTo(userId, channelId, maxReadSeq) }
    /**
     * Flips the follow and advances the notifier so syncs pick it up.
     */
    fun toggleThreadFollow(userId: String, rootId: String): Boolean { val nowFollowing = !repo.isThreadFollowed(userId, rootId); repo.setThreadFollow(userId, rootId, nowFollowing); notifier.advance(); return nowFollowing }
    /**
     * A null activity counts as "active". The notifier advances only if the sweep reports presence
     * changes.
     */
    fun recordActivity(userId: String, activity: String?) { presence.recordActivity(userId, activity ?: "active"); if (presence.sweepAndDetectChanges()) notifier.advance() }
    /**
     * Returns posts strictly before beforeSeq, newest first. A limit outside 1..100, such as 0,
     * becomes 25.
     */
    fun getChannelHistory(userId: String, channelId: String, beforeSeq: Long, limit: Int): List<Post> {
        val channel = repo.getChannel(channelId); if (channel == null || !hasAccess(channel, userId)) return emptyList()
        val take = if (limit in 1..100) limit else 25; return repo.getChannelPosts(channelId).filter { it.createSeq < beforeSeq }.sortedByDescending { it.createSeq }.take(take)
    }

    /**
     * A blank query returns nothing. Only member channels are searched, excluding typed posts, by
     * case-insensitive substring, newest 100 by createAt.
     */
    fun searchPosts(userId: String, query: String?): List<Post> {
        val normalized = DotNetText.trim(query.orEmpty()); if (normalized.length == 0) return emptyList()
        val memberChannelIds = repo.getChannels().filter { it.members.containsKey(userId) }.map { it.id }.toHashSet()
        return repo.getPosts().filter { it.type == null && memberChannelIds.contains(it.channelId) && DotNetText.containsOrdinalIgnoreCase(it.message, normalized) }
            .sortedByDescending { it.createAt }.take(100)
    }
    // Moves the channel's read cursor to just before the post (or its thread
    // root), so it and every later channel post show unread.
    fun markChannelUnreadFrom(userId: String, postId: String) { val post = repo.getPost(postId) ?: return; val anchorSeq = post.rootId?.let { repo.getPost(it)?.createSeq } ?: post.createSeq; val state = repo.getUserChannelState(userId, post.channelId); repo.upsertUserChannelState(state.copy(lastReadSeq = Math.max(0L, anchorSeq - 1))); notifier.advance() }
    /**
     * Never moves lastReadSeq backwards. With lastReadSeq 50 and seq 40 on a viewed channel, only
     * lastViewedAt changes. The notifier always advances.
     */
    private fun markChannelReadUpTo(userId: String, channelId: String, seq: Long) { val state = repo.getUserChannelState(userId, channelId); if (seq <= state.lastReadSeq && state.lastViewedAt != 0L) { repo.upsertUserChannelState(state.copy(lastViewedAt = nowMs())) } else { repo.upsertUserChannelState(state.copy(lastReadSeq = Math.max(state.lastReadSeq, seq), lastViewedAt = nowMs())) }; notifier.advance() }
    /**
     * Advances so the saved list in the next sync reflects the toggle.
     */
    fun toggleSavedPost(userId: String, postId: String): Boolean { val saved = repo.toggleSavedPost(userId, postId); notifier.advance(); return saved }
    /**
     * Null for an unknown user. The status is trimmed, published, then re-read.
     */
    fun setStatus(userId: String, customStatus: String?) = repo.getUser(userId)?.let { publishProfile(it.copy(customStatus = DotNetText.trim(customStatus.orEmpty()))); repo.getUser(userId) }

    /**
     * A null avatarFileId keeps the current one, an empty string clears it, and any other value
     * replaces it.
     */
    fun updateProfile(userId: String, request: UpdateProfileRequest): User? { val user = repo.getUser(userId) ?: return null; val avatarFileId = if (request.avatarFileId == null) user.avatarFileId else if (request.avatarFileId.isNullOrEmpty()) null else request.avatarFileId; publishProfile(user.copy(avatarFileId = avatarFileId)); return repo.getUser(userId) }

    // The avatar is published as the two parsed file id parts joined together.
    private fun publishProfile(user: User) {
        // Null when there is no avatar or the id does not parse.
        val avatar = Ids.parseFileId(user.avatarFileId).let { if (it != null) it.first + it.second else null }
        node.publishProfile(user.customStatus, avatar)
        // Refreshes so the callers' following repo.getUser returns the published profile.
        mirror.refresh()
    }

}

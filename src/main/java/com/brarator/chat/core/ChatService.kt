/*
 * Implements the chat domain rules on top of a ChatRepository: posting, editing, reactions, read
 * watermarks, notifications, channel and membership changes, direct and group conversations, and
 * per-user sidebar categories. Writes go through the repository, and many of them call
 * notifier.advance() so that syncFlow, which waits in awaitNext between snapshots, wakes and emits
 * a fresh buildSync result. buildSync is the main snapshot path: it collects everything changed
 * since the client's cursor, filters it by channel membership, and derives per-viewer channel
 * views and sidebar sections. Typing signals are held only in memory in nested ConcurrentHashMaps
 * that are shared across calls and merged into each sync. Permissions are checked inline in each
 * operation, from channel member roles and the user's system role.
 */
package com.brarator.chat.core

import com.brarator.chat.core.dto.AddMemberRequest
import com.brarator.chat.core.dto.AttachmentRequest
import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.dto.ConvertGroupRequest
import com.brarator.chat.core.dto.CreateChannelRequest
import com.brarator.chat.core.dto.CreatePostRequest
import com.brarator.chat.core.dto.EditChannelRequest
import com.brarator.chat.core.dto.EditPostRequest
import com.brarator.chat.core.dto.SidebarCategoryView
import com.brarator.chat.core.dto.SyncResponse
import com.brarator.chat.core.dto.UpdateCategoryRequest
import com.brarator.chat.core.dto.UpdateMemberRoleRequest
import com.brarator.chat.core.dto.UpdateProfileRequest
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.id.Uuid
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.core.model.Channel
import com.brarator.chat.core.model.Notification
import com.brarator.chat.core.model.Post
import com.brarator.chat.core.model.Reaction
import com.brarator.chat.core.model.SidebarCategory
import com.brarator.chat.core.model.User
import com.brarator.chat.core.model.UserChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.concurrent.ConcurrentHashMap

/**
 * Chat domain operations (posts, channels, sidebar categories, notifications) on top of [ChatRepository].
 */
class ChatService(
    private val repo: ChatRepository,
    internal val notifier: ChangeNotifier,
    private val presence: PresenceTracker,
) {
    /** channelId -> userId -> last typing-signal ms. */
    private val typing = ConcurrentHashMap<Id, ConcurrentHashMap<Id, Long>>()

    /**
     * Wall-clock milliseconds; createAt, typing signals and lastViewedAt all come from here, so
     * they can be compared with each other directly.
     */
    private fun nowMs(): Long = System.currentTimeMillis()

    /**
     * Records that a member is typing and wakes sync streams, throttled per user per channel;
     * calls for a missing channel or from a non-member are ignored without error.
     */
    fun recordTyping(userId: Id, channelId: Id) {
        val channel = repo.getChannel(channelId) ?: return
        if (!isMember(channel, userId)) return
        val perChannel = typing.getOrPut(channelId) { ConcurrentHashMap() }
        val now = nowMs()
        val prev = perChannel[userId]
        // Only a previous signal less than TYPING_ADVANCE_THROTTLE_MS old counts as recent: with
        // signals at 0, 1500 and 5500 ms, the first advances (no previous signal), the second does
        // not (1500 < 2000), the third does (4000 ≥ 2000).
        val wasRecent = prev != null && (now - prev) < TYPING_ADVANCE_THROTTLE_MS
        // The timestamp is stored even for throttled signals, so continuous typing keeps the user
        // visible in buildTyping without waking streams each time.
        perChannel[userId] = now
        presence.recordActivity(userId, "active")
        // Only advance on fresh signals; repeated signals within the throttle
        // window just refresh the timestamp.
        if (!wasRecent) notifier.advance()
    }

    /**
     * Builds channelId -> typing users for one viewer; entries are dropped from the map only when
     * the user posts (createPost), so stale entries are skipped here by age rather than removed.
     */
    private fun buildTyping(viewerId: Id): Map<Id, List<Id>> {
        val now = nowMs()
        val result = LinkedHashMap<Id, List<Id>>()
        typing.forEach { (channelId, perChannel) ->
            val channel = repo.getChannel(channelId) ?: return@forEach
            // A viewer sees typing in channels they belong to and in any open ("O") channel,
            // matching which channels they can see in the sidebar.
            if (!isMember(channel, viewerId) && channel.type != "O") return@forEach
            // The viewer is left out, and a signal counts while its age is at most
            // TYPING_WINDOW_MS: a signal at 1000 ms is shown at 7000 ms (age 6000) and gone at
            // 7001 ms.
            val users = perChannel.entries
                .filter { it.key != viewerId && (now - it.value) <= TYPING_WINDOW_MS }
                .map { it.key }
            if (users.isNotEmpty()) result[channelId] = users
        }
        return result
    }

    private val mentionRegex = Regex("""(?:^|\s)@([a-zA-Z0-9._\-@]*[a-zA-Z0-9_\-@])""")

    /**
     * Mentions are lowercased into a set, so repeats collapse and comparisons with usernames are
     * case-insensitive; a null message yields an empty set.
     */
    private fun extractMentions(message: String?): Set<String> =
        mentionRegex.findAll(message.orEmpty()).map { it.groupValues[1].lowercase() }.toSet()

    private fun isBroadcastMention(mentions: Set<String>): Boolean =
        "all" in mentions || "channel" in mentions || "everyone" in mentions

    /**
     * A user is mentioned by their own username, by any broadcast word, or by "here" when the
     * presence tracker does not report them as "offline".
     */
    private fun mentionsUser(mentions: Set<String>, user: User): Boolean {
        val username = user.username.lowercase()
        if (username in mentions) return true
        if (isBroadcastMention(mentions)) return true
        if ("here" in mentions && presence.getPresence(user.id) != "offline") return true
        return false
    }

    /**
     * Flattens line breaks to spaces for a one-line notification preview.
     */
    private fun buildPreview(message: String?): String {
        var text = message.orEmpty().replace('\n', ' ').replace('\r', ' ').trim()
        // A 200-character message becomes its first 140 characters plus "…", 141 characters in
        // all.
        if (text.length > 140) text = text.substring(0, 140) + "…"
        return text
    }

    /**
     * Only the author may edit; admins get no edit rights, unlike deletion.
     */
    fun canEditPost(userId: Id, post: Post): Boolean = post.userId == userId

    /**
     * Deletion is allowed to the author, to a channel admin of the post's channel, or to a system
     * admin.
     */
    fun canDeletePost(userId: Id, post: Post): Boolean =
        post.userId == userId || isChannelAdminOrSysAdmin(userId, post.channelId)

    fun canManageChannel(userId: Id, channelId: Id): Boolean =
        isChannelAdminOrSysAdmin(userId, channelId)

    /**
     * The system-admin check runs first, so it holds even when the channel no longer exists.
     */
    private fun isChannelAdminOrSysAdmin(userId: Id, channelId: Id): Boolean {
        if (isSystemAdmin(userId)) return true
        val channel = repo.getChannel(channelId) ?: return false
        // Channel roles are plain strings in the members map; only "channel_admin" grants
        // management here.
        return channel.members[userId] == "channel_admin"
    }

    private fun isSystemAdmin(userId: Id): Boolean =
        repo.getUser(userId)?.role == "system_admin"

    private fun isMember(channel: Channel, userId: Id): Boolean = channel.members.containsKey(userId)

    /**
     * Snapshot stream for a single client: emits a sync built from `startCursor`, then a fresh
     * one each time the notifier advances past the last emitted version.
     */
    fun syncFlow(userId: Id, startCursor: Long = 0L): Flow<SyncResponse> = flow {
        var cursor = startCursor
        while (true) {
            val sync = buildSync(userId, cursor)
            emit(sync)
            // The next wait starts from the version the emitted sync reported, not from the
            // caller's start cursor, so each loop delivers only what changed since the previous
            // emission.
            cursor = sync.cursor
            // Suspends until the notifier reaches a version beyond the cursor; the loop never ends
            // by itself and stops only when the collector is cancelled.
            notifier.awaitNext(cursor)
        }
    }

    // sync

    fun buildSync(userId: Id, cursor: Long): SyncResponse {
        // The version is read before any repository query, so the cursor handed back never claims
        // data newer than what this sync gathered.
        val syncVersion = notifier.current
        val allChannels = repo.getChannels()
        // Posts are limited to channels the user belongs to; open channels the user has not joined
        // appear in the channel list but contribute no posts.
        val memberChannelIds = allChannels.filter { it.members.containsKey(userId) }.map { it.id }.toHashSet()
        // Ordered by createAt with createLocalSeq breaking ties between posts made in the same
        // millisecond.
        var posts = repo.getPostsChangedSince(cursor)
            .filter { memberChannelIds.contains(it.channelId) }
            .sortedWith(compareBy({ it.createAt }, { it.createLocalSeq }))
        // First load (cursor = 0): cap each conversation to its most recent
        // INITIAL_POSTS_PER_CHANNEL posts plus all replies in their threads.
        // Incremental syncs (cursor > 0) return the full delta.
        if (cursor == 0L) {
            val capped = mutableListOf<Post>()
            posts.groupBy { it.channelId }.forEach { (_, group) ->
                val ordered = group.sortedWith(compareBy({ it.createAt }, { it.createLocalSeq }))
                // Keeps the last INITIAL_POSTS_PER_CHANNEL posts of each channel; a channel with
                // 40 posts keeps its newest 30.
                val recentRoots = ordered.takeLast(INITIAL_POSTS_PER_CHANNEL).map { it.id }.toHashSet()
                // Expand to include the replies in those threads.
                for (p in ordered) {
                    // A post is also kept when its rootId names a kept post; the set grows during
                    // the loop, so replies are gathered in creation order.
                    if (p.id in recentRoots || p.rootId in recentRoots) recentRoots.add(p.id)
                }
                capped.addAll(ordered.filter { it.id in recentRoots })
            }
            // Re-sorts the merged channel groups into one global order, since groupBy split them
            // apart.
            posts = capped.sortedWith(compareBy({ it.createAt }, { it.createLocalSeq }))
        }
        // Channel views are rebuilt in full on every sync rather than as a delta, so unread counts
        // and names always reflect the current state.
        val channels = buildVisibleChannelViews(userId, allChannels)
        // Categories are built from the visible views, and only joined channels are placed into
        // sections.
        val categories = buildSidebarCategories(userId, channels)
        return SyncResponse(
            cursor = syncVersion,
            posts = posts,
            channels = channels,
            categories = categories,
            users = repo.getUsersChangedSince(cursor),
            notifications = repo.getNotificationsChangedSince(userId, cursor),
            deletions = repo.getTombstonesSince(cursor),
            savedPosts = repo.getSavedPosts(userId).toList(),
            followedThreads = repo.getFollowedThreads(userId).toList(),
            presence = presence.snapshot(),
            customEmojis = repo.getCustomEmojis(),
            typing = buildTyping(userId),
        )
    }

    /**
     * Lists channels the user may see: every channel they belong to, every open channel, and, for
     * system admins, every private channel.
     */
    private fun buildVisibleChannelViews(userId: Id, allChannels: List<Channel>): List<ChannelView> {
        val admin = isSystemAdmin(userId)
        val views = mutableListOf<ChannelView>()
        for (channel in allChannels) {
            val isMember = channel.members.containsKey(userId)
            // Direct and group channels are never shown to non-members, even to system admins.
            if (!isMember && !(channel.type == "O" || (admin && channel.type == "P"))) continue
            views.add(buildChannelView(userId, channel, isMember))
        }
        return views
    }

    /**
     * Derives the per-viewer view: unread and mention counts from the read watermark, plus names
     * resolved for direct and group conversations.
     */
    private fun buildChannelView(userId: Id, channel: Channel, isMember: Boolean): ChannelView {
        val state = repo.getUserChannelState(userId, channel.id)
        var unread = 0
        var mentions = 0
        // Non-members always get zero unread and zero mentions.
        if (isMember) {
            val isDm = channel.type == "D" || channel.type == "G"
            val viewer = repo.getUser(userId)
            for (post in repo.getChannelPosts(channel.id)) {
                // The watermark is compared by createLocalSeq, so a post at or below lastReadSeq
                // counts as read whatever its timestamp.
                if (post.createLocalSeq <= state.lastReadSeq) continue
                // The viewer's own posts and typed posts (system messages carry a type) are never
                // unread.
                if (post.userId == userId || post.type != null) continue
                // In direct and group channels every unread post also counts as a mention;
                // elsewhere only posts that mention the viewer do.
                unread++
                if (isDm || (viewer != null && mentionsUser(extractMentions(post.message), viewer))) mentions++
            }
        }
        var displayName = channel.displayName
        var chName = channel.name
        if (channel.type == "D") {
            // The other party is the first member who is not the viewer; if no other member or
            // user record is found, the stored name is kept.
            val otherId = channel.members.keys.firstOrNull { it != userId }
            val other = otherId?.let { repo.getUser(it) }
            if (other != null) {
                chName = other.username
                // A blank first name falls back to the username; otherwise "First Last", trimmed
                // so that a blank last name leaves no trailing space.
                displayName = if (other.firstName.isBlank()) other.username else "${other.firstName} ${other.lastName}".trim()
            }
        } else if (channel.type == "G") {
            // Group names list the other members' first names (or usernames) case-insensitively
            // sorted, e.g. members "Ann" and a user "bob" with no first name give "Ann, bob".
            val names = channel.members.keys.filter { it != userId }
                .mapNotNull { repo.getUser(it) }
                .map { it.firstName.ifBlank { it.username } }
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
            if (names.isNotEmpty()) displayName = names.joinToString(", ")
        }
        return ChannelView(
            id = channel.id,
            name = chName,
            displayName = displayName,
            type = channel.type,
            purpose = channel.purpose,
            members = channel.members,
            isMember = isMember,
            unreadCount = unread,
            mentionCount = mentions,
            isFavorite = state.favorite,
            lastViewedAt = state.lastViewedAt,
            localSeq = channel.localSeq,
        )
    }

    /**
     * Single-channel view for the viewer; unlike the sidebar list, private channels are returned
     * only to members.
     */
    fun getChannelView(userId: Id, channelId: Id): ChannelView? {
        val channel = repo.getChannel(channelId) ?: return null
        val isMember = channel.members.containsKey(userId)
        if (!isMember && channel.type != "O") return null
        return buildChannelView(userId, channel, isMember)
    }

    // posts

    fun createPost(userId: Id, channelId: Id, request: CreatePostRequest): Post? {
        val channel = repo.getChannel(channelId) ?: return null
        if (!isMember(channel, userId)) return null
        // A client-supplied id makes sending repeatable: if that post exists, it is returned
        // unchanged when it belongs to the same author and channel, and null otherwise, with no
        // new post or side effects.
        if (request.id != null) {
            repo.getPost(request.id)?.let { return if (it.channelId == channelId && it.userId == userId) it else null }
        }
        val now = nowMs()
        // Attachment entries with an empty fileId are dropped before conversion.
        val attachments = request.attachments?.filter { it.fileId.isNotEmpty() }?.map { it.toAttachment() }.orEmpty()
        // Reply to the explicit list of posts, or - if the client sent none - to the latest
        // post in the channel.
        var previousPostIds = if (!request.previousPostIds.isNullOrEmpty()) {
            // Client-provided predecessors are used as sent.
            request.previousPostIds
        } else {
            // Without them, the predecessor is the channel's post with the highest createLocalSeq;
            // an empty channel gives an empty list.
            repo.getChannelPosts(channelId).maxByOrNull { it.createLocalSeq }?.id?.let { listOf(it) }.orEmpty()
        }
        // A threaded reply also lists its root among the previous post ids.
        if (request.rootId != null && request.rootId !in previousPostIds) previousPostIds = previousPostIds + request.rootId
        // The id falls back to one generated from the send time and message text when the client
        // sends none.
        val post = Post(
            id = request.id ?: Uuid.v7Hybrid(sortMs = now, content = request.message),
            channelId = channelId, userId = userId, message = request.message,
            rootId = request.rootId, inlineReplyTo = request.inlineReplyTo,
            createAt = now, updateAt = now,
            attachments = attachments,
            previousPostIds = previousPostIds,
        )
        // The stored post, not the local object, is used afterwards because its createLocalSeq is
        // read for the read watermark.
        val created = repo.upsertPost(post)
        presence.recordActivity(userId, "active")
        // Posting clears the author's typing signal in this channel at once instead of waiting for
        // TYPING_WINDOW_MS to expire.
        typing[channelId]?.remove(userId)
        // Implicit follow: posting opts the author into the thread.
        repo.setThreadFollow(userId, request.rootId ?: created.id, true)
        // Sending advances the watermark: the author's own post is never unread for them.
        markChannelReadUpTo(userId, channelId, created.createLocalSeq)
        // Notifications are generated after the post is stored and the author's watermark is
        // moved; markChannelReadUpTo also advances the notifier.
        generateNotifications(channel, created)
        return created
    }

    /**
     * A null attachment list keeps the existing attachments, while an empty list clears them;
     * empty-fileId entries are dropped as in createPost.
     */
    fun editPost(userId: Id, postId: Id, request: EditPostRequest): Post? {
        val post = repo.getPost(postId) ?: return null
        if (post.userId != userId) return post
        val attachments = request.attachments?.filter { it.fileId.isNotEmpty() }?.map { it.toAttachment() }
            ?: post.attachments
        return repo.upsertPost(
            post.copy(message = request.message, updateAt = nowMs(), isEdited = true, attachments = attachments),
        )
    }

    /**
     * Deletes the post, its thread replies and, transitively, every post that inline-replies to
     * anything being deleted.
     */
    fun deletePost(userId: Id, postId: Id): Boolean {
        val post = repo.getPost(postId) ?: return false
        if (!canDeletePost(userId, post)) return false
        val toDelete = mutableSetOf(postId)
        // Thread replies are looked up only for the target post itself, not for posts added later
        // in the loop.
        repo.getThreadReplies(postId).forEach { toDelete.add(it.id) }
        var grew = true
        // Repeats full scans until one pass adds nothing: deleting A where B inline-replies to A
        // and C to B removes all three, even if C is scanned before B is added.
        while (grew) {
            grew = false
            for (candidate in repo.getPosts()) {
                if (candidate.inlineReplyTo != null &&
                    candidate.inlineReplyTo in toDelete &&
                    candidate.id !in toDelete
                ) {
                    toDelete.add(candidate.id)
                    grew = true
                }
            }
        }
        // Deletion happens only after the full set is known, so the scans above run against an
        // unchanged post list.
        for (id in toDelete) repo.deletePost(id)
        return true
    }

    /**
     * Any member may react; returns null for a missing post or channel, or a non-member.
     */
    fun toggleReaction(userId: Id, postId: Id, emoji: String): Post? {
        val post = repo.getPost(postId) ?: return null
        val channel = repo.getChannel(post.channelId) ?: return null
        if (!isMember(channel, userId)) return null
        // Reactions are grouped per emoji, each holding the set of users who added it.
        val existing = post.reactions.find { it.emoji == emoji }
        val newReactions = if (existing == null) {
            post.reactions + Reaction(emoji, setOf(userId))
        } else if (userId in existing.users) {
            val updated = existing.copy(users = existing.users - userId)
            // Removing the last user drops the reaction entirely: a 👍 held only by u1 disappears
            // when u1 toggles it.
            if (updated.users.isEmpty()) post.reactions - existing
            else post.reactions.map { if (it === existing) updated else it }
        } else {
            val updated = existing.copy(users = existing.users + userId)
            // Identity comparison replaces exactly the matched entry, not another one that merely
            // compares equal.
            post.reactions.map { if (it === existing) updated else it }
        }
        return repo.upsertPost(post.copy(reactions = newReactions))
    }

    /**
     * Any channel member may pin or unpin; the flag is flipped on each call.
     */
    fun togglePin(userId: Id, postId: Id): Post? {
        val post = repo.getPost(postId) ?: return null
        val channel = repo.getChannel(post.channelId) ?: return null
        if (!isMember(channel, userId)) return null
        return repo.upsertPost(post.copy(isPinned = !post.isPinned))
    }

    /**
     * Creates at most one notification per channel member for a new post, excluding the author,
     * unknown users and bots.
     */
    private fun generateNotifications(channel: Channel, post: Post) {
        val mentions = extractMentions(post.message)
        val isDm = channel.type == "D" || channel.type == "G"
        val inlineTargetAuthor = post.inlineReplyTo?.let { repo.getPost(it)?.userId }
        for (memberId in channel.members.keys) {
            if (memberId == post.userId) continue
            val member = repo.getUser(memberId) ?: continue
            if (member.isBot) continue
            // The first matching case wins: a mention outranks a direct or group message, which
            // outranks a reply to the member's inline-reply target or a followed thread.
            val kind = when {
                mentionsUser(mentions, member) -> "mention"
                isDm -> "dm"
                inlineTargetAuthor == memberId -> "reply"
                // Only members still in the channel are considered, so following a thread gives no
                // reply notifications after leaving.
                post.rootId != null && repo.isThreadFollowed(memberId, post.rootId) -> "reply"
                else -> null
            } ?: continue
            repo.addNotification(
                Notification(
                    id = Uuid.v7Random(), userId = memberId, kind = kind,
                    channelId = channel.id, postId = post.id, actorId = post.userId,
                    preview = buildPreview(post.message), createAt = nowMs(),
                ),
            )
        }
    }

    fun markNotificationRead(userId: Id, notificationId: Id) {
        repo.markNotificationRead(userId, notificationId)
    }

    fun markAllNotificationsRead(userId: Id) {
        repo.markAllNotificationsRead(userId)
    }

    fun markChannelRead(userId: Id, channelId: Id) {
        val posts = repo.getChannelPosts(channelId)
        // An empty channel marks up to seq 0, which still records a view time.
        val maxSeq = if (posts.isEmpty()) 0L else posts.maxOf { it.createLocalSeq }
        markChannelReadUpTo(userId, channelId, maxSeq)
    }

    /** Mark the channel read up to and including the given post. */
    fun markChannelReadUpToPost(userId: Id, channelId: Id, postId: Id) {
        val post = repo.getPost(postId) ?: return
        // A post from another channel is ignored, so a stale client cannot move this channel's
        // watermark with an unrelated sequence.
        if (post.channelId != channelId) return
        markChannelReadUpTo(userId, channelId, post.createLocalSeq)
    }

    /**
     * Flips the follow state and returns the new value, true meaning now followed.
     */
    fun toggleThreadFollow(userId: Id, rootId: Id): Boolean {
        val now = !repo.isThreadFollowed(userId, rootId)
        repo.setThreadFollow(userId, rootId, now)
        notifier.advance()
        return now
    }

    fun recordActivity(userId: Id, activity: String?) {
        // A null activity is recorded as "active".
        presence.recordActivity(userId, activity ?: "active")
        // Only advance when the sweep detects an actual presence change.
        if (presence.sweepAndDetectChanges()) notifier.advance()
    }

    /**
     * Stores a typed post from a fixed system user id; the type keeps it out of unread counts,
     * mention counts and search results.
     */
    private fun addSystemMessage(channelId: Id, message: String, postType: String): Post {
        val now = nowMs()
        return repo.upsertPost(
            Post(
                id = Uuid.v7Hybrid(sortMs = now, content = message),
                channelId = channelId, userId = Uuid.v8("system"),
                message = message, type = postType, createAt = now, updateAt = now,
            ),
        )
    }

    // scrollback

    fun getChannelHistory(userId: Id, channelId: Id, beforeTimestamp: Long, limit: Int): List<Post> {
        val channel = repo.getChannel(channelId) ?: return emptyList()
        if (!isMember(channel, userId)) return emptyList()
        // A limit outside 1..100 falls back to 25: limit 0 gives 25, 150 gives 25, 50 gives 50.
        val cap = if (limit <= 0 || limit > 100) 25 else limit
        // Returns a page newest-first strictly before beforeTimestamp; the caller passes the
        // oldest timestamp it holds to get the next page back.
        return repo.getChannelPosts(channelId)
            .filter { it.createAt < beforeTimestamp }
            .sortedWith(compareByDescending<Post> { it.createAt }.thenByDescending { it.createLocalSeq })
            .take(cap)
    }

    /**
     * Case-insensitive substring search over user posts in the caller's channels; a blank query
     * returns nothing.
     */
    fun searchPosts(userId: Id, query: String?): List<Post> {
        val trimmed = query.orEmpty().trim()
        if (trimmed.isEmpty()) return emptyList()
        val memberChannelIds = repo.getChannels().filter { it.members.containsKey(userId) }.map { it.id }.toHashSet()
        // Results are limited to the 100 most recently created matches.
        return repo.getPosts()
            .filter { it.type == null && it.channelId in memberChannelIds && it.message.contains(trimmed, ignoreCase = true) }
            .sortedByDescending { it.createAt }
            .take(100)
    }

    /**
     * Moves the watermark to just before a post so that it, and everything after it, counts as
     * unread again.
     */
    fun markChannelUnreadFrom(userId: Id, postId: Id) {
        val post = repo.getPost(postId) ?: return
        var anchorSeq = post.createLocalSeq
        // For a thread reply the anchor is the root post, so the channel is marked unread from
        // where the thread begins.
        if (post.rootId != null) {
            val thread = repo.getPost(post.rootId)
            if (thread != null) anchorSeq = thread.createLocalSeq
        }
        val state = repo.getUserChannelState(userId, post.channelId)
        // The watermark may move backwards here, unlike markChannelReadUpTo; anchor seq 42 gives
        // lastReadSeq 41, and anchor 0 is clamped to 0.
        repo.upsertUserChannelState(
            state.copy(lastReadSeq = maxOf(0L, anchorSeq - 1)),
        )
        notifier.advance()
    }

    /**
     * Moves the read watermark forward to seq, refreshes the view time, and marks this channel's
     * notifications read up to that point.
     */
    private fun markChannelReadUpTo(userId: Id, channelId: Id, seq: Long) {
        val state = repo.getUserChannelState(userId, channelId)
        // When the watermark is already at or past seq and the channel was viewed before, only the
        // view time changes; the first view (lastViewedAt 0) always writes.
        if (seq <= state.lastReadSeq && state.lastViewedAt != 0L) {
            // Already read up to here: only refresh the last-viewed time.
            repo.upsertUserChannelState(state.copy(lastViewedAt = nowMs()))
        } else {
            // maxOf keeps the watermark from ever moving backwards through this path.
            repo.upsertUserChannelState(
                state.copy(lastReadSeq = maxOf(state.lastReadSeq, seq), lastViewedAt = nowMs()),
            )
        }
        // With seq 10, a notification for a post at seq 12 stays unread, one at seq 8 is marked
        // read.
        for (n in repo.getNotifications(userId).filter { it.channelId == channelId && !it.isRead }) {
            val post = repo.getPost(n.postId)
            // Notifications whose post no longer exists are marked read too, since only a found
            // post with a higher seq is skipped.
            if (post != null && post.createLocalSeq > seq) continue
            repo.markNotificationRead(userId, n.id)
        }
        notifier.advance()
    }

    // saved posts

    fun toggleSavedPost(userId: Id, postId: Id): Boolean {
        // The repository toggle returns the new saved state, which is passed back to the caller.
        val saved = repo.toggleSavedPost(userId, postId)
        notifier.advance()
        return saved
    }

    fun setStatus(userId: Id, customStatus: String?): User? {
        val user = repo.getUser(userId) ?: return null
        // A null status clears it to an empty string.
        return repo.upsertUser(user.copy(customStatus = customStatus.orEmpty()))
    }

    /**
     * Each null field in the request keeps the current value, so clients may send partial updates.
     */
    fun updateProfile(userId: Id, request: UpdateProfileRequest): User? {
        val user = repo.getUser(userId) ?: return null
        return repo.upsertUser(
            user.copy(
                firstName = request.firstName ?: user.firstName,
                lastName = request.lastName ?: user.lastName,
                avatarFileId = request.avatarFileId ?: user.avatarFileId,
            ),
        )
    }

    // channels

    fun createChannel(userId: Id, request: CreateChannelRequest): Channel {
        // The trimmed name becomes the display name and is slugified for the channel name.
        val name = request.name.trim()
        // Any type other than "P" creates an open channel.
        val type = if (request.type == "P") "P" else "O"
        val now = nowMs()
        val channel = Channel(
            id = Uuid.v7Hybrid(sortMs = now, content = name),
            name = slugify(name), displayName = name, type = type, purpose = request.purpose.orEmpty().trim(),
            members = mapOf(userId to "channel_admin"), createAt = now,
        )
        // The creator is the only member and holds channel_admin.
        val created = repo.upsertChannel(channel)
        addSystemMessage(created.id, "${actorName(userId)} created the channel.", "system_channel_created")
        return created
    }

    fun editChannel(userId: Id, channelId: Id, request: EditChannelRequest): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        if (!canManageChannel(userId, channelId)) return null
        // A null purpose keeps the old one; both values are trimmed.
        return repo.upsertChannel(
            channel.copy(displayName = request.displayName.trim(), purpose = (request.purpose ?: channel.purpose).trim()),
        )
    }

    /**
     * Idempotent for existing members: the channel is returned as is, with no new system message.
     */
    fun joinChannel(userId: Id, channelId: Id): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        if (channel.members.containsKey(userId)) return channel
        // Open channels are joinable by anyone and private ones only by system admins; direct and
        // group channels cannot be joined this way.
        val canJoin = channel.type == "O" || (channel.type == "P" && isSystemAdmin(userId))
        if (!canJoin) return null
        val updated = repo.upsertChannel(channel.copy(members = channel.members + (userId to "channel_user")))
        addSystemMessage(updated.id, "${actorName(userId)} joined the channel.", "system_join_channel")
        return updated
    }

    fun leaveChannel(userId: Id, channelId: Id): Boolean {
        val channel = repo.getChannel(channelId) ?: return false
        // Direct channels cannot be left; the call also fails for non-members.
        if (channel.type == "D" || !channel.members.containsKey(userId)) return false
        // The leave message is posted before the member is removed.
        addSystemMessage(channelId, "${actorName(userId)} left the channel.", "system_leave_channel")
        repo.upsertChannel(channel.copy(members = channel.members - userId))
        return true
    }

    fun addMember(actorId: Id, channelId: Id, request: AddMemberRequest): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        // Direct channel membership is fixed; the channel is returned unchanged rather than as an
        // error.
        if (channel.type == "D") return channel
        // In group conversations any member may add or remove people; other channels need a
        // channel or system admin.
        if (!canManageChannelOrGroupMember(actorId, channel)) return null
        // Only "channel_admin" is honoured; any other role becomes channel_user, and adding an
        // existing member overwrites their role.
        val role = if (request.role == "channel_admin") "channel_admin" else "channel_user"
        val updated = repo.upsertChannel(channel.copy(members = channel.members + (request.userId to role)))
        addSystemMessage(updated.id, "${actorName(actorId)} added ${actorName(request.userId)} to the channel.", "system_add_to_channel")
        return updated
    }

    fun removeMember(actorId: Id, channelId: Id, memberId: Id): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        if (channel.type == "D") return channel
        if (!canManageChannelOrGroupMember(actorId, channel)) return null
        val updated = repo.upsertChannel(channel.copy(members = channel.members - memberId))
        addSystemMessage(updated.id, "${actorName(actorId)} removed ${actorName(memberId)} from the channel.", "system_remove_from_channel")
        return updated
    }

    fun updateMemberRole(actorId: Id, channelId: Id, memberId: Id, request: UpdateMemberRoleRequest): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        // The target must already be a member, so this path never adds anyone.
        if (!canManageChannel(actorId, channelId) || !channel.members.containsKey(memberId)) return null
        val role = if (request.role == "channel_admin") "channel_admin" else "channel_user"
        return repo.upsertChannel(channel.copy(members = channel.members + (memberId to role)))
    }

    /**
     * Favorite state is per user in UserChannelState; the channel record itself is not changed.
     */
    fun toggleFavorite(userId: Id, channelId: Id): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        val state = repo.getUserChannelState(userId, channelId)
        repo.upsertUserChannelState(state.copy(favorite = !state.favorite))
        notifier.advance()
        return channel
    }

    // direct channels

    fun openDirectChannel(userId: Id, otherUserId: Id): Channel? {
        // A user cannot open a direct channel with themself, and the other user must exist.
        if (userId == otherUserId) return null
        val other = repo.getUser(otherUserId) ?: return null
        // The channel id is computed from both user ids and looked up before anything is created,
        // so an existing channel with that id is reused.
        val channelId = Uuid.v8(Uuid.sortChronological(userId, otherUserId))
        val existing = repo.getChannel(channelId)
        if (existing != null) {
            // A user who is missing from the existing channel is re-added as channel_user.
            if (!existing.members.containsKey(userId)) {
                return repo.upsertChannel(existing.copy(members = existing.members + (userId to "channel_user")))
            }
            return existing
        }
        val displayName = if (other.firstName.isBlank()) other.username else "${other.firstName} ${other.lastName}".trim()
        val channel = Channel(
            id = channelId, name = other.username, displayName = displayName, type = "D",
            members = mapOf(userId to "channel_user", otherUserId to "channel_user"), createAt = nowMs(),
        )
        return repo.upsertChannel(channel)
    }

    // group channels

    fun openGroupChannel(userId: Id, otherUserIds: List<Id>): Channel? {
        // Starts with the caller and adds only ids of existing users; unknown ids are dropped and
        // duplicates collapse.
        val uniqueIds = mutableSetOf(userId)
        for (otherId in otherUserIds) {
            if (repo.getUser(otherId) != null) uniqueIds.add(otherId)
        }
        // With no valid other user, no conversation is opened.
        if (uniqueIds.size <= 1) return null
        // A "group" of two is a direct message.
        if (uniqueIds.size == 2) {
            // Two participants become a direct channel: [b, b, unknown] from user a gives {a, b}
            // and opens the a–b direct channel.
            val otherId = uniqueIds.first { it != userId }
            return openDirectChannel(userId, otherId)
        }
        // An existing group with exactly this member set is reused.
        val existing = findGroupByMembers(uniqueIds)
        if (existing != null) return existing
        val sortedIds = Uuid.sortChronological(uniqueIds)
        val groupId = Uuid.v8(sortedIds)
        val members = sortedIds.associateWith { "channel_user" }
        val channel = Channel(
            id = groupId, name = groupId.asString(), displayName = "Group message",
            type = "G", members = members, createAt = nowMs(),
        )
        return repo.upsertChannel(channel)
    }

    fun convertGroupToChannel(actorId: Id, channelId: Id, request: ConvertGroupRequest): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        if (channel.type != "G") return null
        if (!channel.members.containsKey(actorId)) return null
        val name = request.displayName.trim().ifEmpty { "New Channel" }
        // Any type other than "O" makes the converted channel private.
        val type = if (request.type == "O") "O" else "P"
        // The converter becomes channel_admin; every other member keeps their role.
        val converted = repo.upsertChannel(
            channel.copy(name = slugify(name), displayName = name, type = type, members = channel.members + (actorId to "channel_admin")),
        )
        addSystemMessage(converted.id, "${actorName(actorId)} converted this group message into a channel.", "system_convert_group")
        return converted
    }

    fun changeChannelType(actorId: Id, channelId: Id, type: String): Channel? {
        val channel = repo.getChannel(channelId) ?: return null
        // Only open and private channels can switch type.
        if (channel.type != "O" && channel.type != "P") return null
        if (!canManageChannel(actorId, channelId)) return null
        // Any value other than "P" targets open.
        val targetType = if (type == "P") "P" else "O"
        // A request for the current type changes nothing and posts no message.
        if (targetType == channel.type) return channel
        val updated = repo.upsertChannel(channel.copy(type = targetType))
        val action = if (targetType == "P") "made the channel private." else "made the channel public."
        addSystemMessage(updated.id, "${actorName(actorId)} $action", "system_convert_channel")
        return updated
    }

    // helpers

    private fun findGroupByMembers(userIds: Set<Id>): Channel? =
        repo.getChannels().find { channel ->
            channel.type == "G" && channel.members.size == userIds.size && userIds.all { it in channel.members }
        }

    /**
     * Group conversations have no admins, so any member may manage them.
     */
    private fun canManageChannelOrGroupMember(actorId: Id, channel: Channel): Boolean =
        if (channel.type == "G") channel.members.containsKey(actorId) else canManageChannel(actorId, channel.id)

    /**
     * Falls back to "Someone" for unknown users; otherwise uses the same first/last name rule as
     * channel views.
     */
    private fun actorName(userId: Id): String {
        val user = repo.getUser(userId) ?: return "Someone"
        return if (user.firstName.isBlank()) user.username else "${user.firstName} ${user.lastName}".trim()
    }

    private fun slugify(value: String): String {
        var out = value.lowercase().trim()
        // Each character that is not a Unicode letter or digit becomes a hyphen.
        val chars = CharArray(out.length) { if (out[it].isLetterOrDigit()) out[it] else '-' }
        out = String(chars)
        // Runs of hyphens collapse and outer hyphens are trimmed: "  Team Alpha!! " becomes
        // "team-alpha--", then "team-alpha-", then "team-alpha".
        while ("--" in out) out = out.replace("--", "-")
        return out.trim('-')
    }

    // sidebar categories

    fun buildSidebarCategories(userId: Id, channelViews: List<ChannelView>): List<SidebarCategoryView> {
        // Seeding must happen first because the three built-in sections below are required.
        ensureDefaultCategories(userId)
        // Categories are processed in display order, which decides which one wins an explicitly
        // assigned channel.
        val categories = repo.getSidebarCategories(userId).sortedBy { it.order }
        val myChannels = channelViews.filter { it.isMember }
        val channelMap = myChannels.associateBy { it.id }

        // Explicit assignments from non-Favorites categories; the first category in order wins.
        val explicitChannelCategory = mutableMapOf<Id, Id>()
        // Favorites is skipped: favorite status comes from channel state, not from its stored
        // channelIds.
        for (cat in categories) {
            if (cat.type == "favorites") continue
            for (channelId in cat.channelIds) {
                if (channelId in channelMap && channelId !in explicitChannelCategory) {
                    explicitChannelCategory[channelId] = cat.id
                }
            }
        }
        // first throws if a built-in type is missing; deleteCategory refuses non-custom
        // categories, so once seeded these remain.
        val favoritesCat = categories.first { it.type == "favorites" }
        val channelsCat = categories.first { it.type == "channels" }
        val dmCat = categories.first { it.type == "direct_messages" }

        val categoryChannelIds = mutableMapOf<Id, MutableList<Id>>()
        categories.forEach { categoryChannelIds[it.id] = mutableListOf() }

        // Route each channel to exactly one section: favorite first, then an explicit
        // assignment, then the built-in default by type. A favorited channel lives only
        // in Favorites so it is not repeated in its default section.
        for (cv in myChannels) {
            // Example: a favorited channel that is also listed in a custom "Work" section appears
            // only in Favorites; unfavorited, it moves to "Work"; if "Work" is deleted, it falls
            // back to Channels or Direct Messages by type.
            val categoryId = when {
                cv.isFavorite -> favoritesCat.id
                cv.id in explicitChannelCategory -> explicitChannelCategory.getValue(cv.id)
                cv.type != "D" && cv.type != "G" -> channelsCat.id
                else -> dmCat.id
            }
            // Every target id was pre-filled above, so getValue cannot fail.
            categoryChannelIds.getValue(categoryId).add(cv.id)
        }

        return categories.map { category ->
            SidebarCategoryView(
                id = category.id,
                displayName = category.displayName,
                type = category.type,
                sorting = category.sorting,
                collapsed = category.collapsed,
                order = category.order,
                channelIds = orderChannels(category, categoryChannelIds.getValue(category.id), channelMap),
            )
        }
    }

    /** Order a section's channels per its sorting mode: alpha by name, recent newest-first,
     *  otherwise by the category's saved channel order. */
    private fun orderChannels(
        category: SidebarCategory,
        channelIds: List<Id>,
        byId: Map<Id, ChannelView>,
    ): List<Id> {
        // Any sorting value other than "alpha" or "recent" uses the category's saved order.
        return when (category.sorting) {
            "alpha" -> channelIds.sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { byId.getValue(it).displayName },
            )
            "recent" -> channelIds.sortedWith(
                compareByDescending<Id> { lastActivityAt(it) }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { byId.getValue(it).displayName },
            )
            else -> {
                // Each channel's index in the saved list; putIfAbsent keeps the first index when
                // an id repeats.
                val rank = HashMap<Id, Int>()
                category.channelIds.forEachIndexed { i, id -> rank.putIfAbsent(id, i) }
                // Channels not in the saved list have a null rank, which sorts ahead of ranked
                // ones; ties and unranked channels order by display name.
                channelIds.sortedWith(
                    compareBy<Id> { rank[it] }.thenBy(String.CASE_INSENSITIVE_ORDER) {
                        byId.getValue(it).displayName
                    },
                )
            }
        }
    }

    /**
     * A channel with no posts reports 0, so it sorts last under "recent".
     */
    private fun lastActivityAt(channelId: Id): Long =
        repo.getChannelPosts(channelId).maxOfOrNull { it.createAt } ?: 0L

    private fun ensureDefaultCategories(userId: Id) {
        // Seeding runs only when the user has no categories at all: Favorites and Channels sorted
        // "alpha", Direct Messages "recent", with orders 0, 1 and 2.
        if (repo.getSidebarCategories(userId).isNotEmpty()) return
        repo.upsertSidebarCategory(SidebarCategory(Uuid.v8(listOf(Uuid.v8("Favorites"), userId)), userId, "Favorites", "favorites", "alpha", order = 0))
        repo.upsertSidebarCategory(SidebarCategory(Uuid.v8(listOf(Uuid.v8("Channels"), userId)), userId, "Channels", "channels", "alpha", order = 1))
        repo.upsertSidebarCategory(SidebarCategory(Uuid.v8(listOf(Uuid.v8("Direct Messages"), userId)), userId, "Direct Messages", "direct_messages", "recent", order = 2))
    }

    fun createCategory(userId: Id, displayName: String?): SidebarCategory {
        ensureDefaultCategories(userId)
        // A null or blank name becomes "New Category".
        val name = displayName.orEmpty().trim().ifEmpty { "New Category" }
        // The new category takes the highest order plus one, so it is appended after all existing
        // sections.
        val maxOrder = (repo.getSidebarCategories(userId).maxOfOrNull { it.order }) ?: 0
        return repo.upsertSidebarCategory(
            SidebarCategory(Uuid.v7Hybrid(sortMs = nowMs(), content = name), userId, name, "custom", "manual", order = maxOrder + 1),
        )
    }

    fun updateCategory(userId: Id, categoryId: Id, request: UpdateCategoryRequest): SidebarCategory? {
        val category = repo.getSidebarCategory(categoryId) ?: return null
        if (category.userId != userId) return null
        // Only custom categories can be renamed, and a blank name is ignored; unknown sorting
        // values keep the current one; null collapsed keeps the current state.
        return repo.upsertSidebarCategory(
            category.copy(
                displayName = if (category.type != "custom") category.displayName
                    else request.displayName?.takeIf { it.isNotBlank() }?.trim() ?: category.displayName,
                sorting = when (val requested = request.sorting.orEmpty()) {
                    "manual", "recent", "alpha" -> requested
                    else -> category.sorting
                },
                collapsed = request.collapsed ?: category.collapsed,
            ),
        )
    }

    fun deleteCategory(userId: Id, categoryId: Id): Boolean {
        val category = repo.getSidebarCategory(categoryId) ?: return false
        // Only the owner's custom categories can be deleted; their channels return to default
        // sections on the next build.
        if (category.userId != userId || category.type != "custom") return false
        repo.deleteSidebarCategory(categoryId)
        return true
    }

    /** Apply a full drag-reorder: every category id in the given order; any the client omitted
     *  keep their relative order and land after, renumbered densely. */
    fun reorderCategories(userId: Id, categoryIds: List<Id>) {
        // Seeding first ensures the built-in sections take part in the renumbering.
        ensureDefaultCategories(userId)
        val ordered = categoryIds
        var nextOrder = 0
        val placed = mutableSetOf<Id>()
        for (id in ordered) {
            val category = repo.getSidebarCategory(id) ?: continue
            // Unknown ids, other users' categories and repeated ids are skipped without using up
            // an order slot.
            if (category.userId != userId || !placed.add(id)) continue
            if (category.order != nextOrder) {
                // Only changed orders are written, so an unchanged layout causes no updates.
                repo.upsertSidebarCategory(category.copy(order = nextOrder))
            }
            nextOrder++
        }
        // Example: with Favorites 0, Channels 1, DMs 2, Work 3 and a request [Work, Favorites],
        // the result is Work 0, Favorites 1, Channels 2, DMs 3.
        for (category in repo.getSidebarCategories(userId).filter { it.id !in placed }.sortedBy { it.order }) {
            if (category.order != nextOrder) {
                repo.upsertSidebarCategory(category.copy(order = nextOrder))
            }
            nextOrder++
        }
    }

    /** Replace a category's channel list and switch it to manual sorting. */
    fun setCategoryChannels(userId: Id, categoryId: Id, channelIds: List<Id>): SidebarCategory? {
        // Seeding first keeps the built-in sections present even when this is the user's first
        // action.
        ensureDefaultCategories(userId)
        val category = repo.getSidebarCategory(categoryId) ?: return null
        if (category.userId != userId) return null
        // Keeps only existing channels the user belongs to, and removes repeats while keeping
        // first positions.
        val filtered = channelIds.filter { channelId ->
            val channel = repo.getChannel(channelId) ?: return@filter false
            userId in channel.members
        }.distinct()
        // A channel belongs to one section at a time: claiming it in this (non-Favorites)
        // section removes it from every other section so it shows up only once.
        if (category.type != "favorites" && filtered.isNotEmpty()) {
            // Other sections, custom or built-in, drop the claimed channels; a list with none of
            // them is not rewritten.
            for (other in repo.getSidebarCategories(userId)) {
                if (other.id != categoryId && other.channelIds.any { it in filtered }) {
                    repo.upsertSidebarCategory(
                        other.copy(channelIds = other.channelIds.filter { it !in filtered }),
                    )
                }
            }
        }
        // The saved list becomes the manual order, so sorting is set to "manual" to make it take
        // effect.
        return repo.upsertSidebarCategory(category.copy(channelIds = filtered, sorting = "manual"))
    }

    /**
     * A blank or missing name falls back to the fileId, a missing content type to
     * "application/octet-stream", and a missing size to 0.
     */
    private fun AttachmentRequest.toAttachment() =
        Attachment(
            fileId,
            name?.takeIf { it.isNotBlank() } ?: fileId,
            contentType?.takeIf { it.isNotBlank() } ?: "application/octet-stream",
            size ?: 0L,
            manifest,
        )

    /**
     * Tuning values for the first-sync post cap and the two typing timers.
     */
    private companion object {
        /** Per-channel post cap on the first sync (cursor = 0). */
        const val INITIAL_POSTS_PER_CHANNEL = 30

        /** Repeated typing signals within this window don't advance the notifier. */
        const val TYPING_ADVANCE_THROTTLE_MS = 2_000L

        /** How long a typing signal stays visible to other members. */
        const val TYPING_WINDOW_MS = 6_000L
    }
}

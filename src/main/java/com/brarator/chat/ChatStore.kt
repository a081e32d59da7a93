/*
 * Holds one user's chat screen state and turns UI actions into calls on the chat service and the
 * peer-to-peer backend. A single MutableStateFlow of UiState is the shared state: applySync merges
 * every snapshot from chat.syncFlow into it, while most actions only launch a coroutine on the
 * supplied scope that calls the service or backend and leave the state alone. Drafts, pending
 * share text and URIs, pending attachments, the reply target and the right-hand panel are kept
 * only here. Building the store starts the sync collector and a heartbeat at once. Notifications
 * that arrive after the first sync are also pushed through freshNotifications.
 */
package com.brarator.chat

import android.util.Base64
import com.brarator.chat.core.ChatService
import com.brarator.chat.core.FileStore
import com.brarator.chat.core.SlashCommand
import com.brarator.chat.core.SlashCommandService
import com.brarator.chat.core.dto.AttachmentRequest
import com.brarator.chat.core.dto.CreatePostRequest
import com.brarator.chat.core.dto.EditChannelRequest
import com.brarator.chat.core.dto.EditPostRequest
import com.brarator.chat.core.dto.SyncResponse
import com.brarator.chat.core.dto.UpdateCategoryRequest
import com.brarator.chat.core.dto.UpdateProfileRequest
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Notification
import com.brarator.chat.dag.DagChatBackend
import com.brarator.chat.dag.InviteLinks
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Construction has side effects: init launches the sync collector and the heartbeat on scope, and
 * both run until that scope is cancelled.
 */
class ChatStore(
    internal val chat: ChatService,
    internal val slashCommandService: SlashCommandService,
    private val fileStore: FileStore,
    internal val currentUserId: Id,
    private val scope: CoroutineScope,
    private val backend: DagChatBackend,
) {
    /**
     * Every write goes through update, which reruns its lambda if another writer changed the value
     * in between, so lambdas passed to it must not have side effects.
     */
    internal val _state = MutableStateFlow(UiState(currentUserId))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Read once at construction; later changes to the service's command list are not picked up.
     */
    val slashCommands: List<SlashCommand> = slashCommandService.list()

    /**
     * Keyed by the channel id's string form, so two Id values with the same string share one
     * draft.
     */
    private val drafts = ConcurrentHashMap<String, String>()

    /**
     * A channel with no stored draft yields an empty string, never null.
     */
    fun draftFor(channelId: Id): String = drafts[channelId.asString()] ?: ""

    fun setDraft(channelId: Id, text: String) {
        // Empty text removes the entry, so the map only holds non-empty drafts; whitespace-only
        // text is still stored.
        if (text.isEmpty()) drafts.remove(channelId.asString()) else drafts[channelId.asString()] = text
    }

    /**
     * Holds at most one shared text; a second set before consumption overwrites the first.
     */
    @Volatile private var pendingShare: String? = null

    fun setPendingShare(text: String) { pendingShare = text }

    /**
     * Read-and-clear: the first call returns the stored text and any later call returns null until
     * setPendingShare runs again.
     */
    fun consumePendingShare(): String? {
        val s = pendingShare; pendingShare = null
        return s
    }

    /**
     * Kept in a StateFlow so the UI can observe incoming shared URIs; it stays set until
     * clearPendingShareUris is called.
     */
    private val _pendingShareUris = MutableStateFlow<List<String>>(emptyList())
    val pendingShareUris: StateFlow<List<String>> = _pendingShareUris.asStateFlow()

    fun setPendingShareUris(uris: List<String>) { _pendingShareUris.value = uris }
    fun clearPendingShareUris() { _pendingShareUris.value = emptyList() }

    /**
     * Attachments accumulate per channel string in insertion order until consumePendingAttachments
     * takes them.
     */
    private val pendingAttachments = LinkedHashMap<String, MutableList<AttachmentRequest>>()

    fun addPendingAttachment(channelId: Id, att: AttachmentRequest) {
        pendingAttachments.getOrPut(channelId.asString()) { mutableListOf() }.add(att)
    }

    fun consumePendingAttachments(channelId: Id): List<AttachmentRequest> {
        // The list is copied before the entry is removed, so the caller gets a snapshot; a channel
        // with nothing pending yields an empty list.
        val list = pendingAttachments[channelId.asString()]?.toList() ?: emptyList()
        pendingAttachments.remove(channelId.asString())
        return list
    }

    /**
     * Read by emitFreshNotifications to suppress notifications for the channel the user is looking
     * at.
     */
    @Volatile private var isAppActive = false

    /**
     * The 32-slot buffer lets tryEmit succeed without suspending; if subscribers fall 32
     * notifications behind, tryEmit returns false and that notification is dropped.
     */
    private val _freshNotifications = MutableSharedFlow<Notification>(extraBufferCapacity = 32)
    val freshNotifications: SharedFlow<Notification> = _freshNotifications.asSharedFlow()

    /**
     * Records every notification id ever seen, including those from the first sync and those
     * skipped for other reasons, so none of them is emitted later.
     */
    private val knownNotificationIds = HashSet<Id>()
    /**
     * Stays false until the first applySync finishes, which makes the first snapshot only seed
     * knownNotificationIds.
     */
    @Volatile private var firstSyncApplied = false

    init {
        // launch does not block, so init returns before any snapshot arrives and state starts as
        // UiState(currentUserId).
        scope.launch {
            chat.syncFlow(currentUserId).collect { snapshot ->
                applySync(snapshot)
            }
        }
        startHeartbeat()
    }

    fun setAppActive(active: Boolean) { isAppActive = active }

    /**
     * Users and posts are upserted into the existing maps, while channels, categories, presence,
     * followed threads, saved posts, custom emojis and typing are replaced wholesale by the
     * snapshot's values.
     */
    internal fun applySync(s: SyncResponse) {
        _state.update { current ->
            val users = current.users.toMutableMap()
            for (u in s.users) users[u.id] = u
            val posts = current.postsById.toMutableMap()
            // Deletions run before the snapshot's posts are merged, so a post that is both deleted
            // and present in the same snapshot ends up in the map.
            if (s.deletions.isNotEmpty()) {
                // Only deletions whose kind is "post" remove anything here; deletions of any other
                // kind have no effect on the state.
                val removedRoots = s.deletions
                    .filter { it.kind == "post" }
                    .map { it.id }
                    .toHashSet()
                if (removedRoots.isNotEmpty()) {
                    // Deleting a post also drops its thread replies and inline replies.
                    posts.values.removeAll { p ->
                        p.id in removedRoots ||
                            (p.rootId != null && p.rootId in removedRoots) ||
                            (p.inlineReplyTo != null && p.inlineReplyTo in removedRoots)
                    }
                }
            }
            // Incoming posts overwrite by id, so an edited post replaces the loaded copy.
            for (p in s.posts) posts[p.id] = p
            // Channels the user belongs to go to memberChannels whatever their type; non-member
            // channels count as unjoined only if their type is "O" or "P", and any other type is
            // left out of both lists.
            val memberChannels = s.channels.filter { it.isMember }
            val otherChannels = s.channels.filter {
                !it.isMember && (it.type == "O" || it.type == "P")
            }
            // Merged by id with the snapshot winning: if the state holds A unread and the snapshot
            // has A read, A ends up read. Ids missing from the snapshot are kept, and the result
            // is sorted newest first by createAt.
            val notifById = LinkedHashMap<Id, Notification>()
            for (n in current.notifications) notifById[n.id] = n
            for (n in s.notifications) notifById[n.id] = n
            val notifications = notifById.values.sortedByDescending { it.createAt }
            current.copy(
                users = users,
                memberChannels = memberChannels,
                unjoinedChannels = otherChannels,
                categories = s.categories,
                postsById = posts,
                notifications = notifications,
                presence = s.presence,
                followedThreads = s.followedThreads.toSet(),
                savedPosts = s.savedPosts.toSet(),
                customEmojis = s.customEmojis,
                typing = s.typing,
            )
        }
        // Runs after the state update and before the flag is set, so on the first snapshot every
        // id is recorded but nothing is emitted.
        emitFreshNotifications(s.notifications)
        firstSyncApplied = true
    }

    // Emits only unread notifications from others that are new since the first sync,
    // skipping those for the channel currently open while the app is in the foreground.
    private fun emitFreshNotifications(incoming: List<Notification>) {
        val current = _state.value
        for (n in incoming) {
            // add runs before any skip, so a notification first seen as read and later delivered
            // unread counts as old and is never emitted.
            val isNew = knownNotificationIds.add(n.id)
            if (!firstSyncApplied) continue
            if (!isNew) continue
            if (n.isRead) continue
            if (n.actorId == currentUserId) continue
            if (isAppActive && n.channelId == current.currentChannelId) continue
            _freshNotifications.tryEmit(n)
        }
    }

    /**
     * Reports "active" every 20 seconds whatever isAppActive says; the loop only ends when scope
     * is cancelled, which interrupts delay.
     */
    private fun startHeartbeat() {
        scope.launch {
            while (true) {
                chat.recordActivity(currentUserId, "active")
                delay(20_000)
            }
        }
    }

    fun openJoinInput() {
        // Starts the join flow with an empty input field.
        _state.update { it.copy(joinState = JoinState.Input("")) }
    }

    /**
     * An unparsable link returns without touching the join state. Otherwise it snapshots the known
     * network ids, registers a handshake callback, starts the join, arms a 15-second timer and
     * polls once a second for a new network.
     */
    fun startJoin(link: String) {
        val invite = InviteLinks.parseInvite(link) ?: return
        val beforeNetworks = backend.availableNetworks().map { it.id }.toSet()
        _state.update { it.copy(joinState = JoinState.Connecting(invite, false)) }
        backend.setOnContactEstablished { joinHandshakeSucceeded() }
        backend.joinFromInviteLink(invite.key, invite.ips)
        scope.launch {
            delay(15_000)
            _state.update {
                val js = it.joinState
                // The identity check on invite keeps an older join's timer from setting the flag
                // on a newer join, and it does nothing once the state has left Connecting.
                if (js is JoinState.Connecting && js.invite === invite)
                    it.copy(joinState = JoinState.Connecting(invite, true)) else it
            }
        }
        scope.launch {
            // The join is done once a network appears that was not known before.
            while (_state.value.joinState !is JoinState.Idle) {
                val afterNetworks = backend.availableNetworks().map { it.id }.toSet()
                val newId = (afterNetworks - beforeNetworks).firstOrNull()
                if (newId != null) {
                    backend.setActiveNetwork(newId)
                    completeJoin()
                    break
                }
                delay(1_000)
            }
        }
    }

    /**
     * Only moves Connecting to Syncing; a callback that arrives in Syncing or Idle is ignored.
     */
    fun joinHandshakeSucceeded() {
        val s = _state.value.joinState
        if (s is JoinState.Connecting)
            _state.update { it.copy(joinState = JoinState.Syncing(s.invite)) }
    }

    /**
     * Clears the handshake callback and returns to Idle, which also ends startJoin's polling loop;
     * cancelJoin does the same.
     */
    fun completeJoin() {
        backend.setOnContactEstablished(null)
        _state.update { it.copy(joinState = JoinState.Idle) }
    }

    fun cancelJoin() {
        backend.setOnContactEstablished(null)
        _state.update { it.copy(joinState = JoinState.Idle) }
    }

    /**
     * The selection changes synchronously and marking the channel read runs on
     * Dispatchers.Default, so the UI does not wait for the service.
     */
    fun setChannel(channelId: Id) {
        _state.update { it.copy(currentChannelId = channelId) }
        scope.launch(Dispatchers.Default) {
            chat.markChannelRead(currentUserId, channelId)
        }
    }

    fun markChannelRead(channelId: Id) {
        scope.launch(Dispatchers.Default) { chat.markChannelRead(currentUserId, channelId) }
    }

    /**
     * Marks the channel read only up to the given post.
     */
    fun markReadUpTo(channelId: Id, postId: Id) {
        scope.launch(Dispatchers.Default) {
            chat.markChannelReadUpToPost(currentUserId, channelId, postId)
        }
    }

    fun setReplyTarget(postId: Id) {
        _state.update { it.copy(replyTarget = postId) }
    }

    fun clearReplyTarget() = _state.update { it.copy(replyTarget = null) }

    /**
     * Does nothing with no open channel, or when the text is blank and there are no attachments.
     * Text is trimmed, so "  hi  " is sent as "hi".
     */
    fun sendMessage(text: String, attachments: List<AttachmentRequest> = emptyList()) {
        val cid = _state.value.currentChannelId ?: return
        val trimmed = text.trim()
        if (trimmed.isEmpty() && attachments.isEmpty()) return
        // The reply target is read and cleared before launching, so the next message is not sent
        // as a reply too.
        val target = _state.value.replyTarget
        if (target != null) clearReplyTarget()
        scope.launch(Dispatchers.Default) { runSendMessage(trimmed, cid, target, attachments) }
    }

    /**
     * The file id is the hash as lowercase two-digit hex, so hash bytes 0x0A, 0xFF give "0aff".
     * The raw bytes are stored locally under that id and the manifest is Base64-encoded without
     * line breaks.
     */
    suspend fun stageAttachment(bytes: ByteArray, name: String, contentType: String): AttachmentRequest {
        val manifestBytes = backend.node.offerFile(bytes)
        val fileId = backend.node.fileHashOf(bytes).joinToString("") { "%02x".format(it) }
        fileStore.putBytes(fileId, bytes)
        val manifestB64 = Base64.encodeToString(manifestBytes, Base64.NO_WRAP)
        return AttachmentRequest(
            fileId = fileId,
            name = name,
            contentType = contentType,
            size = bytes.size.toLong(),
            manifest = manifestB64,
        )
    }

    /**
     * This and the following toggles are fire-and-forget; the results come back only through later
     * syncs.
     */
    fun toggleReaction(postId: Id, emoji: String) {
        scope.launch(Dispatchers.Default) { chat.toggleReaction(currentUserId, postId, emoji) }
    }

    fun togglePin(postId: Id) {
        scope.launch(Dispatchers.Default) { chat.togglePin(currentUserId, postId) }
    }

    fun toggleSave(postId: Id) {
        scope.launch(Dispatchers.Default) { chat.toggleSavedPost(currentUserId, postId) }
    }

    fun deletePost(postId: Id) {
        scope.launch(Dispatchers.Default) { chat.deletePost(currentUserId, postId) }
    }

    fun markUnread(postId: Id) {
        scope.launch(Dispatchers.Default) { chat.markChannelUnreadFrom(currentUserId, postId) }
    }

    fun toggleThreadFollow(rootId: Id) {
        scope.launch(Dispatchers.Default) { chat.toggleThreadFollow(currentUserId, rootId) }
    }

    fun editPost(postId: Id, text: String) {
        scope.launch(Dispatchers.Default) {
            chat.editPost(currentUserId, postId, EditPostRequest(text.trim()))
        }
    }

    /**
     * The root must already be in postsById, otherwise the reply is dropped; the channel is taken
     * from the root, and an empty attachment list is sent as null.
     */
    fun sendThreadReply(
        rootId: Id,
        text: String,
        attachments: List<AttachmentRequest> = emptyList(),
    ) {
        val root = _state.value.postsById[rootId] ?: return
        val trimmed = text.trim()
        if (trimmed.isEmpty() && attachments.isEmpty()) return
        scope.launch(Dispatchers.Default) {
            chat.createPost(
                currentUserId,
                root.channelId,
                CreatePostRequest(
                    message = trimmed,
                    rootId = rootId,
                    attachments = attachments.takeIf { it.isNotEmpty() },
                ),
            )
        }
    }

    /**
     * These open functions only switch the right-hand panel and make no service calls.
     */
    fun openThread(rootId: Id) = _state.update { it.copy(rhs = Rhs.Thread(rootId)) }

    fun openSaved() = _state.update { it.copy(rhs = Rhs.Saved) }

    fun openMentions() = _state.update { it.copy(rhs = Rhs.Mentions) }

    fun openNotifications() = _state.update { it.copy(rhs = Rhs.Notifications) }

    fun openSearch() = _state.update { it.copy(rhs = Rhs.Search) }

    fun openThreads() = _state.update { it.copy(rhs = Rhs.Threads) }

    fun openPinned() = _state.update { it.copy(rhs = Rhs.Pinned) }

    fun openFiles() = _state.update { it.copy(rhs = Rhs.Files) }

    fun closeRhs() = _state.update { it.copy(rhs = Rhs.None) }

    fun markNotificationRead(id: Id) {
        scope.launch(Dispatchers.Default) { chat.markNotificationRead(currentUserId, id) }
    }

    fun markAllNotificationsRead() {
        scope.launch(Dispatchers.Default) { chat.markAllNotificationsRead(currentUserId) }
    }

    /**
     * The query is stored at once so the UI can show it while runSearch is still working.
     */
    fun search(query: String) {
        _state.update { it.copy(searchQuery = query) }
        scope.launch(Dispatchers.Default) {
            // runSearch publishes the results into the state itself.
            runSearch(query)
        }
    }

    /**
     * A null id from the backend means nothing is selected; otherwise the new channel is opened
     * and marked read.
     */
    fun createChannel(name: String, isPrivate: Boolean) {
        scope.launch(Dispatchers.Default) {
            val cid = backend.createChannelInActive(name, isPrivate) ?: return@launch
            setChannel(cid)
        }
    }

    fun joinChannel(channelId: Id) {
        // Grants this user member perms in the channel, then selects it and marks it read.
        scope.launch(Dispatchers.Default) {
            backend.grantChannelMember(channelId, currentUserId, false)
            setChannel(channelId)
        }
    }

    fun openDirect(userId: Id) {
        scope.launch(Dispatchers.Default) {
            val cid = backend.openDirectBlocking(userId) ?: return@launch
            setChannel(cid)
        }
    }

    fun openGroup(ids: List<Id>) {
        scope.launch(Dispatchers.Default) {
            val cid = backend.openGroupBlocking(ids) ?: return@launch
            setChannel(cid)
        }
    }

    /**
     * Grants membership with the admin flag false; setMemberRole uses the same call with the given
     * flag.
     */
    fun addMember(channelId: Id, userId: Id) {
        scope.launch(Dispatchers.Default) { backend.grantChannelMember(channelId, userId, false) }
    }

    fun removeMember(channelId: Id, memberId: Id) {
        scope.launch(Dispatchers.Default) { backend.revokeChannelMember(channelId, memberId) }
    }

    fun setMemberRole(channelId: Id, memberId: Id, admin: Boolean) {
        scope.launch(Dispatchers.Default) { backend.grantChannelMember(channelId, memberId, admin) }
    }

    fun setMemberPerms(channelId: Id, memberId: Id, perms: Int) {
        scope.launch(Dispatchers.Default) { backend.grantChannelMemberPerms(channelId, memberId, perms) }
    }

    /**
     * Only private channels ("P") go through the backend; for any other type this only clears the
     * selection if the channel was open.
     */
    fun leaveChannel(channelId: Id) {
        scope.launch(Dispatchers.Default) {
            val current = state.value.channel(channelId)
            if (current?.type == "P") {
                backend.leavePrivateChannel(channelId)
            }
            _state.update {
                if (it.currentChannelId == channelId) it.copy(currentChannelId = null) else it
            }
        }
    }

    fun toggleFavorite(channelId: Id) {
        scope.launch(Dispatchers.Default) { chat.toggleFavorite(currentUserId, channelId) }
    }

    fun setCategoryCollapsed(categoryId: Id, collapsed: Boolean) {
        scope.launch(Dispatchers.Default) {
            chat.updateCategory(currentUserId, categoryId, UpdateCategoryRequest(collapsed = collapsed))
        }
    }

    /**
     * Uses the oldest loaded createAt as the cursor and asks for 30 posts before it. With loaded
     * posts at 500 and 900, it requests 30 posts older than 500. No loaded posts, a cursor of 0 or
     * below, or an empty page stops it.
     */
    fun loadOlder(channelId: Id) {
        scope.launch(Dispatchers.Default) {
            val loaded = _state.value.postsById.values.filter { it.channelId == channelId }
            val before = loaded.minOfOrNull { it.createAt } ?: return@launch
            if (before <= 0) return@launch
            val older = chat.getChannelHistory(currentUserId, channelId, before, 30)
            if (older.isEmpty()) return@launch
            _state.update { cur ->
                val posts = cur.postsById.toMutableMap()
                for (p in older) posts[p.id] = p
                cur.copy(postsById = posts)
            }
        }
    }

    /**
     * Sends "active" or "idle"; the heartbeat keeps sending "active" every 20 seconds regardless.
     */
    fun markActivity(active: Boolean) {
        scope.launch(Dispatchers.Default) {
            chat.recordActivity(currentUserId, if (active) "active" else "idle")
        }
    }

    fun recordTyping(channelId: Id) {
        scope.launch(Dispatchers.Default) { chat.recordTyping(currentUserId, channelId) }
    }

    /**
     * Both fields are trimmed before being sent.
     */
    fun editChannel(channelId: Id, displayName: String, purpose: String) {
        scope.launch(Dispatchers.Default) {
            chat.editChannel(
                currentUserId,
                channelId,
                EditChannelRequest(displayName = displayName.trim(), purpose = purpose.trim()),
            )
        }
    }

    /**
     * Maps the flag to the same "P" and "O" type codes that applySync filters on.
     */
    fun changeChannelType(channelId: Id, toPrivate: Boolean) {
        scope.launch(Dispatchers.Default) {
            chat.changeChannelType(currentUserId, channelId, if (toPrivate) "P" else "O")
        }
    }

    /**
     * Names are trimmed while the avatar file id is passed as given.
     */
    fun updateProfile(firstName: String, lastName: String, avatarFileId: String?) {
        scope.launch(Dispatchers.Default) {
            chat.updateProfile(
                currentUserId,
                UpdateProfileRequest(
                    firstName = firstName.trim(),
                    lastName = lastName.trim(),
                    avatarFileId = avatarFileId,
                ),
            )
        }
    }

    fun setStatus(status: String) {
        scope.launch(Dispatchers.Default) { chat.setStatus(currentUserId, status.trim()) }
    }

    /**
     * Removes the channel and appends it, so it always ends last: moving a into [a, b, c] gives
     * [b, c, a]. An unknown category does nothing, and no other category is edited here.
     */
    fun moveChannelToCategory(channelId: Id, toCategoryId: Id) {
        scope.launch(Dispatchers.Default) {
            val cat = _state.value.categories.find { it.id == toCategoryId } ?: return@launch
            val ids = cat.channelIds.filterNot { it == channelId } + channelId
            chat.setCategoryChannels(currentUserId, toCategoryId, ids)
        }
    }

    fun createCategory(name: String) {
        scope.launch(Dispatchers.Default) { chat.createCategory(currentUserId, name.trim()) }
    }

    fun renameCategory(categoryId: Id, name: String) {
        scope.launch(Dispatchers.Default) {
            chat.updateCategory(currentUserId, categoryId, UpdateCategoryRequest(displayName = name.trim()))
        }
    }

    fun setCategorySorting(categoryId: Id, sorting: String) {
        scope.launch(Dispatchers.Default) {
            chat.updateCategory(currentUserId, categoryId, UpdateCategoryRequest(sorting = sorting))
        }
    }

    fun deleteCategory(categoryId: Id) {
        scope.launch(Dispatchers.Default) { chat.deleteCategory(currentUserId, categoryId) }
    }

    /**
     * Sends the full order, which replaces the existing one; reorderCategoryChannels does the same
     * for one category's channels.
     */
    fun reorderCategories(categoryIds: List<Id>) {
        scope.launch(Dispatchers.Default) { chat.reorderCategories(currentUserId, categoryIds) }
    }

    fun reorderCategoryChannels(categoryId: Id, channelIds: List<Id>) {
        scope.launch(Dispatchers.Default) {
            chat.setCategoryChannels(currentUserId, categoryId, channelIds)
        }
    }
}

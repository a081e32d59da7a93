/*
 * Composes the main screen from the ChatStore state flow: a modal drawer with networks and
 * channels, a top bar of panel shortcuts, and the current channel's Timeline above the composer,
 * with whichever right-hand panel ui.rhs names and any open dialog drawn after them. Which dialog
 * shows (profile, image, media, post actions, channel, app, network or invite) is decided by local
 * remembered values that each dialog's onDismiss clears. Side effects report the lifecycle to the
 * store, pick a first channel, stage shared files once a channel exists and handle back presses.
 * Timeline collects the state on its own, watches whether the list sits at its first item and
 * marks the channel read up to the newest post.
 */
package com.brarator.chat.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brarator.chat.AppGraph
import com.brarator.chat.Rhs
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.Attachment
import com.brarator.chat.core.model.Post
import com.brarator.chat.media.MediaKind
import com.brarator.chat.media.mediaKindOf
import com.brarator.chat.ui.composer.RichComposer
import kotlinx.coroutines.launch

/**
 * The main chat screen of the active network: the channel list in a drawer, the current
 * channel's timeline with its composer, the right-hand panels (threads, mentions, saved,
 * notifications, search, pinned, files) over it, and the profile sheet and media viewers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(graph: AppGraph) {
    val store = graph.chatStore
    // These flows are collected only while the lifecycle is at least STARTED; each new UiState,
    // settings value or share list recomposes the screen.
    val ui by store.state.collectAsStateWithLifecycle()
    val settings by graph.settings.settings.collectAsStateWithLifecycle()
    val pendingUris by store.pendingShareUris.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = androidx.compose.material3.rememberDrawerState(DrawerValue.Closed)
    // Kept as a MutableState holder rather than a delegated var, so the back handler and
    // resetBackPressedOnce work on the same object.
    val backPressedOnce = remember { mutableStateOf(false) }
    var profileUserId by remember { mutableStateOf<Id?>(null) }
    var viewedImage by remember { mutableStateOf<String?>(null) }
    var channelSettingsOpen by remember { mutableStateOf(false) }
    var viewedAttachment by remember { mutableStateOf<Attachment?>(null) }
    var actionPostId by remember { mutableStateOf<Id?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var showProfileEdit by remember { mutableStateOf(false) }
    var networkSettingsFor by remember { mutableStateOf<Id?>(null) }
    var inviteNetworkId by remember { mutableStateOf<Id?>(null) }
    // Custom emoji name to file id, rebuilt only when the list in the state changes; if two
    // entries share a name, the later one wins.
    val customEmoji = remember(ui.customEmojis) { ui.customEmojis.associate { it.name to it.fileId } }
    val onEmojiUsed: (String) -> Unit = { graph.settings.addRecentEmoji(it) }

    // The store is told whether the app is in the foreground (for notifications and presence).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed by the lifecycle owner, so a new owner gets its own observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Resume and pause each set both the active flag and the activity mark; all other
                // events are ignored.
                Lifecycle.Event.ON_RESUME -> { store.setAppActive(true); store.markActivity(true) }
                Lifecycle.Event.ON_PAUSE -> { store.setAppActive(false); store.markActivity(false) }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value returned here is what runs when the owner changes or the screen leaves
        // composition.
        ChatScreenLifecycleDisposable(lifecycleOwner, observer)
    }

    // With no channel chosen yet, open the first one the user is in.
    LaunchedEffect(ui.currentChannelId, ui.memberChannels) {
        // This reruns whenever the current id or the member list changes, so a current channel
        // that becomes null is replaced by the first member channel. With no member channels
        // nothing is picked and the placeholder text shows.
        if (ui.currentChannelId == null) ui.memberChannels.firstOrNull()?.let { store.setChannel(it.id) }
    }

    // Shared files wait for a channel, then are staged as attachments of its next message.
    val channelId = ui.currentChannelId
    LaunchedEffect(channelId, pendingUris) {
        if (channelId != null && pendingUris.isNotEmpty()) {
            // The list is copied and cleared in the store before staging; the rerun that the
            // cleared list triggers then finds it empty, so the same files are staged only once.
            val uris = pendingUris
            store.clearPendingShareUris()
            stageUris(uris, store, channelId, context)
        }
    }

    // Back: close the drawer first, then ask for a second press within 2 s before leaving.
    BackHandler(enabled = ui.rhs == Rhs.None) {
        // The handler is off while any right-hand panel is open, so these steps apply only to the
        // plain chat view.
        when {
            drawerState.isOpen -> scope.launch { closeDrawer(drawerState) }
            // A second press while the flag is still set finishes the hosting Activity; if the
            // context is not an Activity, nothing happens.
            backPressedOnce.value -> (context as? Activity)?.finish()
            else -> {
                backPressedOnce.value = true
                Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
                scope.launch { resetBackPressedOnce(backPressedOnce) }
            }
        }
    }

    // Everything below gets two callbacks: the media opener shows video and audio in the in-app
    // viewer dialog and passes any other kind to openAttachment in a coroutine, and the image
    // viewer sets the file id shown by AvatarViewer.
    CompositionLocalProvider(
        LocalMediaOpener provides { att ->
            when (mediaKindOf(att.contentType)) {
                MediaKind.VIDEO, MediaKind.AUDIO -> viewedAttachment = att
                else -> scope.launch { openAttachment(context, graph, att) }
            }
        },
        LocalImageViewer provides { viewedImage = it },
    ) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                ModalDrawerSheet {
                    // Choosing a channel also closes any right-hand panel so its timeline is
                    // visible. Invite closes the drawer, but opening network settings leaves it
                    // open.
                    ChannelDrawer(graph, ui.currentChannelId, drawerState, { networkSettingsFor = it }, onInvite = { inviteNetworkId = it; scope.launch { closeDrawer(drawerState) } }) { id ->
                        store.setChannel(id)
                        store.closeRhs()
                        scope.launch { closeDrawer(drawerState) }
                    }
                }
            },
        ) {
            // Tapping the title opens channel settings only when a channel is set.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                channelId?.let { ui.channel(it)?.displayName } ?: "",
                                Modifier.clickable(enabled = channelId != null) { channelSettingsOpen = true },
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = { scope.launch { ChatScreen_OpenDrawer(drawerState) } }) {
                                Icon(Icons.Filled.Menu, contentDescription = "Channels")
                            }
                        },
                        actions = {
                            IconButton(onClick = { store.openSearch() }, content = ComposableSingletons.searchIcon)
                            IconButton(onClick = { store.openThreads() }, content = ComposableSingletons.threadsIcon)
                            IconButton(onClick = { store.openMentions() }, content = ComposableSingletons.mentionsIcon)
                            IconButton(onClick = { store.openSaved() }) {
                                ComposableSingletons.savedIcon()
                            }
                            IconButton(onClick = { store.openNotifications() }) {
                                // The badge shows only for a positive unread count.
                                BadgedBox(
                                    badge = {
                                        if (ui.unreadNotificationCount > 0) Badge { Text("${ui.unreadNotificationCount}") }
                                    },
                                    content = ComposableSingletons.notificationsIcon,
                                )
                            }
                            ChatMoreMenu(store, onOpenChannelSettings = { channelSettingsOpen = channelId != null }, onOpenProfile = { showProfileEdit = true }, onOpenSettings = { showSettings = true })
                        },
                    )
                },
            ) { pad ->
                Column(Modifier.fillMaxSize().padding(pad)) {
                    // The timeline and composer need a channel id, so until there is one only this
                    // text shows.
                    if (channelId == null) {
                        Text(
                            "No channel yet",
                            modifier = Modifier.padding(24.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    } else {
                        // Weight gives the timeline all height the composer does not take. A
                        // long-press selects the post for the actions dialog, and the last
                        // callback opens the profile sheet for a user id.
                        Timeline(graph, channelId, customEmoji, Modifier.weight(1f), { actionPostId = it.id }) { profileUserId = it }
                        RichComposer(
                            store = store,
                            ui = ui,
                            channelId = channelId,
                            recentEmojis = settings.recentEmojis,
                            onEmojiUsed = onEmojiUsed,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }

        // The right-hand panel covers the screen while one is open; each closes through the store.
        val close = { store.closeRhs() }
        // Only one panel shows at a time, chosen by ui.rhs. On long-press, Saved, Search and
        // Pinned open the post's thread, while Thread opens the actions dialog.
        when (val rhs = ui.rhs) {
            Rhs.None -> {}
            is Rhs.Thread -> ThreadPanel(
                ui, store, rhs.rootId, customEmoji, settings.recentEmojis, onEmojiUsed,
                onLongPress = { actionPostId = it.id }, onClose = close,
            )
            Rhs.Saved -> SavedPanel(ui, store, customEmoji, onLongPress = { store.openThread(it.id) }, onClose = close)
            Rhs.Mentions -> MentionsPanel(ui, store, onClose = close)
            Rhs.Notifications -> NotificationsPanel(ui, store, onClose = close)
            Rhs.Search -> SearchPanel(ui, store, customEmoji, onLongPress = { store.openThread(it.id) }, onClose = close)
            Rhs.Pinned -> PinnedPanel(ui, store, customEmoji, onLongPress = { store.openThread(it.id) }, onClose = close)
            Rhs.Files -> FilesPanel(ui, store, onOpenImage = { viewedImage = it }, onClose = close)
            Rhs.Threads -> ThreadsPanel(ui, store, onClose = close)
        }

        // Each overlay below shows while its local value is set and clears that value on dismiss;
        // more than one can be set at once.
        profileUserId?.let { id ->
            ProfileSheet(ui, store, id, onOpenAvatar = { viewedImage = it }, onDismiss = { profileUserId = null })
        }
        viewedImage?.let { fileId -> AvatarViewer(fileId, onDismiss = { viewedImage = null }) }
        // The flag can still be true after channelId has become null, so both are checked.
        if (channelSettingsOpen && channelId != null) {
            ChannelSettings(ui, store, channelId, onDismiss = { channelSettingsOpen = false })
        }
        viewedAttachment?.let { att -> MediaViewerDialog(graph.backend.fileStore, att, onDismiss = { viewedAttachment = null }) }
        // The dialog shows only while the selected id still resolves in postsById.
        actionPostId?.let { ui.postsById[it] }?.let { post ->
            PostActionsDialog(ui, store, post, settings.recentEmojis, onDismiss = { actionPostId = null })
        }
        if (showSettings) AppSettingsScreen(graph, channelId, onDismiss = { showSettings = false })
        if (showProfileEdit) EditProfileScreen(graph, onDismiss = { showProfileEdit = false })
        networkSettingsFor?.let { id -> NetworkSettingsScreen(graph, id, onDismiss = { networkSettingsFor = null }) }
        inviteNetworkId?.let { id -> InviteScreen(graph, id, onClose = { inviteNetworkId = null }) }
    }
}

/** The current channel's top-level posts, oldest first; scrolling to the top loads older ones. */
@Composable
private fun Timeline(
    graph: AppGraph,
    channelId: Id,
    customEmoji: Map<String, String>,
    modifier: Modifier,
    onLongPress: (Post) -> Unit,
    onOpenProfile: (Id) -> Unit,
) {
    val store = graph.chatStore
    val ui by store.state.collectAsStateWithLifecycle()
    // The timeline is read fresh from the state on every recomposition.
    val posts = ui.timeline(channelId)
    val listState = rememberLazyListState()

    // Restarts per channel. snapshotFlow emits only when the value changes, so the collector sees
    // true each time the list reaches its first item with at least one item present, and false
    // when it leaves.
    LaunchedEffect(channelId) {
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.layoutInfo.totalItemsCount > 0 }
            .collect(ChatScreenTimelineCollector(store, channelId))
    }
    // Follow the newest post; the channel is read up to it.
    LaunchedEffect(channelId, posts.lastOrNull()?.id) {
        // Keyed by the last post's id, so a new message scrolls to the bottom, while older posts
        // loaded at the top (last id unchanged) leave the scroll position alone.
        if (posts.isNotEmpty()) listState.scrollToItem(posts.size - 1)
        posts.lastOrNull()?.let { store.markReadUpTo(channelId, it.id) }
    }

    LazyColumn(modifier = modifier.fillMaxWidth(), state = listState) {
        // Rows are keyed by post id, so they keep their state when older posts are inserted above
        // them.
        items(posts, key = { it.id.asString() }) { post ->
            PostRow(
                ui = ui,
                store = store,
                post = post,
                customEmoji = customEmoji,
                showThreadSummary = true,
                onOpenProfile = onOpenProfile,
                onLongPress = onLongPress,
            )
        }
    }
}

/** The networks this node belongs to (tap to switch) and the active network's channels. */
@Composable
private fun ChannelDrawer(graph: AppGraph, currentChannelId: Id?, drawerState: DrawerState, onOpenNetworkSettings: (Id) -> Unit, onInvite: (Id) -> Unit, onSelect: (Id) -> Unit) {
    // The notifier is used only as a tick: each emission re-reads the network list and the active
    // id from the backend, which are not observed otherwise.
    val ticks by graph.backend.notifier.changes.collectAsStateWithLifecycle(initialValue = 0L)
    val networks = remember(ticks) { graph.backend.availableNetworks() }
    val active = remember(ticks) { graph.backend.activeNetwork }
    Column(Modifier.padding(8.dp)) {
        Row(Modifier.padding(12.dp)) {
            ComposableSingletons.networksIcon()
            Text("Networks", modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleSmall)
        }
        // A blank display name falls back to the network's name; the entry whose id equals the
        // active one is marked selected.
        for (summary in networks) {
            NavigationDrawerItem(
                label = { Text(summary.displayName.ifBlank { summary.name }) },
                selected = summary.id == active,
                onClick = SetActiveNetworkAction(graph.backend, summary) {},
                badge = {
                    Row {
                        IconButton(onClick = InviteNetworkAction(onInvite, summary), content = ComposableSingletons.inviteIcon)
                        IconButton(onClick = OpenNetworkSettingsAction(onOpenNetworkSettings, summary), content = ComposableSingletons.settingsIcon)
                    }
                },
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // The channel list for the active network sits below the divider and shares onSelect with
        // the caller.
        ChannelSidebar(graph, currentChannelId, drawerState, onSelect = onSelect)
    }
}

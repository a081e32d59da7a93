package com.brarator.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brarator.chat.AppGraph
import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.dto.SidebarCategoryView
import com.brarator.chat.core.id.Id
import kotlinx.coroutines.launch

/**
 * The active network's channels by sidebar category (Favorites first), with a channel filter,
 * the add menu (create, browse, category, group message), each category's menu and collapse,
 * and drag reorder of the categories and of a category's channels.
 */
@Composable
internal fun ChannelSidebar(
    graph: AppGraph,
    currentChannelId: Id?,
    drawerState: DrawerState,
    modifier: Modifier = Modifier,
    onSelect: (Id) -> Unit,
) {
    val store = graph.chatStore
    val ui by store.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf("") }
    val order = remember(ui.categories) { mutableStateOf(ui.categories.sortedWith(SidebarCategoryOrderComparator())) }
    val dragIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(0f) }
    val rowPx = with(LocalDensity.current) { 48.dp.toPx() }

    Column(modifier) {
        // A closed drawer keeps its content composed; the filter field is there only while it opens or is open.
        if (drawerState.targetValue == DrawerValue.Open || drawerState.isOpen) OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = ComposableSingletons.searchPlaceholderText,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            // Searching runs the message search and shows its panel.
            keyboardActions = KeyboardActions(onSearch = {
                store.search(query.trim())
                store.openSearch()
                scope.launch { mainChatCloseDrawer(drawerState) }
            }),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        )
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Channels", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            IconButton(onClick = { menuOpen = true }, content = ComposableSingletons.addIcon)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for (item in listOf("Create channel", "Browse channels", "Create category", "Group message")) {
                    DropdownMenuItem(text = { Text(item) }, onClick = { menuOpen = false; dialog = item })
                }
            }
        }
        val cats = order.value
        val keyAt = ItemKeyAt({ (it as SidebarCategoryView).id.asString() }, cats)
        LazyColumn(Modifier.fillMaxWidth()) {
            items(cats.size, key = { keyAt(it)!! }, contentType = ItemContentTypeAt(NullItemKey, cats)) { i ->
                val cat = cats[i]
                Column(
                    Modifier
                        .graphicsLayer { translationY = if (dragIndex.value == i) dragOffset.value else 0f }
                        .pointerInput(cat.id, order, SidebarDragHandler(i, dragIndex, dragOffset, store, order, rowPx)),
                ) {
                    CategoryHeader(store, cat)
                    if (!cat.collapsed) {
                        val channels = cat.channelIds.mapNotNull { ui.channel(it) }
                            .filter { query.isBlank() || it.displayName.contains(query.trim(), ignoreCase = true) }
                        ReorderableChannelColumn(store, cat.id, channels, currentChannelId, rowPx, onSelect)
                    }
                }
            }
        }
    }

    val close = { dialog = "" }
    when (dialog) {
        "Create channel" -> CreateChannelDialog(onDismiss = close) { name, private ->
            store.createChannel(name, private)
            close()
            scope.launch { ChatScreen_CloseDrawer_25(drawerState) }
        }
        "Browse channels" -> AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Close") } },
            title = { Text("Browse channels") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (ui.unjoinedChannels.isEmpty()) Text("No other channels")
                    for (ch in ui.unjoinedChannels) {
                        TextButton(onClick = {
                            store.joinChannel(ch.id)
                            close()
                            scope.launch { ChatScreen_CloseDrawer_26(drawerState) }
                        }) { Text("Join " + ch.displayName) }
                    }
                }
            },
        )
        "Create category" -> NameDialog("Create category", "Category name", "", onDismiss = close) {
            store.createCategory(it)
            close()
        }
        "Group message" -> GroupMessageDialog(ui, onDismiss = close) { ids ->
            store.openGroup(ids)
            close()
            scope.launch { ChatScreen_CloseDrawer_28(drawerState) }
        }
    }
}

/** A category's header: tap to collapse or expand; its menu renames, sorts or deletes it. */
@Composable
private fun CategoryHeader(store: ChatStore, cat: SidebarCategoryView) {
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { store.setCategoryCollapsed(cat.id, !cat.collapsed) }.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (cat.collapsed) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = if (cat.collapsed) "Expand" else "Collapse",
        )
        Text(cat.displayName, Modifier.weight(1f).padding(start = 4.dp), style = MaterialTheme.typography.labelLarge)
        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = cat.displayName + " options") }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Only custom categories are renamed or deleted (ChatService leaves the others as they are).
            if (cat.type == "custom") {
                DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen = false; renaming = true })
            }
            for ((sorting, label) in listOf("alpha" to "Sort alphabetically", "recent" to "Sort by recent", "manual" to "Sort manually")) {
                DropdownMenuItem(
                    text = { Text(label) },
                    enabled = cat.sorting != sorting,
                    onClick = { menuOpen = false; store.setCategorySorting(cat.id, sorting) },
                )
            }
            if (cat.type == "custom") {
                DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; store.deleteCategory(cat.id) })
            }
        }
    }
    if (renaming) {
        NameDialog("Rename category", "Category name", cat.displayName, onDismiss = { renaming = false }) {
            store.renameCategory(cat.id, it)
            renaming = false
        }
    }
}

/** A category's channel rows; dragging a row moves it, and the order is saved when the drag ends. */
@Composable
private fun ReorderableChannelColumn(
    store: ChatStore,
    categoryId: Id,
    channels: List<ChannelView>,
    currentChannelId: Id?,
    rowPx: Float,
    onSelect: (Id) -> Unit,
) {
    val order = remember(channels) { mutableStateOf(channels) }
    val dragIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(0f) }
    Column {
        order.value.forEachIndexed { i, ch ->
            NavigationDrawerItem(
                label = { Text(if (ch.type == "O" || ch.type == "P") "# " + ch.displayName else ch.displayName) },
                selected = ch.id == currentChannelId,
                onClick = { onSelect(ch.id) },
                icon = if (ch.type == "P") ({ Icon(Icons.Filled.Lock, contentDescription = "Private") }) else null,
                badge = { if (ch.unreadCount > 0) Badge { Text("${ch.unreadCount}") } },
                modifier = Modifier
                    .graphicsLayer { translationY = if (dragIndex.value == i) dragOffset.value else 0f }
                    .pointerInput(i, order, ReorderableChannelColumnDragHandler(i, dragIndex, dragOffset, store, categoryId, order, rowPx)),
            )
        }
    }
}

@Composable
private fun CreateChannelDialog(onDismiss: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    var name by remember { mutableStateOf("") }
    var private by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        // A blank name is refused, as the network name is on onboarding.
        confirmButton = { TextButton(onClick = { onCreate(name.trim(), private) }, enabled = name.isNotBlank()) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Create channel") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Channel name") }, singleLine = true)
                Row(Modifier.toggleable(private, onValueChange = { private = it }), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = private, onCheckedChange = null)
                    Text("Private")
                }
            }
        },
    )
}

/** One text field and a confirm button. */
@Composable
internal fun NameDialog(title: String, label: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(name) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(label) }, singleLine = true) },
    )
}

/** Picks other users of the network for a group message. */
@Composable
private fun GroupMessageDialog(ui: UiState, onDismiss: () -> Unit, onStart: (List<Id>) -> Unit) {
    val picked = remember { mutableStateListOf<Id>() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onStart(picked.toList()) }, enabled = picked.isNotEmpty()) { Text("Start") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Group message") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (user in ui.users.values.filter { it.id != ui.currentUserId }) {
                    Row(
                        Modifier.toggleable(user.id in picked, onValueChange = { if (it) picked.add(user.id) else picked.remove(user.id) }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = user.id in picked, onCheckedChange = null)
                        Text(nameOf(user))
                    }
                }
            }
        },
    )
}

/*
 * Offers a post's actions in an AlertDialog; each action is one ChatStore call followed by
 * onDismiss through the local act helper. The reaction row holds up to six catalog names: recent
 * emoji characters mapped back to names, then the quick list, with duplicates removed. Edit
 * replaces the whole dialog with EditPostDialog in place, keeping the same onDismiss, so saving or
 * cancelling there closes everything.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.model.Post
import com.brarator.chat.markdown.EmojiCatalog

/** Reactions offered first: the recently used emojis, then a few common ones (by catalog name). */
private val quickReactions = listOf("+1", "heart", "joy", "tada", "eyes")

/**
 * The long-press actions on a post: react, reply, reply in thread, pin, save, mark unread and,
 * where the user may, edit and delete. Each action goes through the store and closes the sheet.
 */
@Composable
fun PostActionsDialog(
    ui: UiState,
    store: ChatStore,
    post: Post,
    recentEmojis: List<String>,
    onDismiss: () -> Unit,
) {
    var editing by remember(post.id) { mutableStateOf(false) }
    // While editing, only the edit dialog is drawn; the flag is per post id, so another post
    // starts in the action list.
    if (editing) return EditPostDialog(store, post, onDismiss)
    // Edit is offered only for one's own posts, while Delete depends on canDeletePost, computed
    // once per post id.
    val mine = post.userId == ui.currentUserId
    val canDelete = remember(post.id) { store.chat.canDeletePost(ui.currentUserId, post) }
    val names = remember(recentEmojis) {
        // Reverses the catalog into character to name, so a recent character found in it yields
        // its name and unknown characters are dropped. If the recents map to "tada" and "eyes",
        // the row reads tada, eyes, +1, heart, joy and is then cut to six.
        val byChar = EmojiCatalog.byName.entries.associate { (name, char) -> char to name }
        (recentEmojis.mapNotNull { byChar[it] } + quickReactions).distinct().take(6)
    }
    fun act(action: () -> Unit) { action(); onDismiss() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(Modifier.padding(bottom = 8.dp)) {
                    for (name in names) {
                        // Shows the catalog character, or the bare name if the catalog lacks it;
                        // the reaction is toggled by name.
                        Text(
                            EmojiCatalog.byName[name] ?: name,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier
                                .clickable { act { store.toggleReaction(post.id, name) } }
                                .padding(6.dp),
                        )
                    }
                }
                ActionRow("Reply") { act { store.setReplyTarget(post.id) } }
                // Only a root post (rootId null) offers a thread reply.
                if (post.rootId == null) ActionRow("Reply in thread") { act { store.openThread(post.id) } }
                ActionRow(if (post.isPinned) "Unpin" else "Pin") { act { store.togglePin(post.id) } }
                ActionRow(if (post.id in ui.savedPosts) "Unsave" else "Save") { act { store.toggleSave(post.id) } }
                ActionRow("Mark as unread") { act { store.markUnread(post.id) } }
                // Edit does not call act, so the dialog stays open and redraws as the editor.
                if (mine) ActionRow("Edit") { editing = true }
                if (canDelete) ActionRow("Delete") { act { store.deletePost(post.id) } }
            }
        },
    )
}

@Composable
private fun ActionRow(label: String, onClick: () -> Unit) {
    // The whole row width is tappable, with vertical padding inside the click area.
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Edits the text of one's own post. */
@Composable
private fun EditPostDialog(store: ChatStore, post: Post, onDismiss: () -> Unit) {
    // The draft starts from the stored message and is kept per post id. Save is disabled for blank
    // text and sends the text untrimmed.
    var text by remember(post.id) { mutableStateOf(post.message) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit message") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth()) },
        confirmButton = {
            TextButton(onClick = { store.editPost(post.id, text); onDismiss() }, enabled = text.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

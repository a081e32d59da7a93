/*
 * Builds the chat message composer: a text field backed by a per-channel or per-thread draft, plus
 * autocomplete, a Markdown toolbar, an emoji picker, attachment chips, a reply-target banner and a
 * rendered preview. Every edit goes through updateValue, which stores the text as the draft and
 * may report typing, and send() hands the text and a copy of the staged attachments to the store
 * before clearing both. The draft text, staged attachments and preview flag are remembered per
 * draftKey, so moving to another channel or thread starts fresh while the emoji panel's open state
 * carries over. Picked files are read off the main thread by readUri and staged by addPickedFile
 * before they appear as chips.
 */
package com.brarator.chat.ui.composer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import com.brarator.chat.ChatStore
import com.brarator.chat.UiState
import com.brarator.chat.core.dto.AttachmentRequest
import com.brarator.chat.core.id.Id
import com.brarator.chat.markdown.EmojiCatalog
import com.brarator.chat.markdown.EmojiEntry
import com.brarator.chat.markdown.MessageText
import com.brarator.chat.ui.colorFor
import com.brarator.chat.ui.nameOf
import com.brarator.chat.ui.theme.LocalPeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * RichComposer — the rich message composer.
 *
 * Provides:
 *  - Inline autocomplete.
 *  - Source / rendered toggle.
 *  - Emoji picker grouped by category.
 *  - Markdown formatting toolbar — bold / italic / spoiler.
 *  - Multi-line input (no `imeAction=Send`).
 *  - Inline attachment preview chips before send.
 *  - Reply-target preview.
 *
 * Usable both as the root channel composer and as the thread reply composer
 * (with `rootId` set).
 */
@Composable
fun RichComposer(
    store: ChatStore,
    ui: UiState,
    channelId: Id,
    /** Recently-used emojis, shown as the "Recent" picker category. */
    recentEmojis: List<String>,
    onEmojiUsed: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** When non-null this composer targets a thread reply. */
    rootId: Id? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Draft is keyed per-channel (or per-thread root when rootId != null).
    val draftKey = rootId ?: channelId
    // Prefill: persisted draft, else a pending share (channel composer only).
    var value by remember(draftKey) {
        // ifBlank also treats a whitespace-only draft as empty, so a draft of spaces gives way to
        // a pending share; a thread composer never takes the share, leaving it for a channel
        // composer.
        val seeded = store.draftFor(draftKey).ifBlank {
            if (rootId == null) store.consumePendingShare().orEmpty() else ""
        }
        mutableStateOf(TextFieldValue(seeded))
    }
    // Attachments live in a snapshot list so that adding or removing one from a click or a
    // coroutine recomposes the chip row and the Send button's enabled state.
    val attachments = remember(draftKey) { mutableStateListOf<AttachmentRequest>() }
    // Not keyed on draftKey, so an open emoji panel stays open when the composer switches to
    // another channel or thread.
    var showEmoji by remember { mutableStateOf(false) }
    var preview by remember(draftKey) { mutableStateOf(false) }

    // Custom emoji name → file id.
    val customEmoji = remember(ui.customEmojis) {
        // If two custom emojis share a name, associate keeps the last one's file id.
        ui.customEmojis.associate { it.name to it.fileId }
    }

    val focusRequester = remember { FocusRequester() }

    fun updateValue(new: TextFieldValue) {
        // Only growth counts as typing: "hi" to "hi!" does, while deleting a character, moving the
        // cursor or replacing a selection with shorter text does not.
        val typing = new.text.length > value.text.length
        value = new
        // Thread-panel drafts key off the root post id; typing doesn't feed
        // the channel typing-indicator for thread-panel edits.
        store.setDraft(draftKey, new.text)
        if (rootId == null && typing && new.text.isNotBlank()) {
            // Fires once per growing edit on the channel composer only, and never when the new
            // text is blank, so typing only spaces reports nothing.
            store.recordTyping(channelId)
        }
    }

    fun send() {
        // Same condition as the Send button's enabled flag, so an empty message with no files is
        // dropped silently.
        if (value.text.isBlank() && attachments.isEmpty()) return
        if (rootId != null) {
            // toList() copies the attachments first, because attachments.clear() below would
            // otherwise empty the list the store just received.
            store.sendThreadReply(rootId, value.text, attachments.toList())
        } else {
            store.sendMessage(value.text, attachments.toList())
        }
        // The stored draft is cleared along with the field so the sent text is not restored the
        // next time this key is shown.
        store.setDraft(draftKey, "")
        value = TextFieldValue("")
        attachments.clear()
        showEmoji = false
        preview = false
    }

    // Channel composers pick up attachments queued for this channel and
    // take focus; thread-panel composers (rootId set) skip this.
    LaunchedEffect(draftKey) {
        if (rootId == null) {
            // Runs when the composer first appears and again whenever draftKey changes, picking up
            // only the files queued for this channel.
            val pending = store.consumePendingAttachments(channelId)
            if (pending.isNotEmpty()) {
                attachments.addAll(pending)
                // requestFocus throws if the requester is not yet attached to a composed field,
                // for example while the rendered preview is showing, so that failure is swallowed
                // and only focus is lost.
                runCatching { focusRequester.requestFocus() }
            }
        }
    }

    // Autocomplete suggestions for the token at the cursor.
    val token = activeToken(value)
    // Recomputed on every recomposition from the current text and cursor; with no token there are
    // no suggestions and the dropdown is hidden.
    val suggestions = if (token != null) suggestionsFor(token, ui, store.slashCommands) else emptyList()

    // GetContent hands back a null uri when the user cancels, which adds nothing; otherwise
    // reading and staging run in the composer's coroutine scope.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) scope.launch { addPickedFile(ctx, uri, attachments, store) } }

    Column(modifier = modifier.fillMaxWidth()) {

        // ── Autocomplete dropdown ────────────────────────────────────────────
        if (suggestions.isNotEmpty() && token != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 3.dp,
            ) {
                LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                    items(suggestions) { s ->
                        // Row height 48 dp (M3 touch-target).
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The token is the one captured in this composition, so the
                                    // suggestion replaces the text it was computed from, and the
                                    // result goes through updateValue to save the draft.
                                    updateValue(applySuggestion(value, token, s))
                                }
                                .padding(horizontal = 12.dp)
                                .heightIn(min = 48.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Avatar swatch.
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .background(
                                        autocompleteAvatarColor(s),
                                        RoundedCornerShape(6.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // take(1) on an empty label, which is what a name made only of
                                // trigger characters gives, leaves the swatch blank.
                                Text(
                                    autocompleteAvatarLabel(s).take(1).uppercase(),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            // Commands render in monospace.
                            val isCommand = s.primary.startsWith("/")
                            // Inside the row this Boolean shadows the composer's name-to-file map
                            // of the same name; it marks rows that carry an image.
                            val customEmoji = s.imageUrl != null
                            Text(
                                text = autocompleteLabel(s),
                                style = if (isCommand)
                                    MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
                                else
                                    MaterialTheme.typography.bodyMedium,
                            )
                            // Custom-emoji badge (server-side emoji).
                            if (customEmoji) {
                                Spacer(Modifier.width(6.dp))
                                Box(
                                    modifier = Modifier
                                        .background(
                                            LocalPeColors.current.accent.copy(alpha = 0.15f),
                                            RoundedCornerShape(4.dp),
                                        )
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                ) {
                                    Text(
                                        "custom",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = LocalPeColors.current.accent,
                                    )
                                }
                            }
                            // Commands show their description here, since autocompleteLabel leaves
                            // it out for names starting with "/".
                            if (isCommand && s.secondary != null) {
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    s.secondary,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = LocalPeColors.current.textMute,
                                )
                            }
                        }
                    }
                }
            }
            HorizontalDivider()
        }

        // Inline attachment preview chips (pre-send affordance).
        if (attachments.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clicking the chip itself does nothing; only the trailing button changes the
                // list.
                attachments.forEach { a ->
                    AssistChip(
                        onClick = { },
                        label = { Text(a.name ?: a.fileId, maxLines = 1) },
                        trailingIcon = {
                            // Remove button.
                            IconButton(
                                onClick = { attachments.remove(a) },
                            ) {
                                Icon(Icons.Filled.Close, "Remove attachment", Modifier.size(18.dp))
                            }
                        },
                    )
                }
            }
        }

        // Reply-target preview. Only shown on the root channel composer;
        // hidden on the thread panel composer.
        val target = if (rootId == null) ui.replyTarget?.let { ui.postsById[it] } else null
        // No banner is shown when the reply target's id has no entry in postsById.
        if (target != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 3 dp accent left border.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(30.dp)
                        .background(LocalPeColors.current.accent),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Replying to ${nameOf(ui.user(target.userId))}",
                        style = MaterialTheme.typography.labelMedium,
                        color = LocalPeColors.current.accent,
                    )
                    // Newlines become spaces and the message is cut to 80 characters before
                    // maxLines = 1 clips it again to the width.
                    Text(
                        target.message.replace("\n", " ").take(80),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        maxLines = 1,
                    )
                }
                // Dismiss button.
                IconButton(
                    onClick = { store.clearReplyTarget() },
                ) {
                    Icon(Icons.Filled.Close, "Cancel reply", Modifier.size(18.dp))
                }
            }
            HorizontalDivider()
        }

        // Markdown formatting toolbar row.
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            IconButton(
                onClick = { updateValue(wrapSelection(value, "**")) },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Filled.FormatBold, "Bold", Modifier.size(20.dp))
            }
            IconButton(
                onClick = { updateValue(wrapSelection(value, "_")) },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Filled.FormatItalic, "Italic", Modifier.size(20.dp))
            }
            IconButton(
                onClick = { updateValue(wrapSelection(value, "||")) },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Filled.VisibilityOff, "Spoiler", Modifier.size(20.dp))
            }
            Spacer(Modifier.weight(1f))
            // Emoji picker toggle.
            IconButton(
                onClick = { showEmoji = !showEmoji },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Filled.EmojiEmotions, "Emoji", Modifier.size(20.dp))
            }
            // Attachment picker.
            IconButton(
                onClick = { picker.launch("*/*") },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Filled.AttachFile, "Attach", Modifier.size(20.dp))
            }
            // Source/rendered toggle. Accent tint when preview is on.
            IconButton(
                onClick = { preview = !preview },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    Icons.Filled.Visibility,
                    "Toggle preview",
                    Modifier.size(20.dp),
                    tint = if (preview) LocalPeColors.current.accent else LocalContentColor.current,
                )
            }
        }

        // Emoji picker grouped by category.
        if (showEmoji) {
            EmojiPicker(
                recentEmojis = recentEmojis,
                onPick = { emoji ->
                    updateValue(insertText(value, emoji))
                    onEmojiUsed(emoji)
                },
            )
            HorizontalDivider()
        }

        // Input row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Preview only replaces the field when there is text, so turning preview on with an
            // empty draft still shows the editable field.
            if (preview && value.text.isNotBlank()) {
                // Rendered-mode preview (Markdown applied inline).
                Surface(Modifier.weight(1f), shape = RoundedCornerShape(4.dp), border = BorderStroke(1.dp, LocalPeColors.current.borderColor)) {
                    Column(Modifier.heightIn(min = 56.dp, max = 200.dp).padding(12.dp)) {
                        // The preview gets the name-to-file map and every known user and channel,
                        // joined or not, as the same inputs a posted message would use.
                        MessageText(
                            value.text,
                            customEmoji,
                            ui.users.values,
                            ui.memberChannels + ui.unjoinedChannels,
                        )
                    }
                }
            } else {
                // Multi-line input (no imeAction=Send; Enter inserts a
                // newline). Send is the explicit affordance.
                OutlinedTextField(
                    value = value,
                    onValueChange = ::updateValue,
                    placeholder = { Text("Message…") },
                    maxLines = 6,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        // No Send IME action — explicit send button only.
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Send button. When `rootId` is non-null this is a thread reply;
            // the send path branches at send().
            IconButton(
                onClick = ::send,
                enabled = value.text.isNotBlank() || attachments.isNotEmpty(),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    "Send",
                )
            }
        }
    }
}

// ── Emoji picker ─────────────────────────────────────────────────────────────

@Composable
private fun EmojiPicker(
    recentEmojis: List<String>,
    onPick: (String) -> Unit,
) {
    // The tab order follows the catalog map's key order.
    val categories = EmojiCatalog.categories.keys.toList()
    // Prepend "Recent" virtual category when the recent list is non-empty.
    val tabLabels = if (recentEmojis.isNotEmpty()) listOf("Recent") + categories else categories
    // first() needs at least one label, so either the catalog or the recent list must be
    // non-empty. The choice is remembered once and does not follow later changes to tabLabels; if
    // "Recent" is active and the recent list later empties, the tab disappears and the grid shows
    // nothing.
    var activeCat by remember { mutableStateOf(tabLabels.first()) }
    Column {
        // Category picker chips.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabLabels.forEach { cat ->
                FilterChip(
                    selected = cat == activeCat,
                    onClick = { activeCat = cat },
                    label = { Text(cat) },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
        // Emoji grid — LazyVerticalGrid adaptive 44 dp cells.
        val list = if (activeCat == "Recent") {
            // Recent emojis resolve to their catalog entry when known.
            recentEmojis.map { ch ->
                EmojiCatalog.categories.values.flatten().firstOrNull { it.char == ch }
                    ?: EmojiEntry(ch, "recent")
            }
        } else {
            // An unknown category name gives an empty grid rather than an error.
            EmojiCatalog.categories[activeCat] ?: emptyList()
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(44.dp),
            modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp).padding(8.dp),
        ) {
            // Adaptive 44 dp columns fit as many cells as the width allows, and the 200 dp height
            // cap makes longer lists scroll.
            items(list) { e ->
                // 44 dp square touch target.
                Text(
                    e.char,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .size(44.dp)
                        .clickable { onPick(e.char) }
                        .padding(8.dp),
                )
            }
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────────────

/** Insert [text] at the current cursor position in [value]. */
private fun insertText(value: TextFieldValue, text: String): TextFieldValue {
    // Insertion happens at the selection's start and the selected text is kept, with the cursor
    // moved to just after the insert. For "hello" with the cursor at 5, inserting "👍" gives
    // "hello👍" with the cursor at 7, since the emoji takes two UTF-16 units.
    val start = value.selection.start
    val before = value.text.substring(0, start)
    val after = value.text.substring(start)
    val newText = before + text + after
    return value.copy(
        text = newText,
        selection = TextRange(start + text.length),
    )
}

/** Read [uri]'s bytes/name/mime off the main thread. Returns null when the stream can't be opened. */
suspend fun readUri(context: Context, uri: Uri): Triple<ByteArray, String, String>? =
    withContext(Dispatchers.IO) {
        // The IO dispatcher keeps the content resolver queries and the full read off the main
        // thread; the caller resumes on its own context afterwards.
        val cr = context.contentResolver
        // A provider that reports no type falls back to generic binary.
        val ct = cr.getType(uri) ?: "application/octet-stream"
        var name = "file"
        cr.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider has no display-name column, and
            // moveToFirst is false for an empty cursor; both cases, or a null name, leave the
            // default "file".
            if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
        }
        // The whole file is read into memory; a provider that returns no stream makes the function
        // return null instead of a triple.
        val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        Triple(bytes, name, ct)
    }

/** Stage a picked file and add it to the composer's pending [attachments]; an unreadable [uri] adds nothing. */
suspend fun addPickedFile(context: Context, uri: Uri, attachments: MutableList<AttachmentRequest>, store: ChatStore) {
    // IO and permission failures while reading become null and stage nothing, like an unopenable
    // stream; any other exception reaches the caller.
    val (bytes, name, mime) = (
        try {
            readUri(context, uri)
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    ) ?: return
    // This runs back on the caller's context after readUri, so when launched from the composer's
    // scope the snapshot list is changed on the main thread and a new chip appears.
    attachments.add(store.stageAttachment(bytes, name, mime))
}

// ---- autocomplete rows ----------------------------------------------------

/** Swatch color of a suggestion row, fixed per shown name. */
private fun autocompleteAvatarColor(s: Suggestion): Color = colorFor(s.primary)

/** Swatch text of a suggestion row: the shown name without its trigger character. */
private fun autocompleteAvatarLabel(s: Suggestion): String = s.primary.trimStart('@', '#', '~', '/', ':')

/** Row text: a standard emoji before its shortcode, the detail after a name; commands show their
 *  description separately. */
private fun autocompleteLabel(s: Suggestion): String {
    // A leading "@" or "#" is dropped because the trigger already shows in the primary text; any
    // other lead, such as an emoji, is kept.
    val lead = s.leading?.takeIf { it != "@" && it != "#" }
    val main = if (lead != null) "$lead ${s.primary}" else s.primary
    // With the lead "😀" and primary ":smile:" the label is "😀 :smile:"; a name "@ann" with
    // secondary "Ann" becomes "@ann  Ann" with two spaces, while a command keeps just its name.
    return if (s.secondary == null || s.primary.startsWith("/")) main else "$main  ${s.secondary}"
}

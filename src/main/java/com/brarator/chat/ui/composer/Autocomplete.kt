package com.brarator.chat.ui.composer

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.brarator.chat.UiState
import com.brarator.chat.core.SlashCommand
import com.brarator.chat.core.model.User
import com.brarator.chat.markdown.EmojiCatalog

// `@user` mention: trigger + username-ish chars, ending at the caret.
private val mentionRe = Regex("(?:^|\\s)@([a-zA-Z0-9._\\-]*)$")

// `:shortcode` emoji: the trigger must follow whitespace or the start of the text.
private val emojiRe = Regex("(?:^|\\s):([a-zA-Z0-9_+\\-]*)$")

// `#`/`~` channel link: trigger + channel-name chars, ending at the caret.
private val channelRe = Regex("(?:^|\\s)[#~]([a-zA-Z0-9_\\-]*)$")

/**
 * Detect the active trigger token ending at the caret, if any. Slash commands are
 * only active when the whole input is a single `/word` (starts at 0, no spaces
 * yet).
 */
fun activeToken(value: TextFieldValue): ActiveToken? {
    val cursor = value.selection.start
    // A ranged selection or a caret at 0 has no token to complete.
    if (cursor <= 0 || value.selection.length != 0) return null
    val before = value.text.substring(0, cursor)

    // Slash command: the entire message is `/query` typed so far.
    if (before.startsWith("/") && before.none { it == ' ' || it == '\n' }) {
        return ActiveToken(TokenKind.SLASH, start = 0, query = before.substring(1))
    }

    mentionRe.find(before)?.let { m ->
        val query = m.groupValues[1]
        // Start is computed back from the caret because the match may include a leading
        // whitespace. For "hi @al" the caret is 6 and the query is "al", so start is 6 - 2 - 1 =
        // 3, the '@'.
        return ActiveToken(TokenKind.MENTION, start = cursor - query.length - 1, query = query)
    }
    emojiRe.find(before)?.let { m ->
        val query = m.groupValues[1]
        // A bare ":" ends detection here, so it is never tried as a channel or mention.
        if (query.isEmpty()) return null // bare ":" -> don't open a list
        return ActiveToken(TokenKind.EMOJI, start = cursor - query.length - 1, query = query)
    }
    channelRe.find(before)?.let { m ->
        val query = m.groupValues[1]
        return ActiveToken(TokenKind.CHANNEL, start = cursor - query.length - 1, query = query)
    }
    return null
}

/** Build the suggestion list for a token, ranked/trimmed to [limit] entries. */
fun suggestionsFor(
    token: ActiveToken,
    ui: UiState,
    slashCommands: List<SlashCommand>,
    limit: Int = 30,
): List<Suggestion> = when (token.kind) {
    TokenKind.MENTION -> {
        val q = token.query.lowercase()
        // Broadcast names match by prefix only and are always listed ahead of users.
        val broadcast = listOf("all", "channel", "here", "everyone")
            .filter { it.startsWith(q) }
            .map { Suggestion("@$it", "Notify the channel", "@$it ", "@") }
        val users = ui.users.values
            .asSequence()
            .filter { !it.isBot }
            .filter { u -> u.matchesUser(q) }
            .sortedBy { it.username.lowercase() }
            .map { Suggestion("@${it.username}", it.displayName(), "@${it.username} ", "@") }
            .toList()
        (broadcast + users).take(limit)
    }
    TokenKind.EMOJI -> {
        val q = token.query.lowercase()
        // Server custom emoji first, then standard. Both insert the :shortcode: text.
        val custom = ui.customEmojis
            .filter { it.name.lowercase().contains(q) }
            .map { e ->
                Suggestion(
                    ":${e.name}:", null,
                    ":${e.name}: ", imageUrl = "pe-file://${e.fileId}",
                )
            }
        val std = EmojiCatalog.search(token.query, limit).map { e ->
            Suggestion(":${e.name}:", null, ":${e.name}: ", leading = e.char)
        }
        (custom + std).take(limit)
    }
    // A channel in both lists is kept once, and the limit is applied after that de-duplication.
    TokenKind.CHANNEL -> {
        val q = token.query.lowercase()
        (ui.memberChannels + ui.unjoinedChannels)
            .asSequence()
            .filter { it.type == "O" || it.type == "P" }
            .filter { it.name.lowercase().contains(q) || it.displayName.lowercase().contains(q) }
            .distinctBy { it.id }
            .take(limit)
            .map { c ->
                Suggestion("#${c.displayName}", c.name, "#${c.name} ", leading = "#")
            }
            .toList()
    }
    TokenKind.SLASH -> {
        val q = token.query.lowercase()
        slashCommands
            .filter { it.trigger.startsWith(q) }
            .take(limit)
            .map { cmd -> Suggestion("/${cmd.trigger}", cmd.description, "/${cmd.trigger} ") }
    }
}

/** Replace the active token's text with the chosen suggestion, caret placed after. */
fun applySuggestion(
    value: TextFieldValue,
    token: ActiveToken,
    suggestion: Suggestion,
): TextFieldValue {
    val cursor = value.selection.start
    val before = value.text.substring(0, token.start)
    // Everything from token.start up to the caret is replaced. This assumes the caret has not
    // moved since the token was detected.
    val after = value.text.substring(cursor)
    val newText = before + suggestion.insert + after
    // For "hi @al" with start 3 and insert "@alice ", the caret lands at 3 + 7 = 10, after the
    // trailing space.
    val newCaret = token.start + suggestion.insert.length
    return value.copy(text = newText, selection = TextRange(newCaret))
}

// ---- user matching -------------------------------------------------------

private fun User.matchesUser(q: String): Boolean {
    // An empty query, as in bare "@", lists every non-bot user.
    if (q.isEmpty()) return true
    return username.lowercase().contains(q) ||
        firstName.lowercase().contains(q) ||
        lastName.lowercase().contains(q)
}

/**
 * trim drops the trailing space when lastName is empty.
 */
private fun User.displayName(): String =
    if (firstName.isNotBlank()) "$firstName $lastName".trim() else username

// ---- formatting helpers --------------------------------------------------

/** Wrap the selection in [prefix]/[suffix] (e.g. `**` for bold). With no
 *  selection, inserts a pair and parks the caret between them. */
fun wrapSelection(
    value: TextFieldValue,
    prefix: String,
    suffix: String = prefix,
): TextFieldValue {
    // The selection can be reversed, with start after end, so it is normalised first.
    val start = minOf(value.selection.start, value.selection.end)
    val end = maxOf(value.selection.start, value.selection.end)
    val text = value.text
    return if (start == end) {
        value.copy(
            text = text.substring(0, start) + prefix + suffix + text.substring(end),
            selection = TextRange(start + prefix.length),
        )
    } else {
        val selected = text.substring(start, end)
        // The new selection covers the same text as before, shifted right by the prefix.
        value.copy(
            text = text.substring(0, start) + prefix + selected + suffix + text.substring(end),
            selection = TextRange(start + prefix.length, end + prefix.length),
        )
    }
}

/** Prepend [linePrefix] (e.g. `> `, `- `) to the line containing the caret. */
fun prefixLine(value: TextFieldValue, linePrefix: String): TextFieldValue {
    val cursor = value.selection.start
    // A caret at index 0 is always on the first line, even if the text starts with '\n'.
    val lineStart = value.text.lastIndexOf('\n', cursor - 1)
        .let { if (it < 0) 0 else it + 1 }
    // The prefix goes before the caret, so the caret moves right by its length. For "ab\ncd" with
    // the caret at 4, the line starts at 3.
    return value.copy(
        text = value.text.substring(0, lineStart) + linePrefix + value.text.substring(lineStart),
        selection = TextRange(cursor + linePrefix.length),
    )
}

/** Insert a fenced code block at the caret and park the caret on the blank line. */
fun insertCodeBlock(value: TextFieldValue): TextFieldValue {
    val cursor = value.selection.start
    // The caret offset below depends on this string. "\n```\n" is 5 characters, which puts the
    // caret on the empty line.
    val fence = "\n```\n\n```\n"
    return value.copy(
        text = value.text.substring(0, cursor) + fence + value.text.substring(cursor),
        // Place caret on the empty line between the fences.
        selection = TextRange(cursor + 5),
    )
}

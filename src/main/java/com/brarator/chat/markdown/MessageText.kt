/*
 * Renders a chat message's markdown as Compose UI. The message is parsed into blocks, each block
 * is given a text style and decoration, and inline spans are walked recursively into one annotated
 * string per block. Custom emoji, resolved mentions and resolved channels become placeholder
 * widgets keyed by ids kept in step with that string. Spoilers stay hidden until tapped, with
 * reveal state kept per rendered span list. Code blocks skip the inline path and go through the
 * syntax highlighter.
 */
package com.brarator.chat.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.id.Id
import com.brarator.chat.core.model.User
import com.brarator.chat.ui.LocalNameMode
import com.brarator.chat.ui.displayName
import com.brarator.chat.ui.theme.LocalPeColors

/** Renders message markdown — block + inline. */
@Composable
fun MessageText(
    message: String,
    customEmoji: Map<String, String> = emptyMap(), // name -> PE file id
    users: Collection<User> = emptyList(), // for @mention resolution
    channels: Collection<ChannelView> = emptyList(), // for #channel resolution
    onUserClick: (Id) -> Unit = {}, // a mention pill opens its user
    onChannelClick: (Id) -> Unit = {}, // a channel mention opens that channel
    modifier: Modifier = Modifier,
) {
    // Parsing is keyed only on the message text, so a change to emoji, users or channels
    // re-renders the same blocks without parsing again.
    val blocks = remember(message) { MessageParser.parse(message) }
    // Blocks stack vertically in parse order, and each one takes the full width of the column.
    Column(modifier.fillMaxWidth()) {
        blocks.forEach {
            RenderBlock(it, customEmoji, users, channels, onUserClick, onChannelClick)
        }
    }
}

/**
 * Maps one parsed block to its layout; paragraphs, quotes and bullets share the bodyLarge style
 * and differ only in what sits beside the text.
 */
@Composable
private fun RenderBlock(
    block: MessageParser.Block,
    emoji: Map<String, String>,
    users: Collection<User>,
    channels: Collection<ChannelView>,
    onUserClick: (Id) -> Unit,
    onChannelClick: (Id) -> Unit,
) {
    when (block) {
        is MessageParser.Paragraph ->
            InlineText(
                block.spans,
                MaterialTheme.typography.bodyLarge,
                emoji,
                users,
                channels,
                onUserClick,
                onChannelClick,
            )

        is MessageParser.Heading -> {
            // Picks the heading style by level: 1 gives titleLarge and 2 gives titleMedium, while
            // 3 or any other value, including 0 or negative, falls to titleSmall.
            val style =
                when (block.level) {
                    1 -> MaterialTheme.typography.titleLarge
                    2 -> MaterialTheme.typography.titleMedium
                    else -> MaterialTheme.typography.titleSmall
                }
            // Every heading is bold whatever its level, because the weight is copied onto the
            // chosen style.
            InlineText(
                block.spans,
                style.copy(fontWeight = FontWeight.Bold),
                emoji,
                users,
                channels,
                onUserClick,
                onChannelClick,
            )
        }

        is MessageParser.Quote ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // The quote bar is a 3dp-wide box whose height comes only from its content, so it
                // is as tall as the single-space text inside it.
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .width(3.dp)
                        .background(LocalPeColors.current.accent, RoundedCornerShape(2.dp)),
                ) {
                    // Without this space text the box would have no height, and its accent
                    // background would not show.
                    Text(" ")
                }
                InlineText(
                    block.spans,
                    MaterialTheme.typography.bodyLarge,
                    emoji,
                    users,
                    channels,
                    onUserClick,
                    onChannelClick,
                )
            }

        is MessageParser.Bullet ->
            Row(Modifier.fillMaxWidth()) {
                // Ordered items show their parsed number, or 1 when none was parsed, so number 3
                // gives "3. "; unordered items get a bullet with spaces around it.
                Text(if (block.ordered) "${block.number ?: 1}. " else " • ")
                InlineText(
                    block.spans,
                    MaterialTheme.typography.bodyLarge,
                    emoji,
                    users,
                    channels,
                    onUserClick,
                    onChannelClick,
                )
            }

        is MessageParser.CodeBlock -> CodeBlockView(block)
    }
}

/** A fenced code block with syntax highlighting. */
@Composable
private fun CodeBlockView(block: MessageParser.CodeBlock) {
    // Highlighting runs again only when the code or its language changes.
    val highlighted = remember(block.code, block.lang) {
        CodeHighlighter.highlight(block.code, block.lang)
    }
    // Clipping comes before the background so the fill gets rounded corners. The scroll comes
    // before the inner padding, so long lines scroll sideways inside the padded area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(CodeHighlighter.background)
            .horizontalScroll(rememberScrollState())
            .padding(10.dp),
    ) {
        // The highlighter's default style is merged over bodySmall, so any attribute it sets wins
        // over the theme.
        Text(
            text = highlighted,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall.merge(CodeHighlighter.defaultStyle),
        )
    }
}

/** Builds one annotated string from the inline spans; custom emoji, mentions and channels
 *  become inline content. */
@Composable
private fun InlineText(
    spans: List<MessageParser.Span>,
    baseStyle: TextStyle,
    emoji: Map<String, String>,
    users: Collection<User>,
    channels: Collection<ChannelView>,
    onUserClick: (Id) -> Unit,
    onChannelClick: (Id) -> Unit,
) {
    // The accent color fills and tints links, mention and channel pills, and the text of
    // unresolved mentions and channels.
    val accent = LocalPeColors.current.accent
    // Hidden (spoiler) text uses the content color for both glyphs and background.
    val spoilerTextColor = LocalContentColor.current
    // Spoilers stay revealed once clicked; the state is reset when the spans change.
    val revealed = remember(spans) { mutableStateMapOf<Int, Boolean>() }
    // The builder and widget map are built again on every recomposition, so the ids written into
    // the string always match the map passed to Text.
    val builder = AnnotatedString.Builder()
    val inlineWidgets = HashMap<String, InlineTextContent>()
    val nameMode = LocalNameMode.current
    // One counter feeds emoji, mention and channel ids, so no two placeholders share a key even
    // when the same name appears twice.
    var counter = 0
    // Spoiler indices come from their own counter, so adding an emoji or mention does not shift a
    // spoiler's reveal key.
    var spoilerCounter = 0

    // Appends spans to the shared builder in order. It carries the inherited span style and
    // whether an enclosing spoiler is still hidden, and it calls itself for nested children.
    fun walk(
        spanList: List<MessageParser.Span>,
        style: SpanStyle,
        hidden: Boolean,
    ) {
        for (s in spanList) {
            when (s) {
                is MessageParser.Plain ->
                    builder.withStyle(style) {
                        // Plain text takes the full inherited style, including any emphasis from
                        // outer spans.
                        append(s.text)
                    }

                is MessageParser.Emphasis -> {
                    // Only attributes that are switched on are set, and nulls leave the inherited
                    // ones alone, so bold nested inside italic comes out bold italic.
                    val next =
                        style.merge(
                            SpanStyle(
                                fontWeight = if (s.bold) FontWeight.Bold else null,
                                fontStyle = if (s.italic) FontStyle.Italic else null,
                                textDecoration = if (s.strike) TextDecoration.LineThrough else null,
                            ),
                        )
                    walk(s.children, next, hidden)
                }

                is MessageParser.CodeSpan -> builder.withStyle(style.merge(SpanStyle(fontFamily = FontFamily.Monospace))) { append(s.text) }
                is MessageParser.EmojiSpan ->
                    if (hidden) {
                        // While hidden, the glyph and its background share one color, so the emoji
                        // draws as a solid block.
                        builder.withStyle(style.merge(SpanStyle(color = spoilerTextColor, background = spoilerTextColor))) {
                            append(s.char)
                        }
                    } else {
                        // A visible emoji is appended outside any style block, so inherited
                        // emphasis styling is not applied to it.
                        builder.append(s.char)
                    }

                is MessageParser.CustomEmojiSpan -> {
                    if (hidden) {
                        builder.withStyle(style.merge(SpanStyle(color = spoilerTextColor, background = spoilerTextColor))) {
                            append(":${s.name}:")
                        }
                    } else {
                        // A name missing from the emoji map falls through to plain ":name:" text
                        // in the inherited style.
                        val fileId = emoji[s.name]
                        if (fileId != null) {
                            // The first emoji named party in a pass gets the key "ce:party_0", and
                            // the counter then moves past it.
                            val id = "ce:${s.name}_${counter++}"
                            // The ":name:" text is the alternate text that the placeholder stands
                            // in for in the annotated string.
                            builder.appendInlineContent(id, ":${s.name}:")
                            // Each custom emoji reserves a 20sp square, centered on the text line.
                            inlineWidgets[id] =
                                InlineTextContent(
                                    Placeholder(20.sp, 20.sp, PlaceholderVerticalAlign.TextCenter),
                                ) {
                                    // The image loads asynchronously from a model built from the
                                    // file id, and the emoji name is its content description.
                                    coil.compose.AsyncImage(
                                        model = com.brarator.chat.media.PeFile(fileId),
                                        contentDescription = ":${s.name}:",
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                        } else {
                            builder.withStyle(style) { append(":${s.name}:") }
                        }
                    }
                }

                is MessageParser.MentionSpan -> {
                    // Normalizes the mention for lookup, so "@Alice" becomes "alice".
                    val username = s.text.removePrefix("@").lowercase()
                    // These four names are treated as broadcasts: they keep their text and get a
                    // pill with no user behind it.
                    val isBroadcast = username in listOf("all", "channel", "here", "everyone")
                    // Takes the first user whose username matches without regard to case.
                    val mentioned = users.firstOrNull { it.username.lowercase() == username }
                    // A known user is labelled with their display name; an unknown mention keeps its text.
                    val label =
                        when {
                            isBroadcast -> s.text
                            // The @ is stripped from the display name and then added back, so the
                            // label has one leading @ whether or not displayName supplies one.
                            mentioned != null -> "@${displayName(mentioned, nameMode).removePrefix("@")}"
                            else -> s.text
                        }
                    // A mention inside a spoiler stays plain hidden text.
                    if (hidden) {
                        // A hidden mention shows its resolved label as a bar, with no pill and no
                        // click target.
                        builder.withStyle(style.merge(SpanStyle(color = spoilerTextColor, background = spoilerTextColor))) { append(label) }
                    } else if (mentioned == null && !isBroadcast) {
                        // An unresolved mention keeps its original text in the accent color and
                        // cannot be clicked.
                        builder.withStyle(style.merge(SpanStyle(color = accent))) { append(s.text) }
                    } else {
                        // A resolved user or broadcast mention becomes a pill placeholder.
                        val id = "mention_${counter++}"
                        builder.appendInlineContent(id, label)
                        // Estimates the pill width in em of the surrounding text from
                        // per-character weights plus 0.4 padding; "@Bob" gives
                        // 0.55+0.65+0.55+0.55+0.4 = 2.7em.
                        val size = (label.fold(0f) { acc, c -> acc + if (c.isUpperCase()) 0.65f else if (c.isDigit()) 0.6f else 0.55f } + 0.4f).em
                        inlineWidgets[id] =
                            InlineTextContent(
                                Placeholder(size, 1.6.em, PlaceholderVerticalAlign.Center),
                            ) {
                                // The click handler is remembered per user and callback; for
                                // broadcasts mentioned is null, so a tap does nothing.
                                val container = androidx.compose.runtime.remember(mentioned, onUserClick) { { if (mentioned != null) onUserClick(mentioned.id) } }
                                // The pill fills its placeholder minus small padding, with a
                                // translucent accent fill and accent text.
                                androidx.compose.material3.Surface(
                                    modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 1.dp).clickable(onClick = container),
                                    shape = RoundedCornerShape(12.dp),
                                    color = accent.copy(alpha = 0.15f),
                                    contentColor = accent,
                                ) {
                                    Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
                                        // The label is one line at 12sp and is clipped, not
                                        // wrapped, when the width estimate comes up short.
                                        Text(
                                            text = label,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            overflow = TextOverflow.Clip,
                                            softWrap = false,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                    }
                }

                is MessageParser.ChannelSpan -> {
                    // Strips one leading # and then one ~ before lowercasing, so "#~General"
                    // becomes "general".
                    val cleanName = s.text.removePrefix("#").removePrefix("~").lowercase()
                    // A channel matches on either its name or its display name, ignoring case, and
                    // the first match wins.
                    val channel = channels.firstOrNull { it.name.lowercase() == cleanName || it.displayName.lowercase() == cleanName }
                    // A resolved channel is labelled with its display name, even when the match
                    // came from its name.
                    val label = if (channel != null) "#${channel.displayName}" else s.text
                    if (hidden) {
                        builder.withStyle(style.merge(SpanStyle(color = spoilerTextColor, background = spoilerTextColor))) { append(label) }
                    } else if (channel != null) {
                        // Channel pills share the emoji and mention counter, so their ids cannot
                        // clash with other placeholders.
                        val id = "channel_${counter++}"
                        builder.appendInlineContent(id, label)
                        // Uses the same width estimate as mention pills, so both kinds size alike
                        // for the same label.
                        val size = (label.fold(0f) { acc, c -> acc + if (c.isUpperCase()) 0.65f else if (c.isDigit()) 0.6f else 0.55f } + 0.4f).em
                        inlineWidgets[id] =
                            InlineTextContent(
                                Placeholder(size, 1.6.em, PlaceholderVerticalAlign.Center),
                            ) {
                                // A tap opens the matched channel through the callback, and the
                                // handler is remembered per channel and callback.
                                val container = androidx.compose.runtime.remember(onChannelClick, channel) { { onChannelClick(channel.id) } }
                                androidx.compose.material3.Surface(
                                    modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 1.dp).clickable(onClick = container),
                                    shape = RoundedCornerShape(12.dp),
                                    color = accent.copy(alpha = 0.15f),
                                    contentColor = accent,
                                ) {
                                    Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
                                        Text(
                                            text = label,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            overflow = TextOverflow.Clip,
                                            softWrap = false,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                    } else {
                        // An unresolved channel keeps its original text in the accent color and
                        // cannot be clicked.
                        builder.withStyle(style.merge(SpanStyle(color = accent))) { append(s.text) }
                    }
                }

                is MessageParser.LinkSpan -> {
                    // A URL link annotation, styled as an underlined accent-colored link.
                    if (hidden) {
                        // A hidden link carries no link annotation, so it cannot be opened until
                        // its spoiler is revealed.
                        builder.withStyle(style.merge(SpanStyle(color = spoilerTextColor, background = spoilerTextColor))) { append(s.text) }
                    } else {
                        // The URL annotation lets Text open the address on tap, while the inner
                        // style only controls how it looks.
                        builder.withLink(LinkAnnotation.Url(s.url)) {
                            withStyle(style.merge(SpanStyle(color = accent, textDecoration = TextDecoration.Underline))) { append(s.text) }
                        }
                    }
                }

                is MessageParser.SpoilerSpan -> {
                    // The index comes from a counter used only by spoilers, so a spoiler's key in
                    // revealed depends only on how many spoilers come before it in this pass.
                    val spoilerIndex = spoilerCounter++
                    if (revealed[spoilerIndex] == true) {
                        // Already opened — show the content in place.
                        walk(s.children, style, hidden = false)
                    } else {
                        // Clicking the concealed text reveals it permanently. The active content
                        // color makes the hidden glyphs draw as a solid bar before the first click.
                        builder.withLink(
                            LinkAnnotation.Clickable(
                                "spoiler$spoilerIndex",
                                linkInteractionListener = { revealed[spoilerIndex] = true },
                            ),
                        ) {
                            // The outer style sets the bar colors over the whole spoiler range,
                            // and the click annotation covers the same range.
                            withStyle(style.merge(SpanStyle(color = spoilerTextColor, background = spoilerTextColor))) {
                                // Children are walked with hidden set, so nested emoji, mentions,
                                // channels and links also draw as bars and stay inert.
                                walk(s.children, style, hidden = true)
                            }
                        }
                    }
                }
            }
        }
    }

    // The walk starts from the base text style turned into a span style, with nothing hidden.
    walk(spans, baseStyle.toSpanStyle(), hidden = false)
    // This snapshot holds all the text and annotations, including the placeholder ids that are
    // looked up in inlineWidgets.
    val annotated = builder.toAnnotatedString()

    // Passing the widget map lets Text swap each inline-content range for its composable, and
    // clicks on link annotations reach their handlers.
    Text(
        text = annotated,
        style = baseStyle,
        inlineContent = inlineWidgets,
    )
}

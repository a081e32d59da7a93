/*
 * Turns a chat message into a list of block nodes, each holding inline span trees, and can flatten
 * spans back to plain text. parse walks the lines in order. A fence line takes every following
 * line until a bare closing fence. Each other line becomes a heading, quote, bullet or ordered
 * item, or is buffered into the current paragraph until a blank or structured line flushes it.
 * parseInline repeatedly takes the earliest match among twelve patterns, recursing into emphasis
 * and spoiler contents.
 */
package com.brarator.chat.markdown

/**
 * Markdown parser that produces a simple tree of block and inline spans.
 *
 * Supported:
 *   Block:  > quote, - / * bullets, 1. ordered, # to ###### headings, ``` code
 *   Inline: **bold** / __bold__, *italic* / _italic_, ~~strike~~, `code`, ||spoiler||,
 *           :emoji:, [text](url), bare http(s) URLs, @mentions, #channel, ~channel
 */
object MessageParser {
    sealed interface Block
    data class Quote(val spans: List<Span>) : Block
    /**
     * number is null for unordered items, and also for ordered ones whose digits overflow Int in
     * toIntOrNull, e.g. "99999999999. x".
     */
    data class Bullet(val spans: List<Span>, val ordered: Boolean, val number: Int?) : Block
    data class Heading(val level: Int, val spans: List<Span>) : Block
    data class CodeBlock(val code: String, val lang: String?) : Block
    data class Paragraph(val spans: List<Span>) : Block

    sealed interface Span
    data class Plain(val text: String) : Span
    /**
     * Each Emphasis built by parseInline sets exactly one of the three flags, so nested styles
     * appear as nested Emphasis nodes.
     */
    data class Emphasis(
        val children: List<Span>,
        val bold: Boolean,
        val italic: Boolean,
        val strike: Boolean,
    ) : Span
    data class CodeSpan(val text: String) : Span
    data class LinkSpan(val text: String, val url: String) : Span
    data class EmojiSpan(val char: String) : Span
    data class CustomEmojiSpan(val name: String) : Span
    data class MentionSpan(val text: String) : Span
    data class ChannelSpan(val text: String) : Span
    data class SpoilerSpan(val children: List<Span>) : Span

    fun parse(message: String): List<Block> {
        val lines = message.split("\n")
        val out = mutableListOf<Block>()
        var i = 0
        val paraBuf = StringBuilder()
        // A whitespace-only buffer yields no block, and the text is trimmed before inline parsing,
        // so surrounding blank space is dropped.
        fun flushPara() {
            if (paraBuf.isNotBlank()) {
                out += Paragraph(parseInline(paraBuf.toString().trim()))
            }
            paraBuf.setLength(0)
        }

        while (i < lines.size) {
            val line = lines[i]
            // code fence
            FENCE_RE.find(line.trim())?.let { fence ->
                flushPara()
                val lang = fence.groupValues[1].takeIf { it.isNotBlank() }
                val code = StringBuilder()
                i++
                while (i < lines.size && !lines[i].trim().equals("```"))
                {
                    code.append(lines[i]).append('\n'); i++
                }
                // Moving past the end is harmless because the outer loop re-checks the bound.
                i++ // skip closing fence
                out += CodeBlock(code.toString().trimEnd('\n'), lang); continue
            }
            val trimmed = line.trimStart()
            val heading = HEADING_RE.find(trimmed)
            val bullet = BULLET_RE.find(trimmed)
            val ordered = ORDERED_RE.find(trimmed)
            // Branch order decides ties: a heading line wins over quote, bullet and ordered rules.
            // "#x" has no space after the hashes, so it stays paragraph text and later parses as a
            // channel.
            when {
                line.isBlank() -> flushPara()
                heading != null -> {
                    flushPara()
                    out += Heading(heading.groupValues[1].length, parseInline(heading.groupValues[2]))
                }
                // Each quote line becomes its own Quote; consecutive "> " lines are not merged.
                trimmed.startsWith("> ") -> {
                    flushPara()
                    out += Quote(parseInline(trimmed.removePrefix("> ")))
                }

                bullet != null -> {
                    flushPara()
                    out += Bullet(parseInline(bullet.groupValues[2]), false, null)
                }

                ordered != null -> {
                    flushPara()
                    out += Bullet(parseInline(ordered.groupValues[2]), true, ordered.groupValues[1].toIntOrNull())
                }

                else -> {
                    // The untrimmed line is kept and joined with newlines, so the multi-line
                    // inline patterns can match across lines of one paragraph.
                    if (paraBuf.isNotEmpty()) paraBuf.append('\n')
                    paraBuf.append(line)
                }
            }
            i++
        }
        flushPara()
        return out
    }

    private fun parseInline(text: String, depth: Int = 0): List<Span> {
        if (text.isEmpty()) return emptyList()
        // Past six nested levels the remaining text is returned unparsed, which bounds recursion.
        if (depth > 6) return listOf(Plain(text))
        val out = mutableListOf<Span>()
        var rest = text
        var i = 0
        while (i < rest.length) {
            // earliest match across patterns
            val candidates = listOf(
                0 to CODE_RE,
                1 to SPOILER_RE,
                2 to BOLD_RE,
                3 to BOLD_U_RE,
                4 to STRIKE_RE,
                5 to ITALIC_RE,
                6 to ITALIC_U_RE,
                7 to LINK_RE,
                8 to URL_RE,
                9 to EMOJI_RE,
                10 to MENTION_RE,
                11 to CHANNEL_RE,
            )
            var best: MatchResult? = null
            var bestKind = -1
            // A later candidate replaces the best only on a strictly earlier start, so at equal
            // starts the lower index wins. For "**a**", bold (index 2) beats italic (index 5) at
            // position 0.
            for ((k, re) in candidates) {
                var start = i
                while (true) {
                    val m = re.find(rest, start) ?: break
                    val wordBoundary = k == 10 || k == 11  // mentions / channels need word boundary
                    // The preceding character is read from the whole text, even when it ends an
                    // earlier span. In "a@b" the match is rejected and the search resumes one
                    // character later.
                    if (wordBoundary && m.range.first > 0) {
                        val prev = rest[m.range.first - 1]
                        if (prev.isLetterOrDigit()) { start = m.range.first + 1; continue }
                    }
                    if (best == null || m.range.first < best.range.first) {
                        best = m; bestKind = k
                    }
                    break
                }
            }
            val m = best ?: break
            // flush plain prefix
            if (m.range.first > i) out += Plain(rest.substring(i, m.range.first))
            // Every pattern consumes at least two characters, so i always advances and the loop
            // ends.
            i = m.range.last + 1
            when (bestKind) {
                0 -> out += CodeSpan(m.groupValues[1])
                1 -> out += SpoilerSpan(parseInline(m.groupValues[1], depth + 1))
                2, 3 -> out += Emphasis(parseInline(m.groupValues[1], depth + 1), true, false, false)
                4 -> out += Emphasis(parseInline(m.groupValues[1], depth + 1), false, false, true)
                5, 6 -> out += Emphasis(parseInline(m.groupValues[1], depth + 1), false, true, false)
                7 -> out += LinkSpan(m.groupValues[1], m.groupValues[2])
                8 -> out += LinkSpan(m.value, m.value)
                9 -> {
                    val name = m.groupValues[1]
                    // A name found in the catalog map becomes a standard emoji holding the mapped
                    // value; any other name is kept as a custom emoji.
                    val std = com.brarator.chat.markdown.EmojiCatalog.byName[name]
                    out += if (std != null) EmojiSpan(std) else CustomEmojiSpan(name)
                }

                // The stored text keeps the leading "@", and channels keep their "#" or "~".
                10 -> out += MentionSpan(m.value)
                11 -> out += ChannelSpan(m.value)
            }
        }
        if (i < rest.length) out += Plain(rest.substring(i))
        return out
    }

    /** Plain-text version of the given spans. */
    fun flatten(spans: List<Span>): String = buildString {
        // Markup is dropped: links keep only their text, spoilers show their contents, and custom
        // emoji are rewrapped in colons.
        for (s in spans) when (s) {
            is Plain -> append(s.text)
            is Emphasis -> append(flatten(s.children))
            is CodeSpan -> append(s.text)
            is LinkSpan -> append(s.text)
            is EmojiSpan -> append(s.char)
            is CustomEmojiSpan -> append(":${s.name}:")
            is MentionSpan -> append(s.text)
            is ChannelSpan -> append(s.text)
            is SpoilerSpan -> append(flatten(s.children))
        }
    }

    private val FENCE_RE = Regex("""^```(\w+)?\s*$""")
    private val HEADING_RE = Regex("""^(#{1,6})\s+(.*)$""")
    private val BULLET_RE = Regex("""^([-*])\s+(.*)$""")
    private val ORDERED_RE = Regex("""^(\d+)\.\s+(.*)$""")
    private val CODE_RE = Regex("""`([^`\n]+)`""")
    private val SPOILER_RE = Regex("""\|\|([\s\S]+?)\|\|""")
    private val BOLD_RE = Regex("""\*\*([\s\S]+?)\*\*""")
    private val BOLD_U_RE = Regex("""__([\s\S]+?)__""")
    private val STRIKE_RE = Regex("""~~([\s\S]+?)~~""")
    /**
     * Unlike the bold patterns, italics cannot span a newline or contain their own marker.
     */
    private val ITALIC_RE = Regex("""\*([^*\n]+?)\*""")
    private val ITALIC_U_RE = Regex("""_([^_\n]+?)_""")
    private val LINK_RE = Regex("""\[([^\]]+)\]\(([^)\s]+)\)""")
    private val URL_RE = Regex("""https?://[^\s<]+""")
    private val EMOJI_RE = Regex(""":([a-zA-Z0-9_+\-]+):""")
    private val MENTION_RE = Regex("""@((?:here|channel|everyone|all)(?!\.?[a-zA-Z0-9_\-])|[a-zA-Z0-9._\-]*[a-zA-Z0-9_\-])""")
    private val CHANNEL_RE = Regex("""[#~]([a-zA-Z0-9_\-]+)""")
}

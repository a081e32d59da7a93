/*
 * Mentions work in both directions through one helper, replace, which rebuilds a string one match
 * at a time. On the way in, mapOutsideCode passes encode only the text outside backtick code, and
 * encode resolves each typed match with the caller's lookup. On the way out, references and decode
 * scan only for the stored tag form, after a quick check for "<@" that skips texts with no tags.
 */
package com.brarator.web.brarator

import com.brarator.web.DotNetText
import java.util.LinkedHashSet
import java.util.regex.MatchResult
import java.util.regex.Pattern

/**
 * Converts typed `@name` mentions into stored `<@member>` tags on the way in, and stored tags back
 * into `@name` on the way out.
 */
internal object Mentions {
    // Broadcast names that are left as typed.
    private val Special = setOf("ALL", "CHANNEL", "HERE", "EVERYONE")
    private val Typed: Pattern = Pattern.compile("(?<![A-Za-z0-9._\\-])@([a-z0-9][a-z0-9._\\-]{0,31}(?:~[0-9a-f]{10})?)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    private val Stored: Pattern = Pattern.compile("<@([A-Za-z0-9_\\-]{43})>")

    /** Replaces each typed `@name` outside code with `<@id>`; unknown names stay as typed. */
    fun encode(text: String, memberIdOfUsername: (String) -> String?): String = mapOutsideCode(text) { segment ->
        replace(Typed, segment) { m ->
            val name = DotNetText.toLowerInvariant(m.group(1))
            // The comparison is upper-cased, so @here and @Here both stay as typed.
            if (DotNetText.toUpperInvariant(name) in Special) return@replace m.group()
            // Trailing punctuation may end the sentence rather than the name; retry without it.
            val trimmed = name.trimEnd('.', '-', '_')
            // Example: @Bob. with no member "bob." but one "bob" gives <@id> followed by the dot.
            // The tail is cut from the original group, not the lowercased name, so its case is
            // kept.
            val (id, tail) = memberIdOfUsername(name)?.let { it to "" }
                ?: if (trimmed.isNotEmpty() && trimmed != name) memberIdOfUsername(trimmed)?.let { it to m.group(1).substring(trimmed.length) } ?: (null to "")
                else null to ""
            // On a miss, m.group() returns the whole match with its @ and original case.
            if (id == null) m.group() else "<@$id>$tail"
        }
    }

    /** Distinct mentioned member ids, in order of first appearance. */
    fun references(text: String): List<String> {
        if ("<@" !in text) return emptyList()
        val out = LinkedHashSet<String>()
        val m = Stored.matcher(text)
        // LinkedHashSet drops repeats but keeps first-seen order, so <@x><@y><@x> gives [x, y].
        while (m.find()) out.add(m.group(1))
        return out.toList()
    }

    /** Replaces each stored `<@id>` with `@name`. */
    fun decode(text: String, usernameOfMemberId: (String) -> String?): String =
        if ("<@" !in text) text else replace(Stored, text) { m -> "@${usernameOfMemberId(m.group(1))}" }

    /** Replaces every match of [pattern] in [input] with what [evaluator] returns for it. */
    private fun replace(pattern: Pattern, input: String, evaluator: (MatchResult) -> String): String {
        val m = pattern.matcher(input)
        val sb = StringBuilder()
        var last = 0
        while (m.find()) {
            // The evaluator's text is appended literally, so $ or a backslash in a name is never
            // read as a group reference.
            sb.append(input, last, m.start()).append(evaluator(m.toMatchResult()))
            last = m.end()
        }
        return sb.append(input, last, input.length).toString()
    }

    // Inline code has no mentions; triple fences first so they aren't read as two single spans.
    private fun mapOutsideCode(text: String, map: (String) -> String): String {
        val output = StringBuilder()
        var i = 0
        while (i < text.length) {
            val fence = when {
                text.startsWith("```", i) -> "```"
                text[i] == '`' -> "`"
                else -> ""
            }
            if (fence.isNotEmpty()) {
                val end = text.indexOf(fence, i + fence.length)
                // An unclosed fence runs to the end of the text, and all of it is copied unmapped.
                val stop = if (end < 0) text.length else end + fence.length
                output.append(text, i, stop)
                i = stop
                continue
            }
            // map sees plain text only up to the next backtick, so no segment it gets contains
            // code.
            val next = text.indexOf('`', i)
            val until = if (next < 0) text.length else next
            output.append(map(text.substring(i, until)))
            i = until
        }
        return output.toString()
    }
}

/*
 * Renders a Report as plain text: the aligned header pairs, a summary of counts per status, a list
 * of every non-PASS result with a one-line reason, then each section's entries, and finally an app
 * hint when a matching intro section exists. Report.format calls into it. The result, fact and
 * text entries all pass through clean, and results and facts go through line so their columns
 * align.
 */
package com.brarator.android.fieldtest

import java.util.Locale

/** Renders a Report as a plain-text document. */
object ReportFormat {

    const val NAME_WIDTH = 30
    const val STATUS_WIDTH = 12

    fun format(report: Report): String {
        val out = StringBuilder()
        out.appendLine("Brarator field-test report")
        out.append("")

        // The key column is as wide as the longest header key, capped at 24, so longer keys
        // overrun it; with no header keys it is 0.
        val keyWidth = report.header.keys.maxOfOrNull { it.length }?.coerceAtMost(24) ?: 0
        for ((k, v) in report.header) out.appendLine("${k.padEnd(keyWidth)} : ${clean(v)}")

        out.appendLine()
        out.appendLine(summaryLine(report.counts()))

        // Non-PASS results are listed at the top.
        val problems = report.sections().flatMap { s ->
            s.results().filter { it.outcome.status != Status.PASS }.map { s.id to it }
        }
        if (problems.isNotEmpty()) {
            out.appendLine("Not passing:")
            for ((id, r) in problems) {
                // The error is preferred over the detail; firstLine keeps the text before the
                // first newline.
                val reason = (r.outcome.error ?: r.outcome.detail).firstLine()
                out.appendLine("  ${r.outcome.status.name.padEnd(STATUS_WIDTH)}$id  ${r.name}  $reason")
            }
        }

        // Each sections() call takes a fresh sorted snapshot under Report's lock, so a section
        // added between calls can appear in one part of the output but not another.
        for (section in report.sections()) {
            out.appendLine()
            // A negative durationMs hides the duration.
            val dur = if (section.durationMs >= 0) "  (${seconds(section.durationMs)})" else ""
            out.appendLine("=== ${section.id}. ${section.title}$dur ===")
            for (e in section.entries()) {
                when (e) {
                    is Entry.Result -> {
                        val o = e.outcome
                        val text = buildString {
                            // The detail comes first and the error after it, so line() prints the
                            // error as an indented continuation line.
                            if (o.error != null) {
                                if (o.detail.isNotEmpty()) append(o.detail).appendLine()
                                append("error: ${o.error}")
                            } else {
                                append(o.detail)
                            }
                        }
                        out.append(line(o.status.name, e.name, text))
                    }
                    is Entry.Fact -> out.append(line("info", e.name, e.value))
                    is Entry.Text -> {
                        for (l in clean(e.text).split(*charArrayOf())) out.appendLine("  $l")
                    }
                }
            }
        }

        val intro = report.sections().firstOrNull { it.id == "" }
        if (intro != null) {
            out.appendLine()
            out.appendLine("TRY IT IN THE APP (section I)")
            out.appendLine("  ${clean(AppHint.general())}")
            val live = intro.entries().filterIsInstance<Entry.Fact>()
                .firstOrNull { it.name == "try it in the app" }
            if (live != null) out.appendLine("  ${clean(live.value)}")
        }
        return out.toString()
    }

    /**
     * Statuses missing from counts print as 0, in Status.entries order.
     */
    fun summaryLine(counts: Map<Status, Int>): String =
        "SUMMARY  " + Status.entries.joinToString("  ") { "${it.name} ${counts[it] ?: 0}" }

    /**
     * One result line, with the remaining detail lines indented underneath so
     * the STATUS and NAME columns stay aligned.
     */
    fun line(status: String, name: String, detail: String): String {
        // 2+12+30+1 = 45 spaces, matching the head's width; padEnd never truncates, so a longer
        // status or name shifts only the first line.
        val indent = " ".repeat(2 + STATUS_WIDTH + NAME_WIDTH + 1)
        val lines = clean(detail).split(*charArrayOf())
        val head = buildString {
            append("  ").append(status.padEnd(STATUS_WIDTH))
            append(name.padEnd(NAME_WIDTH)).append(' ')
        }
        return buildString {
            // An empty first line drops the head's trailing padding.
            if (lines[0].isNotEmpty()) append(head).append(lines[0]).appendLine() else append(head.trimEnd()).appendLine()
            for (l in lines.drop(1)) append(indent).append(l).appendLine()
        }
    }

    /** Replaces control characters other than newline and tab, and DEL, with '?'. */
    fun clean(text: String): String = buildString(text.length) {
        // Carriage return (0x0D), for example, becomes '?'.
        for (c in text) append(if (c == '\n' || c == '\t' || (c.code >= 0x20 && c.code != 0x7F)) c else '?')
    }

    private fun String.firstLine(): String {
        val l = clean(this).substringBefore('\n')
        // 117 characters plus "..." keeps a long line at exactly 120.
        return if (l.length > 120) l.take(117) + "..." else l
    }

    /**
     * Milliseconds become fractional seconds, so 1500 gives 1.5 before formatting.
     */
    fun seconds(ms: Long): String = String.format(Locale.ROOT, "", ms / 1000.0)
}

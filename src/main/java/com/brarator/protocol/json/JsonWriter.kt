package com.brarator.protocol.json

internal object JsonWriter {
    fun write(node: JsonNode?, sb: StringBuilder, indented: Boolean, depth: Int, indent: Int) {
        when (node) {
            null -> sb.append("null")
            is JsonValue -> node.writeTo(sb)
            is JsonObject -> {
                // A container reached at depth 1000 throws before its opening brace is appended,
                // which caps nesting.
                if (depth >= 1000) throw depthError()
                sb.append('{'); var first = true
                node.forEachMemberForWrite { key, value ->
                    if (!first) sb.append(',')
                    first = false
                    if (indented) newline(sb, indent + 1)
                    writeString(key, sb); sb.append(':')
                    if (indented) sb.append(' ')
                    write(value, sb, indented, depth + 1, indent + 1)
                }
                // The !first check keeps an empty object as "{}" on one line even when indented.
                if (indented && !first) newline(sb, indent)
                sb.append('}')
            }
            is JsonArray -> {
                if (depth >= 1000) throw depthError()
                sb.append('['); var first = true
                for (value in node.itemsForWrite()) {
                    if (!first) sb.append(',')
                    first = false
                    if (indented) newline(sb, indent + 1)
                    write(value, sb, indented, depth + 1, indent + 1)
                }
                if (indented && !first) newline(sb, indent); sb.append(']')
            }
        }
    }
    private fun depthError() = IllegalStateException("CurrentDepth (1000) is equal to or larger than the maximum allowed depth of 1000. Cannot write the next JSON object or array.")
    /**
     * The indent count is in levels, so indent 3 appends six spaces after the line break.
     */
    private fun newline(sb: StringBuilder, indent: Int) { sb.append('\n'); repeat(indent) { sb.append("  ") } }
    fun writeString(s: String, sb: StringBuilder) {
        sb.append('"')
        var i = 0
        val n = s.length
        while (i < n) {
            val c = s[i]; val code = c.code
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c == '\b' -> sb.append("\\b")
                c == '\u000C' -> sb.append("\\f")
                code in 0x20..0x7E && c !in "\"&'+<>`" -> sb.append(c)
                c.isHighSurrogate() -> {
                    if (i + 1 < n && s[i + 1].isLowSurrogate()) {
                        unicode(code, sb); unicode(s[i + 1].code, sb); i++
                    } else unicode(0xFFFD, sb)
                }
                c.isSurrogate() -> unicode(0xFFFD, sb)
                else -> unicode(code, sb)
            }
            i++
        }
        sb.append('"')
    }
    private fun unicode(code: Int, sb: StringBuilder) {
        sb.append("\\u")
        sb.append(HEX[(code shr 12) and 15])
        sb.append(HEX[(code shr 8) and 15])
        sb.append(HEX[(code shr 4) and 15])
        sb.append(HEX[code and 15])
    }
    private const val HEX = "0123456789ABCDEF"
}

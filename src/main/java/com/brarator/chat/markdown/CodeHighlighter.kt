/*
 * Scans the code once from left to right, reading at each position a whole comment, quoted
 * literal, number or word, or a single other character, and appending it styled or plain. The
 * position then jumps to where that token ended. Keywords are looked up in one shared set whatever
 * the language.
 */
package com.brarator.chat.markdown

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.withStyle

/**
 * Plain syntax colouring for fenced code blocks: comments, string literals, numbers and the
 * common keywords of C-like languages, shell and Python. [lang] only switches `#` comments on.
 */
object CodeHighlighter {
    /** Block background. */
    val background = Color(0xFFF5F5F7)

    /** Style of uncoloured code. */
    val defaultStyle = SpanStyle(color = Color(0xFF24292E))

    private val keyword = SpanStyle(color = Color(0xFFD73A49))
    private val string = SpanStyle(color = Color(0xFF032F62))
    private val number = SpanStyle(color = Color(0xFF005CC5))
    private val comment = SpanStyle(color = Color(0xFF6A737D), fontStyle = FontStyle.Italic)

    private val keywords = setOf(
        "if", "else", "for", "while", "do", "return", "break", "continue", "switch", "case", "when",
        "fun", "val", "var", "def", "class", "object", "interface", "struct", "enum", "import",
        "package", "from", "public", "private", "protected", "internal", "static", "final", "const",
        "let", "function", "new", "try", "catch", "finally", "throw", "null", "true", "false", "in",
        "is", "as", "void", "int", "long", "float", "double", "boolean", "char", "this", "self",
        "None", "True", "False", "and", "or", "not", "async", "await", "yield", "lambda", "echo",
    )

    private val hashComments = setOf("sh", "bash", "shell", "zsh", "python", "py", "ruby", "rb", "yaml", "yml", "toml")

    fun highlight(code: String, lang: String?): AnnotatedString = buildAnnotatedString {
        // The tag is lowercased, so "PY" counts; a null tag leaves `#` plain.
        val hash = lang?.lowercase() in hashComments
        var i = 0
        while (i < code.length) {
            val c = code[i]
            val end: Int
            val style: SpanStyle?
            when {
                // A line comment stops before its newline, which is then appended unstyled; with
                // no newline it runs to the end.
                code.startsWith("//", i) || (hash && c == '#') -> {
                    end = code.indexOf('\n', i).let { if (it < 0) code.length else it }; style = comment
                }
                code.startsWith("/*", i) -> {
                    end = code.indexOf("*/", i + 2).let { if (it < 0) code.length else it + 2 }; style = comment
                }
                c == '"' || c == '\'' || c == '`' -> {
                    var j = i + 1
                    // A backslash skips the next character, so an escaped quote does not close the
                    // literal; an unclosed literal stops at the newline. A trailing backslash can
                    // push j past the end, which minOf below clamps.
                    while (j < code.length && code[j] != c && code[j] != '\n') j += if (code[j] == '\\') 2 else 1
                    // For `"a\"b"` j stops at 5, so end is 6 and covers the closing quote.
                    end = minOf(j + 1, code.length); style = string
                }
                c.isDigit() -> {
                    var j = i
                    // Letters are taken in, so 0xFF or 10L stays one number token.
                    while (j < code.length && (code[j].isLetterOrDigit() || code[j] == '.' || code[j] == '_')) j++
                    end = j; style = number
                }
                c.isLetter() || c == '_' -> {
                    var j = i
                    // Matching is case-sensitive, so the set holds both true and True.
                    while (j < code.length && (code[j].isLetterOrDigit() || code[j] == '_')) j++
                    end = j; style = if (code.substring(i, j) in keywords) keyword else null
                }
                else -> { end = i + 1; style = null }
            }
            if (style != null) withStyle(style) { append(code, i, end) } else append(code, i, end)
            // Each branch gives an end above i, so the loop always moves forward.
            i = end
        }
    }
}

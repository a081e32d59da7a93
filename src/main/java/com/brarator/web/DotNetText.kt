package com.brarator.web

/**
 * Helpers that mimic the behavior of .NET string members: whitespace trimming
 * ([isWhiteSpace]/`Trim`/`TrimStart`), invariant casing (`ToLowerInvariant`/`ToUpperInvariant`),
 * ordinal ignore-case comparison/equality/containment (`StringComparison.OrdinalIgnoreCase`), and
 * letter-or-digit classification (`IsLetterOrDigit`). Casing is done per char with
 * [Character.toLowerCase]/[Character.toUpperCase], so none of this is locale-aware.
 */
object DotNetText {

    /**
     * .NET-style whitespace test: U+0009..U+000D, space, U+0085 (NEL) and U+00A0 (NBSP) count as
     * whitespace; any other char below U+0100 does not. Above that, the Unicode space, line and
     * paragraph separator categories count as whitespace.
     */
    fun isWhiteSpace(c: Char): Boolean {
        val code = c.code
        if (code in 0x09..0x0D) return true       // \t \n \v \f \r
        if (code == 0x20) return true             // space
        if (code == 0x85) return true             // NEL
        if (code == 0xA0) return true             // NBSP
        if (code < 0x100) return false
        val dir = Character.getType(c).toByte()
        return dir == Character.SPACE_SEPARATOR ||
            dir == Character.LINE_SEPARATOR ||
            dir == Character.PARAGRAPH_SEPARATOR
    }

    fun trim(s: String): String = s.trim { isWhiteSpace(it) }

    fun trimStart(s: String): String = s.trimStart { isWhiteSpace(it) }

    fun isNullOrWhiteSpace(s: String?): Boolean = s == null || s.all { isWhiteSpace(it) }

    /** .NET `char.ToLowerInvariant()` applied per-char (surrogate pairs are not rejoined). */
    fun toLowerInvariant(s: String): String =
        CharArray(s.length) { Character.toLowerCase(s[it]) }.concatToString()

    /** .NET `char.ToUpperInvariant()` applied per-char. */
    fun toUpperInvariant(s: String): String =
        CharArray(s.length) { Character.toUpperCase(s[it]) }.concatToString()

    fun compareOrdinalIgnoreCase(a: String, b: String): Int =
        toUpperInvariant(a).compareTo(toUpperInvariant(b))

    fun equalsOrdinalIgnoreCase(a: String, b: String): Boolean =
        a.length == b.length && toUpperInvariant(a) == toUpperInvariant(b)

    fun containsOrdinalIgnoreCase(haystack: String, needle: String): Boolean =
        toUpperInvariant(haystack).contains(toUpperInvariant(needle))

    /** Approximates .NET's `char.IsLetterOrDigit`: Unicode letter categories and decimal digits. */
    fun isLetterOrDigit(c: Char): Boolean {
        val type = Character.getType(c).toByte()
        return type == Character.UPPERCASE_LETTER ||
            type == Character.LOWERCASE_LETTER ||
            type == Character.TITLECASE_LETTER ||
            type == Character.MODIFIER_LETTER ||
            type == Character.OTHER_LETTER ||
            type == Character.DECIMAL_DIGIT_NUMBER
    }
}

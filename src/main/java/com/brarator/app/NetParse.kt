/*
 * Parses integer text with .NET rules and .NET error messages. parse trims white space (space and
 * TAB through CR), takes at most one sign, and builds the digits as a negative Long so that the
 * whole Long range fits, then checks the result against the caller's bounds. When parse returns
 * null, parseInt and parseLong run isFormatOk on the same text to choose between the overflow
 * message and the format message. tryParseInt hands back the null as it is.
 */
package com.brarator.app

/**
 * .NET-style integer parsing: ASCII digits with an optional sign, surrounded
 * by white space. Out-of-range or malformed input throws a [NetException]
 * carrying the .NET message text.
 */
internal object NetParse {
    /** Space or TAB..CR. */
    private fun isWhite(c: Char): Boolean =
        (c == ' ') ||
            (c in '\u0009'..'\u000D')      // TAB, LF, VT, FF, CR

    /**
     * The shared parse with leading/trailing white space and an optional
     * leading sign. Returns null on malformed input or when the value is
     * outside [min]..[max].
     */
    private fun parse(text: String, min: Long, max: Long): Long? {
        var start = 0
        var end = text.length
        while (start < end && isWhite(text[start])) start++
        while (end > start && isWhite(text[end - 1])) end--
        if (start >= end) return null

        var negative = false
        if (text[start] == '+' || text[start] == '-') {
            negative = text[start] == '-'
            start++
        }
        // A lone sign such as "+" or " - " has no digits left here, so it returns null.
        if (start >= end) return null

        // Negative accumulator: -Long.MIN_VALUE is unrepresentable, so parse
        // toward Long.MIN_VALUE and negate only for positive input.
        var value = 0L
        for (i in start until end) {
            val c = text[i]
            if (c !in '0'..'9') return null
            // The value stays negative, so the check is value*10 - d >= MIN; Long division
            // truncates toward zero, which gives the needed bound. For "9223372036854775808", the
            // final digit 8 meets the bound -922337203685477580 exactly and is allowed.
            if (value < (Long.MIN_VALUE + (c - '0')) / 10) return null
            value = value * 10 - (c - '0')
        }
        // After "9223372036854775808" the value is exactly Long.MIN_VALUE; a leading '-' keeps it,
        // but positive input is rejected below.
        val result = if (negative) value else {
            if (value == Long.MIN_VALUE) return null // -Long.MIN_VALUE overflows
            -value
        }
        // For example, "2147483648" parses as a Long but falls outside Int's bounds, so parseInt
        // gets null.
        return if (result in min..max) result else null
    }

    /**
     * True when the input has the number format
     * ((WhiteSpace)* Sign? Digit+ (WhiteSpace)*), so a failed parse was an
     * overflow rather than a format error.
     */
    private fun isFormatOk(text: String): Boolean {
        // Trims from the front until the first non-white character, then switches to trimming from
        // the back.
        var startIndex = 0
        var endIndex = text.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            val index = if (startFound) endIndex else startIndex
            val ch = text[index]
            val white = isWhite(ch)
            if (!startFound) {
                if (white) startIndex++ else startFound = true
            } else {
                if (white) endIndex-- else break
            }
        }
        // For all-white or empty text, startIndex ends at length and endIndex at length-1, so core
        // is empty and the result is false.
        val core = text.substring(startIndex, endIndex + 1)
        val digits = if (core.startsWith("+") || core.startsWith("-")) core.substring(1) else core
        // Digit count is not limited here, so a true result after parse failed means only the
        // range was exceeded.
        return digits.isNotEmpty() && digits.all { it in '0'..'9' }
    }

    /** .NET int.Parse; throws NetException with the .NET message otherwise. */
    fun parseInt(text: String): Int {
        val v = parse(text, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())
        if (v == null) {
            // "  99999999999 " gets the overflow message; "12a" or "" gets the format message,
            // which quotes the untrimmed text.
            throw NetException(
                if (isFormatOk(text)) "Value was either too large or too small for an Int32."
                else "The input string '$text' was not in a correct format.",
            )
        }
        // This conversion is lossless because parse has already checked the Int bounds.
        return v.toInt()
    }

    /** .NET long.Parse. */
    fun parseLong(text: String): Long =
        parse(text, Long.MIN_VALUE, Long.MAX_VALUE)
            ?: throw NetException(
                if (isFormatOk(text)) "Value was either too large or too small for an Int64."
                else "The input string '$text' was not in a correct format.",
            )

    /** TryParse flavour: null instead of an exception. */
    fun tryParseInt(text: String): Int? = parse(text, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt()
}

/*
 * Mimics .NET single-Char String.Split. splitRemoveEmpty scans by hand, skipping runs of
 * separators, and stops after count items; the last item takes the rest verbatim. splitKeep hands
 * off to Kotlin split, where a limit of 0 means no limit.
 */
@file:JvmName("NetParseKt")

package com.brarator.app

/** .NET `Split(sep, RemoveEmptyEntries)` for a single Char separator. */
fun splitRemoveEmpty(text: String, separator: Char, count: Int = Integer.MAX_VALUE): List<String> {
    val output = mutableListOf<String>()
    var next = 0
    // A count of zero or less leaves the loop at once and returns an empty list.
    while (next < text.length && output.size < count) {
        var i = next
        while (i < text.length && text[i] == separator) i++
        if (i >= text.length) break
        // Last allowed item takes everything that is left.
        if (output.size == count - 1) {
            output.add(text.substring(i))
            break
        }
        next = text.indexOf(separator, i)
        if (next < 0) next = text.length
        output.add(text.substring(i, next))
    }
    return output
}

/** .NET `Split(sep)` for a single Char separator (empty entries kept). */
fun splitKeep(text: String, separator: Char, count: Int = 0): List<String> =
    text.split(separator, limit = count)

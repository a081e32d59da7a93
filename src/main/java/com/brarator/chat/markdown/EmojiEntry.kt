package com.brarator.chat.markdown

/** One catalog emoji: its glyph [char] and its short code [name] (no colons). */
data class EmojiEntry(val char: String, val name: String)

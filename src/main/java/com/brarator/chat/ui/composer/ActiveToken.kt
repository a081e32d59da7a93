package com.brarator.chat.ui.composer

/** A "word being typed" under the cursor, the thing the composer treats as a trigger. */
data class ActiveToken(
    val kind: TokenKind,
    /** Index in the full text where the token (including its trigger char) starts. */
    val start: Int,
    /** The typed query after the trigger char, e.g. "al" for "@al". */
    val query: String,
)

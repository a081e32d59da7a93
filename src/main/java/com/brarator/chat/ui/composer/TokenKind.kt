package com.brarator.chat.ui.composer

/** Kind of autocomplete the composer is currently offering. */
enum class TokenKind { MENTION, EMOJI, CHANNEL, SLASH }

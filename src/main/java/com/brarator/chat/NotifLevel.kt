/*
 * Three string constants naming notification levels, kept as plain strings.
 */
package com.brarator.chat

object NotifLevel {
    const val ALL = "all"; const val MENTION = "mention"; const val MUTE = "mute"
}

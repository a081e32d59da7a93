/*
 * One-letter string codes for open, private, direct and group channels.
 */
package com.brarator.chat.core.model

object ChannelType {
    const val OPEN = "O"
    const val PRIVATE = "P"
    const val DIRECT = "D"
    const val GROUP = "G"
}

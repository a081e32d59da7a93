/*
 * Pairs a custom emoji's name with a file id; both default to empty.
 */
package com.brarator.chat.core.model

data class CustomEmoji(val name: String = "", val fileId: String = "")

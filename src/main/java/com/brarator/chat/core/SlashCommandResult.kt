/*
 * Reports whether a command was handled, plus an optional message that may be null.
 */
package com.brarator.chat.core

data class SlashCommandResult(val handled: Boolean, val message: String?)

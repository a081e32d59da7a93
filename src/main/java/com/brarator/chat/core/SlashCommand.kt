/*
 * Describes a slash command by its trigger, description and hint text.
 */
package com.brarator.chat.core

data class SlashCommand(val trigger: String, val description: String, val hint: String)

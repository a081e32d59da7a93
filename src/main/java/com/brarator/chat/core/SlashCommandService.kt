/*
 * Lists the available slash commands and runs raw command text for a user in a channel.
 */
package com.brarator.chat.core

import com.brarator.chat.core.id.Id

interface SlashCommandService {
    fun list(): List<SlashCommand>
    fun execute(userId: Id, channelId: Id, raw: String): SlashCommandResult
}

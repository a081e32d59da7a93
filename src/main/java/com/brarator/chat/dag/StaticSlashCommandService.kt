package com.brarator.chat.dag

import com.brarator.chat.core.SlashCommand
import com.brarator.chat.core.SlashCommandResult
import com.brarator.chat.core.SlashCommandService
import com.brarator.chat.core.id.Id

/** Placeholder slash command service. */
class StaticSlashCommandService : SlashCommandService {

    override fun list(): List<SlashCommand> {
        // No commands are offered.
        return emptyList()
    }

    override fun execute(userId: Id, channelId: Id, raw: String): SlashCommandResult {
        // No command is offered, so none is handled: the text is sent as typed.
        return SlashCommandResult(handled = false, message = null)
    }
}

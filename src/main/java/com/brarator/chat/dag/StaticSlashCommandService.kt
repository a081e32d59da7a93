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
        // Throws NotImplementedError on every call.
        TODO("Slash commands pending Phase 4")
    }
}

/*
 * Lists slash commands and runs raw command text for a user and channel.
 */
package com.brarator.web.abstractions

/**
 * Server-side slash commands.
 */
interface ISlashCommandService {
    fun list(): List<SlashCommand?>?

    fun execute(userId: String, channelId: String, raw: String?): SlashCommandResult?
}

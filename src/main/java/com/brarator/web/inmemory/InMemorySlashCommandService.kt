/*
 * Turns a raw message into kaomoji text for three fixed triggers. Anything that is not a known
 * slash command comes back as not handled with null text. The trigger match ignores case, and the
 * argument is trimmed before the kaomoji is appended.
 */
package com.brarator.web.inmemory

import com.brarator.web.DotNetText
import com.brarator.web.abstractions.ISlashCommandService
import com.brarator.web.abstractions.SlashCommand
import com.brarator.web.abstractions.SlashCommandResult

/**
 * In-memory [ISlashCommandService]. A pure transform over the command text: `execute` returns the
 * rewritten text for the caller to post, and never uses [userId] or [channelId] other than to satisfy
 * the contract.
 */
class InMemorySlashCommandService : ISlashCommandService {

    override fun list(): List<SlashCommand> = Commands

    override fun execute(
        userId: String,
        channelId: String,
        raw: String?,
    ): SlashCommandResult {
        // Only leading whitespace is dropped here, so "  /shrug" still matches. Trailing
        // whitespace stays until the argument is trimmed.
        val trimmed = DotNetText.trimStart(raw ?: "")
        if (!trimmed.startsWith('/')) return SlashCommandResult(false, null)

        // Only the first space separates trigger from argument, and a tab does not count as a
        // separator.
        val space = trimmed.indexOf(' ')
        // For example, "/Shrug   hi  " gives trigger "shrug" and arg "hi", so the text is "hi
        // ¯\_(ツ)_/¯".
        val trigger = DotNetText.toLowerInvariant(if (space < 0) trimmed.substring(1) else trimmed.substring(1, space))
        val arg = if (space < 0) "" else DotNetText.trim(trimmed.substring(space + 1))

        // An unknown trigger, including a bare "/", returns the same not-handled result as input
        // without a slash.
        val kaomoji = when (trigger) {
            "shrug" -> "¯\\_(ツ)_/¯"
            "tableflip" -> "(╯°□°)╯︵ ┻━┻"
            "unflip" -> "┬─┬ノ( º _ ºノ)"
            else -> return SlashCommandResult(false, null)
        }

        // Append the kaomoji to the (trimmed) argument; an empty argument yields the kaomoji alone.
        val text = if (arg.isEmpty()) kaomoji else "$arg $kaomoji"
        return SlashCommandResult(true, text)
    }

    companion object {
        /**
         * The descriptions here repeat the branches in execute, so a new command needs an entry in
         * both places.
         */
        private val Commands = listOf(
            SlashCommand(
                "shrug",
                "Appends ¯\\_(ツ)_/¯ to your message",
                "/shrug [message]",
            ),
            SlashCommand(
                "tableflip",
                "Appends (╯°□°)╯︵ ┻━┻ to your message",
                "/tableflip [message]",
            ),
            SlashCommand(
                "unflip",
                "Appends ┬─┬ノ( º _ ºノ) to your message",
                "/unflip [message]",
            ),
        )
    }
}

/*
 * Reports a slash command's outcome and writes it as JSON for the client.
 */
package com.brarator.web.abstractions

import com.brarator.web.WebJson

/**
 * The outcome of running a slash command: whether it was [handled], and an optional [message].
 */
class SlashCommandResult(
    val handled: Boolean,
    val message: String?,
) : WebJson.Writable {

    /**
     * Writes handled and message under keys of the same names.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("handled", handled)
            .prop("message", message)
            .endObject()
    }
}

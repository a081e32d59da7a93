/*
 * One picker entry: its trigger text, description and usage hint, written as a flat JSON object.
 */
package com.brarator.web.abstractions

import com.brarator.web.WebJson

/**
 * One entry in the slash-command picker.
 */
class SlashCommand(
    val trigger: String,
    val description: String,
    val hint: String,
) : WebJson.Writable {

    /**
     * Keys match the property names one for one.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("trigger", trigger)
            .prop("description", description)
            .prop("hint", hint)
            .endObject()
    }
}

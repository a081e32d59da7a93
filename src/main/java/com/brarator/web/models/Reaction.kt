/*
 * Pairs one emoji with the set of reacting user ids, so each id appears once, and writes both as a
 * two-key object.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

data class Reaction(
    val emoji: String,
    val users: Set<String> = emptySet(),
) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("emoji", emoji).prop("users", users).endObject()
    }
}

/*
 * Writes the saved-toggle result as a JSON object whose only key is saved.
 */
package com.brarator.web.dtos

import com.brarator.web.WebJson

/** Saved-toggle result. */
class SavedToggleResponse(val saved: Boolean) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("saved", saved).endObject()
    }
}

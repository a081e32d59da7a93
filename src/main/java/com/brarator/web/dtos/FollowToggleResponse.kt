/*
 * Writes the follow-toggle result as a JSON object whose only key is following.
 */
package com.brarator.web.dtos

import com.brarator.web.WebJson

/** Follow-toggle result. */
class FollowToggleResponse(val following: Boolean) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("following", following).endObject()
    }
}

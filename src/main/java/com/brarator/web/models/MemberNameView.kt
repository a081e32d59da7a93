/*
 * Carries a member's username and first and last names and writes them as one three-key JSON
 * object.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

data class MemberNameView(
    val username: String,
    val firstName: String,
    val lastName: String,
) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("username", username).prop("first_name", firstName).prop("last_name", lastName).endObject()
    }
}

/*
 * Holds the signed-in user's profile and writes it as one JSON object whose keys are the
 * snake_case forms of the properties.
 */
package com.brarator.web.dtos

import com.brarator.web.WebJson

/**
 * A caller giving only id and username gets role "system_user", isAuthenticated true, no avatar
 * file id and no locked fields.
 */
class AuthMe(
    val id: String,
    val username: String,
    val firstName: String = "",
    val lastName: String = "",
    val customStatus: String = "",
    val role: String = "system_user",
    val isAuthenticated: Boolean = true,
    val avatarFileId: String? = null,
    val lockedFields: List<String> = emptyList(),
) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        // Keys are written in the same order as the constructor parameters.
        out.beginObject()
            .prop("id", id)
            .prop("username", username)
            .prop("first_name", firstName)
            .prop("last_name", lastName)
            .prop("custom_status", customStatus)
            .prop("role", role)
            .prop("is_authenticated", isAuthenticated)
            .prop("avatar_file_id", avatarFileId)
            .prop("locked_fields", lockedFields)
            .endObject()
    }
}

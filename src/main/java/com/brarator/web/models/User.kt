/*
 * Holds a user's profile and writes it as a JSON object with snake_case keys. Per-network name
 * overrides sit in a map sorted by network id: withName adds one and leaves the receiver
 * unchanged, and inNetwork swaps them in.
 */
package com.brarator.web.models

import com.brarator.web.WebJson
import java.util.SortedMap
import java.util.TreeMap

data class User(
    val id: String,
    val username: String,
    val firstName: String = "",
    val lastName: String = "",
    val customStatus: String = "",
    val role: String = "system_user",
    val isBot: Boolean = false,
    val avatarFileId: String? = null,
    val lockedFields: List<String> = emptyList(),
    val updateSeq: Long = 0,
    val names: SortedMap<String, MemberNameView> = TreeMap(),
) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("id", id)
            .prop("username", username)
            .prop("first_name", firstName)
            .prop("last_name", lastName)
            .prop("custom_status", customStatus)
            .prop("role", role)
            .prop("is_bot", isBot)
            .prop("avatar_file_id", avatarFileId)
            .prop("locked_fields", lockedFields)
            .prop("update_seq", updateSeq)
            .prop("names", names)
            .endObject()
    }

    /**
     * Copies into a new TreeMap before inserting, so the original User's map is never changed; an
     * existing entry for the same networkId is replaced.
     */
    fun withName(networkId: String, name: MemberNameView): User =
        copy(names = TreeMap(names).also { it[networkId] = name })
}

/** Display fields for one network context — override the global names. */
fun User.inNetwork(networkId: String?): User {
    // A null networkId, or one with no entry, keeps the global names and returns this same
    // instance.
    val override = if (networkId != null) names[networkId] else null
    return if (override != null) {
        // Only the username, first name and last name change.
        copy(username = override.username, firstName = override.firstName, lastName = override.lastName)
    } else {
        this
    }
}

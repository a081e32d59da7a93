/*
 * Holds one network as the signed-in member sees it and writes it as one JSON object with
 * snake_case keys. Every field but id and displayName has a default, so a bare entry needs only
 * those two.
 */
package com.brarator.web.brarator

import com.brarator.web.WebJson

/** Describes one network as the signed-in member sees it, with their permissions. */
class NetworkInfo(
    val id: String,
    val displayName: String,
    val perms: Int = 0,
    val isOwner: Boolean = false,
    val hasKey: Boolean = false,
    val suspended: Boolean = false,
    val defaultPerms: Int = 0,
    val members: List<NetworkMember> = emptyList(),
    val readOnlyDevice: Boolean = false,
    val out: Boolean = false,
    val outBy: String? = null,
    val removed: List<String> = emptyList()) : WebJson.Writable {

    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("id", id).prop("display_name", displayName).prop("perms", perms)
            .prop("is_owner", isOwner).prop("has_key", hasKey).prop("suspended", suspended)
            .prop("default_perms", defaultPerms).prop("members", members).prop("read_only_device", readOnlyDevice)
            .prop("out", this.out).prop("out_by", outBy).prop("removed", removed).endObject()
    }
}

/*
 * Holds one member's state within a network, kept in NetworkInfo's members list, and writes it as
 * a flat JSON object.
 */
package com.brarator.web.brarator

import com.brarator.web.WebJson

/** One admitted member as the network describes them. */
class NetworkMember(
    val id: String,
    val perms: Int,
    val isOwner: Boolean,
    val suspended: Boolean,
    val granted: Int = 0,
    val denied: Int = 0) : WebJson.Writable {

    /**
     * All six keys are always written, including zero grants and denials.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("id", id).prop("perms", perms).prop("is_owner", isOwner).prop("suspended", suspended)
            .prop("granted", granted).prop("denied", denied).endObject()
    }
}

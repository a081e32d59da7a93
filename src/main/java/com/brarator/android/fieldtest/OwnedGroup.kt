/*
 * Decides whether a WiFi Direct group id reported by the node may be shown, by recomputing the
 * group name from the id and comparing it with the reported name. verify holds the check, addId
 * applies it to a status object in place, and lines formats a verified id for a report.
 */
package com.brarator.android.fieldtest

import com.brarator.android.WifiDirectCodes
import org.json.JSONObject

/**
 * The WiFi Direct group id a test may report: only one for a group that is up, that this phone
 * owns, and whose name matches the name derived from the id.
 */
object OwnedGroup {

    const val JOIN_HINT =
        "a computer can join with: brarator-fieldtest --sections D --p2p-join, then type this id"

    /**
     * Verify a claimed group against the public name an id derives, and return the id only if it
     * holds. The name is computed from the id, so an id which tags a group this phone does not hold
     * fails verification rather than being believed.
     */
    fun verify(owner: Boolean, groupUp: Boolean, id: String?, name: String?): String? {
        // Any false flag or missing value rejects the id before it is parsed.
        if (!owner || !groupUp || id == null || name == null) return null
        if (!WifiDirectCodes.isHex(id, 16)) return null
        val raw = WifiDirectCodes.unhex(id)
        // Every separator is tried; the id is returned unchanged if any derived name equals the
        // reported name exactly.
        return id.takeIf { WifiDirectCodes.separators.any { s -> WifiDirectCodes.groupName(raw, s) == name } }
    }

    /** The lines a test writes to its report: the id, the name, and how a computer joins. */
    fun lines(id: String, name: String): List<String> = listOf(
        "Brarator group id (public, this phone owns the group): $id",
        "group name (exact): $name",
        JOIN_HINT,
    )

    /**
     * Keep the group id in a node's wifi-direct status if, and only if, it passes [verify];
     * otherwise drop it.
     */
    fun addId(status: JSONObject) {
        // Absent or empty fields become null, so verify rejects them.
        val id = verify(
            status.optBoolean("owner", false),
            status.optBoolean("groupUp", false),
            status.optString("groupId").takeIf { it.isNotEmpty() },
            status.optString("groupName").takeIf { it.isNotEmpty() },
        )
        if (id != null) status.put("groupId", id) else status.remove("groupId")
    }
}

/*
 * Checks the ids the field-test kit reads from the node's API before they go into a path or the
 * saved state: an API id of a network, channel or user is the unpadded base64url of a 32-byte hash.
 */
package com.brarator.android.fieldtest

import com.brarator.web.brarator.Ids

/** API ids as the node's web API writes them. */
object NetIds {
    /** True when [s] is the canonical id of a 32-byte hash (43 characters of [A-Za-z0-9_-]). */
    fun isApiId(s: String?): Boolean = Ids.bytes(s)?.size == 32
}

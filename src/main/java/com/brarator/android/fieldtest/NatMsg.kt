/*
 * Side-channel message bodies of the two-phone probes. A body is space-separated key=value fields;
 * fields reads one back against the keys the caller allows. (The NAT probe's own hello, start,
 * info and state bodies belong here too and are still to be written with the probe runner.)
 */
package com.brarator.android.fieldtest

/** Bodies of side-channel messages. */
object NatMsg {
    /**
     * The fields of [body] ("k1=v1 k2=v2"), or null when a field has no '=', a key is not in
     * [allowed] or a key appears twice. Keys may be missing; callers check what they need.
     */
    fun fields(body: String, allowed: Set<String>): Map<String, String>? {
        val out = LinkedHashMap<String, String>()
        if (body.isEmpty()) return out
        for (field in body.split(' ')) {
            val eq = field.indexOf('=')
            if (eq <= 0) return null
            val key = field.substring(0, eq)
            if (key !in allowed || key in out) return null
            out[key] = field.substring(eq + 1)
        }
        return out
    }
}

/*
 * Reads typed values out of a JsonObject and converts between JsonNode and plain Kotlin leaf
 * values. The Base64url readers turn a decode IllegalArgumentException into null instead of
 * throwing. fromNode flattens objects and arrays to their JSON text, which toNode then re-wraps as
 * a string node, so containers do not round-trip as containers.
 */
package com.brarator.dag

import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue
import com.brarator.protocol.unb64

/** JSON node helpers shared across the engine. */
object JsonUtil {
    /** Decodes obj[key] as Base64url bytes, or null when absent/invalid. */
    fun bytesOrNull(obj: JsonObject, key: String): ByteArray? {
        // A missing key returns null before str() is called.
        val v = obj.get(key) ?: return null
        val s = v.str()
        if (s.isEmpty()) return null
        return try {
            s.unb64()
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Convert a decoded JSON leaf to bytes for re-encode/sign paths. Null for
     * anything other than a string that decodes as Base64url.
     */
    fun toBytes(value: Any?): ByteArray? = when (value) {
        is String -> try {
            value.unb64()
        } catch (_: IllegalArgumentException) {
            null
        }
        else -> null
    }

    fun stringOrNull(obj: JsonObject, key: String): String? = obj.get(key)?.str()

    fun longOr(obj: JsonObject, key: String, fallback: Long): Long {
        val v = obj.get(key) ?: return fallback
        // The fallback applies only when the key is absent; a present value goes straight to
        // long().
        return v.long
    }

    /**
     * Converts the leaf value returned by [fromNode] back into a [JsonNode].
     */
    fun toNode(value: Any?): JsonNode? = when (value) {
        // Int is widened to Long, and any unlisted type falls through to its toString() text, so
        // for example a ByteArray would not come back as bytes.
        null -> null
        is String -> value.jv()
        is Boolean -> value.jv()
        is Long -> value.jv()
        is Int -> value.toLong().jv()
        is Double -> value.jv()
        else -> value.toString().jv()
    }

    /**
     * Converts a [JsonNode] into a plain leaf value for canonicalisation. Nested
     * objects and arrays are returned as their JSON text.
     */
    fun fromNode(node: JsonNode?): Any? {
        if (node == null) return null
        // A non-JsonValue node, meaning an object or array, is returned as its JSON text instead
        // of a leaf.
        val v = node as? JsonValue ?: return node.toJsonString()
        // The first conversion that succeeds wins, tried in the order boolean, long, double,
        // string; if none succeeds, the result is null.
        tryBool(v)?.let { return it }
        tryLong(v)?.let { return it }
        tryDouble(v)?.let { return it }
        tryString(v)?.let { return it }
        return null
    }
}

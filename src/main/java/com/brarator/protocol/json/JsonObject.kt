/*
 * Holds named children in insertion order and tracks their parent links the way JsonArray does. A
 * parsed object may start pending, as a list of raw members whose keys can be malformed or
 * repeated. The first call that needs the map builds it from that list and then drops the list, so
 * key errors surface at that point rather than during parsing. Serialization and deep cloning read
 * the pending list directly and leave it pending.
 */
package com.brarator.protocol.json

import java.util.AbstractMap

/** A mutable JSON object with case-sensitive keys, kept in insertion order. */
class JsonObject : JsonNode, Iterable<Map.Entry<String, JsonNode?>> {

    /** Materialized members, in insertion order. */
    private var map = LinkedHashMap<String, JsonNode?>()

    /**
     * Parsed members not yet materialized into [map]. Materialization runs lazily on first access;
     * a malformed key throws `IllegalStateException` with its error, a duplicate key throws
     * `IllegalArgumentException`.
     */
    private var raw: ArrayList<RawMember>? = null

    /** A parsed member, possibly with a malformed key. */
    class RawMember(val key: String?, val keyError: String?, val value: JsonNode?)

    constructor() : super()

    constructor(members: Iterable<Pair<String, JsonNode?>>) : this() {
        for ((k, v) in members) add(k, v)
    }

    constructor(vararg members: Pair<String, JsonNode?>) : this(members.asIterable())

    /** Lazy construction from a parsed document: members stay raw until first access. */
    internal constructor(rawMembers: ArrayList<RawMember>, lazy: Boolean) : this() {
        raw = rawMembers
        // Parent links are set directly rather than through attach, so raw values become owned by
        // this object without the one-parent check.
        for (m in rawMembers) m.value?.parent = this
    }

    /** Raw pending members, readable without forcing materialization. */
    internal val rawMembers: List<RawMember>? get() = raw

    /** Materializes the member map, throwing on the first malformed or duplicate key. */
    private fun members(): LinkedHashMap<String, JsonNode?> {
        // Once the map is built, raw is null and every later call returns the map directly.
        val pending = raw ?: return map
        // Built into a fresh map that is stored only after the whole list passes, so a bad key
        // leaves raw in place and the same error is thrown again on the next access.
        val built = LinkedHashMap<String, JsonNode?>()
        for (m in pending) {
            if (m.keyError != null) throw IllegalStateException(m.keyError)
            val key = m.key!!
            if (built.containsKey(key)) {
                throw IllegalArgumentException(
                    "An item with the same key has already been added. Key: $key (Parameter 'key')"
                )
            }
            built[key] = m.value
        }
        map = built
        raw = null
        return map
    }

    override operator fun get(propertyName: String): JsonNode? = members()[propertyName]

    override operator fun set(propertyName: String, value: JsonNode?) {
        val m = members()
        val old = m[propertyName]
        // A missing key also reads as null, so the containsKey test keeps set(name, null) from
        // being skipped when name is absent; in that case the null entry is still added.
        if (old === value && m.containsKey(propertyName)) return
        value?.attach(this)
        old?.parent = null
        m[propertyName] = value
    }

    fun add(propertyName: String, value: JsonNode?) {
        val m = members()
        if (m.containsKey(propertyName)) {
            throw IllegalArgumentException(
                "An item with the same key has already been added. Key: $propertyName (Parameter 'key')"
            )
        }
        value?.attach(this)
        m[propertyName] = value
    }

    fun containsKey(propertyName: String): Boolean = members().containsKey(propertyName)

    fun remove(propertyName: String): Boolean {
        val m = members()
        // Checked first because a stored null value would make the removed result look the same as
        // a missing key.
        if (!m.containsKey(propertyName)) return false
        val node = m.remove(propertyName)
        node?.parent = null
        return true
    }

    fun clear() {
        val m = members()
        for (v in m.values) v?.parent = null
        m.clear()
    }

    val count: Int get() = members().size

    val keys: List<String> get() = members().keys.toList()

    override fun iterator(): Iterator<Map.Entry<String, JsonNode?>> =
        members().entries.map { AbstractMap.SimpleImmutableEntry(it.key, it.value) }.iterator()

    override fun deepClone(): JsonNode {
        val pending = raw
        if (pending != null) {
            // Clone unmaterialized members as-is, keeping the copy lazy.
            val copied = pending.map { RawMember(it.key, it.keyError, it.value?.deepClone()) }
            return JsonObject(ArrayList(copied), lazy = true)
        }
        val copy = JsonObject()
        for ((k, v) in map) copy.add(k, v?.deepClone())
        return copy
    }

    /**
     * Visits members for serialization without materializing the map; a malformed key throws
     * `IllegalStateException` with its error.
     */
    internal fun forEachMemberForWrite(action: (String, JsonNode?) -> Unit) {
        val pending = raw
        if (pending != null) {
            for (m in pending) {
                // Pending keys are not checked for duplicates here; each member is passed to
                // action in list order.
                if (m.keyError != null) throw IllegalStateException(m.keyError)
                action(m.key!!, m.value)
            }
        } else {
            for ((k, v) in map) action(k, v)
        }
    }
}

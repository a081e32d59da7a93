/*
 * Ordered, mutable list of child nodes that keeps each child's parent link in step with
 * membership. Every insertion path goes through attach, so a node already held by another
 * container is refused. Every removal path clears the removed node's parent so the node can be
 * added elsewhere.
 */
package com.brarator.protocol.json

/** A mutable JSON array. */
class JsonArray : JsonNode, Iterable<JsonNode?> {

    /**
     * May hold null entries, which have no parent to track.
     */
    private val list = ArrayList<JsonNode?>()

    constructor() : super()

    constructor(vararg items: JsonNode?) : this() {
        for (item in items) add(item)
    }

    constructor(items: Iterable<JsonNode?>) : this() {
        for (item in items) add(item)
    }

    /** Appends [item], attaching it to this array. */
    fun add(item: JsonNode?) {
        item?.attach(this)
        list.add(item)
    }

    fun add(item: String?) = add(JsonValue.create(item))
    fun add(item: Long) = add(JsonValue.create(item) as JsonNode)
    fun add(item: Int) = add(JsonValue.create(item) as JsonNode)
    fun add(item: Boolean) = add(JsonValue.create(item) as JsonNode)
    fun add(item: Double) = add(JsonValue.create(item) as JsonNode)

    fun insert(index: Int, item: JsonNode?) {
        // index may equal count, which appends.
        if (index < 0 || index > list.size) {
            throw IndexOutOfBoundsException("Specified argument was out of the range of valid values. (Parameter 'index')")
        }
        item?.attach(this)
        list.add(index, item)
    }

    override operator fun get(index: Int): JsonNode? {
        if (index < 0 || index >= list.size) {
            throw IndexOutOfBoundsException("Specified argument was out of the range of valid values. (Parameter 'index')")
        }
        return list[index]
    }

    override operator fun set(index: Int, value: JsonNode?) {
        if (index < 0 || index >= list.size) {
            throw IndexOutOfBoundsException("Specified argument was out of the range of valid values. (Parameter 'index')")
        }
        val old = list[index]
        // Storing the node already at this slot again would fail in attach, because its parent is
        // already set.
        if (old === value) return
        // Attaching first means a node owned elsewhere throws before the old entry is detached or
        // replaced.
        value?.attach(this)
        old?.parent = null
        list[index] = value
    }

    fun removeAt(index: Int) {
        if (index < 0 || index >= list.size) {
            throw IndexOutOfBoundsException("Specified argument was out of the range of valid values. (Parameter 'index')")
        }
        val node = list.removeAt(index)
        node?.parent = null
    }

    fun remove(item: JsonNode?): Boolean {
        // Matches by identity, not equality, so only this exact node instance is removed.
        val i = list.indexOfFirst { it === item }
        if (i < 0) return false
        removeAt(i)
        return true
    }

    fun clear() {
        for (v in list) v?.parent = null
        list.clear()
    }

    val count: Int get() = list.size

    /**
     * Iterates a copy, so the array can be changed inside a loop over it.
     */
    override fun iterator(): Iterator<JsonNode?> = ArrayList(list).iterator()

    override fun deepClone(): JsonNode {
        val copy = JsonArray()
        // Clones have no parent, so add can attach them to the copy.
        for (v in list) copy.add(v?.deepClone())
        return copy
    }

    /** Writer access to the live list. */
    internal fun itemsForWrite(): List<JsonNode?> = list
}

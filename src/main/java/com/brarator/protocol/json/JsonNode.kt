/*
 * Base of the JSON tree: objects, arrays and values share one type whose indexers and typed
 * accessors forward to the matching subclass after a checked downcast. A node of the wrong kind
 * throws IllegalStateException. Text output goes through JsonWriter and parsing through
 * JsonParser. The parent field together with attach ensures a node sits in at most one container.
 */
package com.brarator.protocol.json

/**
 * Mutable JSON DOM node with property and index accessors. Property lookup is a case-sensitive key
 * compare, so a differently-cased key does not match.
 */
sealed class JsonNode {

    /** Containing object or array; null for a detached node. */
    var parent: JsonNode? = null
        /**
         * Only code in this module may change it, which keeps attaching and detaching in the
         * containers' hands.
         */
        internal set

    /** Object property indexer (throws if not an object). */
    open operator fun get(propertyName: String): JsonNode? = asObject()[propertyName]

    /**
     * Fails with IllegalStateException on a non-object before any change is made.
     */
    open operator fun set(propertyName: String, value: JsonNode?) {
        asObject()[propertyName] = value
    }

    /** Typed setters wrapping the value in a [JsonValue]. */
    operator fun set(propertyName: String, value: String?) = set(propertyName, JsonValue.create(value))
    operator fun set(propertyName: String, value: Long) = set(propertyName, JsonValue.create(value) as JsonNode)
    operator fun set(propertyName: String, value: Int) = set(propertyName, JsonValue.create(value) as JsonNode)
    operator fun set(propertyName: String, value: Boolean) = set(propertyName, JsonValue.create(value) as JsonNode)
    operator fun set(propertyName: String, value: Double) = set(propertyName, JsonValue.create(value) as JsonNode)

    /** Array element indexer (throws if not an array). */
    open operator fun get(index: Int): JsonNode? = asArray()[index]

    open operator fun set(index: Int, value: JsonNode?) {
        asArray()[index] = value
    }

    /** Downcast helpers, throwing on a kind mismatch. */
    fun asObject(): JsonObject = this as? JsonObject
        ?: throw IllegalStateException("The node must be of type 'JsonObject'.")

    fun asArray(): JsonArray = this as? JsonArray
        ?: throw IllegalStateException("The node must be of type 'JsonArray'.")

    fun asValue(): JsonValue = this as? JsonValue
        ?: throw IllegalStateException("The node must be of type 'JsonValue'.")

    /** Typed accessors of a value node. */
    open val string: String get() = asValue().string
    /**
     * Each throws IllegalStateException from asValue on an object or array.
     */
    open val long: Long get() = asValue().long
    open val int: Int get() = asValue().int
    open val bool: Boolean get() = asValue().bool
    open val double: Double get() = asValue().double

    /** Compact JSON text. */
    fun toJsonString(): String {
        val sb = StringBuilder()
        // Compact mode; toString passes true here for indented output.
        JsonWriter.write(this, sb, false, 0, 0)
        return sb.toString()
    }

    /**
     * Indented JSON text (note: unlike [toJsonString], a String-kind [JsonValue] returns its raw value,
     * NOT quoted JSON).
     */
    override fun toString(): String {
        if (this is JsonValue && this.kind == JsonValue.Kind.STRING) return this.string
        val sb = StringBuilder()
        JsonWriter.write(this, sb, true, 0, 0)
        return sb.toString()
    }

    /** Deep clone detached from any parent. */
    abstract fun deepClone(): JsonNode

    internal fun attach(newParent: JsonNode) {
        // A node already in a container must be removed or cloned before it can be added again;
        // callers attach before touching their own storage, so a failure leaves them unchanged.
        if (parent != null) {
            throw IllegalStateException("The node already has a parent.")
        }
        parent = newParent
    }

    /**
     * parse hands the whole text to a new JsonParser on each call, so no parser state is shared
     * between documents.
     */
    companion object {
        /** Maximum nesting depth. */
        const val MaxDepth: Int = 64

        /** Maximum depth when writing. */
        const val MaxWriteDepth: Int = 1000

        /** Parses a JSON document. */
        fun parse(text: String): JsonNode? = JsonParser(text).parseDocument()
    }
}

/*
 * Holds one JSON leaf, either read by JsonParser or built through create, and kind decides which
 * constructor fields carry its content. Parsed numbers keep their raw text and are converted on
 * each accessor call. Built numbers arrive already typed as LONG, INT or DOUBLE. The tryGet
 * accessors return null on a kind mismatch, and the get accessors turn that null into an exception
 * whose wording depends on kind and on whether the value was parsed. writeTo serializes the leaf
 * and throws the deferred string error when there is one.
 */
package com.brarator.protocol.json

/**
 * A JSON leaf.
 *
 * Parsed strings carry a deferred error message that the string accessors and [writeTo] throw on
 * use. Failed conversions throw System.Text.Json-shaped messages: parsed values report their
 * element kind ("True"/"False" for booleans), built values their CLR type.
 *
 * Parsed numbers keep their raw text and are written back unchanged.
 */
public class JsonValue private constructor(
    internal val kind: Kind,
    private val text: String?,   // raw JSON for STRING/NUMBER; eager string text for BUILDER values
    private val error: String?,  // for parsed STRING: the deferred surrogate error (or null)
    private val boolValue: Boolean,
    private val longValue: Long,
    private val doubleValue: Double,
) : JsonNode() {

    /**
     * Set only by the parsed* factories and copied by deepClone; it changes only the wording
     * chosen in cannot.
     */
    private var parsed = false

    /**
     * Parsed numbers are always NUMBER; only built numbers use LONG, INT or DOUBLE, whose typeName
     * appears in conversion messages.
     */
    internal enum class Kind(val typeName: String) {
        STRING("String"),
        BOOL("Boolean"),
        NUMBER("Number"),
        LONG("System.Int64"),
        INT("System.Int32"),
        DOUBLE("System.Double"),
    }

    // conversion error: parsed values and numbers name the element kind, built values the CLR type
    private fun cannot(target: String): IllegalStateException {
        val elementKind = when (kind) {
            Kind.STRING, Kind.BOOL, Kind.NUMBER -> {
                val typeName = if (kind == Kind.BOOL) (if (boolValue) "True" else "False") else kind.typeName
                // A parsed true read as Int64 gives "An element of type 'True' ...", while a built
                // string read as Int64 gives "A value of type 'System.String' ...".
                if (parsed || kind == Kind.NUMBER)
                    "An element of type '$typeName' cannot be converted to a '$target'."
                else
                    "A value of type '${if (kind == Kind.STRING) "System.String" else "System.Boolean"}' cannot be converted to a '$target'."
            }
            else -> "A value of type '${kind.typeName}' cannot be converted to a '$target'."
        }
        return IllegalStateException(elementKind)
    }

    // tryGetString: null for a non-string kind, the exception for an invalid string
    public override val string: String get() = tryGetString() ?: throw cannot("System.String")
    public fun tryGetString(): String? {
        if (kind != Kind.STRING) return null
        // Thrown rather than returned as null, so getString does not disguise an invalid string as
        // a kind mismatch.
        error?.let { throw IllegalStateException(it) }
        return text
    }

    public override val bool: Boolean get() = tryGetBool() ?: throw cannot("System.Boolean")
    public fun tryGetBool(): Boolean? = if (kind == Kind.BOOL) boolValue else null

    public override val long: Long get() = tryGetLong() ?: throw cannot("System.Int64")
    public fun tryGetLong(): Long? = when (kind) {
        // "1.0", "1e3" and "9223372036854775808" all give null, so getLong throws for them.
        Kind.NUMBER -> parseIntegral(text!!, Long.MIN_VALUE, Long.MAX_VALUE)  // exact: NO double round-trip
        Kind.LONG -> longValue
        else -> null
    }

    public override val int: Int get() = tryGetInt() ?: throw cannot("System.Int32")
    public fun tryGetInt(): Int? = when (kind) {
        // The same digit check with Int bounds; "2147483648" gives null.
        Kind.NUMBER -> parseIntegral(text!!, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt()
        Kind.INT -> longValue.toInt()
        else -> null
    }

    public override val double: Double get() = tryGetDouble() ?: throw cannot("System.Double")
    public fun tryGetDouble(): Double? = when (kind) {
        // Converts the raw text each time; a built LONG or INT value gives null here rather than
        // widening.
        Kind.NUMBER -> text!!.toDouble()
        Kind.DOUBLE -> doubleValue
        else -> null
    }

    /**
     * Copies every field, including parsed, so the clone reports the same conversion messages and
     * the same deferred error.
     */
    public override fun deepClone(): JsonNode =
        JsonValue(kind, text, error, boolValue, longValue, doubleValue).also { it.parsed = parsed }

    internal fun writeTo(sb: StringBuilder) {
        when (kind) {
            Kind.STRING -> {
                error?.let { throw IllegalStateException(it) }  // an invalid parsed string throws on save
                JsonWriter.writeString(text!!, sb)
            }
            Kind.BOOL -> sb.append(if (boolValue) "true" else "false")
            Kind.NUMBER -> sb.append(text)                        // raw bytes, unparsed
            // INT values are stored widened in long, so both kinds are written as plain integers.
            Kind.LONG, Kind.INT -> sb.append(longValue)
            Kind.DOUBLE -> sb.append(DotNetDouble.format(doubleValue))
        }
    }

    public companion object {
        /**
         * A null string produces no node, which is how JSON null is represented in the tree.
         */
        public fun create(value: String?): JsonValue? =
            if (value == null) null else JsonValue(Kind.STRING, value, null, false, 0, 0.0)

        public fun create(value: Long): JsonValue = JsonValue(Kind.LONG, null, null, false, value, 0.0)
        public fun create(value: Int): JsonValue = JsonValue(Kind.INT, null, null, false, value.toLong(), 0.0)
        public fun create(value: Boolean): JsonValue = JsonValue(Kind.BOOL, null, null, value, 0, 0.0)

        public fun create(value: Double): JsonValue = JsonValue(Kind.DOUBLE, null, null, false, 0, value)

        internal fun parsedString(value: String?, error: String?): JsonValue =
            JsonValue(Kind.STRING, value, error, false, 0, 0.0).also { it.parsed = true }

        internal fun parsedNumber(raw: String): JsonValue =
            JsonValue(Kind.NUMBER, raw, null, false, 0, 0.0).also { it.parsed = true }

        internal fun parsedBool(value: Boolean): JsonValue =
            JsonValue(Kind.BOOL, null, null, value, 0, 0.0).also { it.parsed = true }

        /**
         * For example, "-12" returns -12, and "1e3" and "2.0" return null.
         */
        private fun parseIntegral(raw: String, min: Long, max: Long): Long? {
            // only an optional leading '-' and digits; fractions, exponents and out-of-range values give null
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                if (!(c in '0'..'9') && !(c == '-' && i == 0)) return null
                i++
            }
            // Digit strings too large for Long fail here and give null instead of throwing.
            val v = raw.toLongOrNull() ?: return null
            return if (v in min..max) v else null
        }
    }
}

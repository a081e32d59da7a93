/*
 * Thin top-level helpers that wrap the JSON library's node accessors and constructors, and that
 * cover UTF-8 and ASCII encoding, hex conversion, ordinal comparison, lowercasing, and whitespace
 * and control-character tests. Each function either forwards to one library call or works on a
 * single array or string with no shared state.
 */
package com.brarator.dag

import com.brarator.protocol.asciiBytes
import com.brarator.protocol.utf8Bytes
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue
import java.security.MessageDigest

fun jsonParse(text: String): JsonNode? = JsonNode.parse(text)
fun JsonNode.obj(): JsonObject = asObject()
fun JsonNode.arr(): JsonArray = asArray()
fun JsonNode.str(): String = string
fun JsonNode.long_(): Long = long
fun JsonNode.int_(): Int = int
/** Call forms of the accessors above: `obj(n)` is `n.obj()`, and so on. */
@JvmName("objOf") fun obj(node: JsonNode): JsonObject = node.obj()
@JvmName("arrOf") fun arr(node: JsonNode): JsonArray = node.arr()
@JvmName("strOf") fun str(node: JsonNode): String = node.str()

/** A null string gives no node (JSON null). */
fun jv(value: String?): JsonNode? = JsonValue.create(value)
fun jv(value: Long): JsonNode = JsonValue.create(value)
fun jv(value: Int): JsonNode = JsonValue.create(value)
fun jv(value: Boolean): JsonNode = JsonValue.create(value)
fun jv(value: Double): JsonNode = JsonValue.create(value)
/** Extension forms of [jv]. */
@JvmName("jvOf") fun String.jv(): JsonNode? = jv(this)
@JvmName("jvOf") fun Long.jv(): JsonNode = jv(this)
@JvmName("jvOf") fun Boolean.jv(): JsonNode = jv(this)
@JvmName("jvOf") fun Double.jv(): JsonNode = jv(this)

fun jsonObjectOf(vararg pairs: Pair<String, JsonNode?>): JsonObject =
    JsonObject().also { for ((k, v) in pairs) it[k] = v }

fun JsonObject.entriesInOrder(): List<Pair<String, JsonNode?>> =
    map { it.key to it.value }

fun JsonArray.elements(): List<JsonNode> =
    mapNotNull { it }

fun JsonValue.tryBool(): Boolean? = tryGetBool()
fun JsonValue.tryLong(): Long? = tryGetLong()
fun JsonValue.tryDouble(): Double? = tryGetDouble()
fun JsonValue.tryString(): String? = tryGetString()
/** Call forms of the four above. */
@JvmName("tryBoolOf") fun tryBool(v: JsonValue): Boolean? = v.tryBool()
@JvmName("tryLongOf") fun tryLong(v: JsonValue): Long? = v.tryLong()
@JvmName("tryDoubleOf") fun tryDouble(v: JsonValue): Double? = v.tryDouble()
@JvmName("tryStringOf") fun tryString(v: JsonValue): String? = v.tryString()

fun utf8(text: String): ByteArray = utf8Bytes(text)
fun ascii(text: String): ByteArray = asciiBytes(text)
@JvmName("asciiOf") fun String.ascii(): ByteArray = ascii(this)
@JvmName("asciiStringOf") fun ByteArray.asciiString(): String = asciiString(this)

/**
 * Each byte below 0x80 becomes the same character, and any higher byte becomes '?', so 0xC3 gives
 * "?".
 */
fun asciiString(bytes: ByteArray): String =
    String(CharArray(bytes.size) { i ->
        val b = bytes[i].toInt() and 0xFF
        if (b < 0x80) b.toChar() else '?'
    })

/**
 * High nibble first in uppercase, so the byte 0xAB gives "AB" and an empty array gives "".
 */
fun hexUpper(bytes: ByteArray): String {
    val digits = "0123456789ABCDEF"
    val out = CharArray(bytes.size * 2)
    for (i in bytes.indices) {
        val v = bytes[i].toInt() and 0xFF
        out[i * 2] = digits[v ushr 4]
        out[i * 2 + 1] = digits[v and 0xF]
    }
    return String(out)
}

/**
 * Character.digit accepts both cases, so "0aF1" gives 0x0A and 0xF1. Odd length or any non-hex
 * character throws IllegalArgumentException.
 */
fun fromHex(hex: String): ByteArray {
    if (hex.length % 2 != 0) throw IllegalArgumentException("odd-length hex")
    val out = ByteArray(hex.length / 2)
    for (i in out.indices) {
        val hi = Character.digit(hex[i * 2], 16)
        val lo = Character.digit(hex[i * 2 + 1], 16)
        if (hi < 0 || lo < 0) throw IllegalArgumentException("bad hex")
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}
@JvmName("fromHexOf") fun String.fromHex(): ByteArray = fromHex(this)

/**
 * Compares UTF-16 code units with no locale rules, so "B" sorts before "a".
 */
fun compareOrdinal(a: String, b: String): Int = a.compareTo(b)

/**
 * Walks by code point so a surrogate pair is lowercased as one character, using Unicode case data
 * rather than the default locale.
 */
fun lowerInvariant(text: String): String = buildString(text.length) {
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        appendCodePoint(Character.toLowerCase(cp))
        i += Character.charCount(cp)
    }
}

/**
 * True only for Unicode category Cc.
 */
fun isControl(c: Char): Boolean = Character.getType(c) == Character.CONTROL.toInt()
fun isAsciiLetterLower(c: Char): Boolean = c in 'a'..'z'
fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'
@JvmName("isAsciiLetterLowerOf") fun Char.isAsciiLetterLower(): Boolean = isAsciiLetterLower(this)
@JvmName("isAsciiDigitOf") fun Char.isAsciiDigit(): Boolean = isAsciiDigit(this)

/**
 * Accepts 0x09–0x0D and U+0085 explicitly, then any Unicode space, line or paragraph separator.
 */
fun isNetWhiteSpace(c: Char): Boolean {
    if (c.code in 0x09..0x0D || c.code == 0x85) return true
    return when (Character.getType(c)) {
        Character.SPACE_SEPARATOR.toInt(), Character.LINE_SEPARATOR.toInt(), Character.PARAGRAPH_SEPARATOR.toInt() -> true
        else -> false
    }
}

/**
 * An empty string counts as whitespace because all on no characters is true.
 */
fun isNullOrWhiteSpace(text: String?): Boolean = text == null || text.all { isNetWhiteSpace(it) }
fun trimNet(text: String): String = text.trim { isNetWhiteSpace(it) }
@JvmName("isNullOrWhiteSpaceOf") fun String?.isNullOrWhiteSpace(): Boolean = isNullOrWhiteSpace(this)
@JvmName("trimNetOf") fun String.trimNet(): String = trimNet(this)

/**
 * A null other gives false. bytesEqual returns true when both are null.
 */
fun ByteArray.sameAs(other: ByteArray?): Boolean = this.contentEquals(other)
fun bytesEqual(a: ByteArray?, b: ByteArray?): Boolean = a.contentEquals(b)
/**
 * MessageDigest.isEqual does not stop at the first differing byte.
 */
fun fixedTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

package com.brarator.chat.dagchat.dag

import java.util.Base64

// --- helpers ------------------------------------------------------------------------------------

fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
/** Call form of [ByteArray.b64]. */
@JvmName("b64Of")
fun b64(bytes: ByteArray): String = bytes.b64()
/**
 * Throws IllegalArgumentException on text that is not valid base64.
 */
fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
/** Call form of [String.unb64]. */
@JvmName("unb64Of")
fun unb64(text: String): ByteArray = text.unb64()
/**
 * Arrays of 3 bytes or fewer give fewer than six characters; an empty array gives "".
 */
fun ByteArray.short6(): String = b64().take(6)
/** Call form of [ByteArray.short6]. */
@JvmName("short6Of")
fun short6(bytes: ByteArray): String = bytes.short6()

/** Builds a command for `table` whose fields keep the order of `pairs`. */
fun cmd(table: String, vararg pairs: Pair<String, Any?>) =
    DagTransactionCommand(table, linkedMapOf(*pairs))

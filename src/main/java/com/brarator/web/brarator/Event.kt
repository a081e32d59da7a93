package com.brarator.web.brarator

/** One event to be added as a system message. */
internal class Event(
    val node: ByteArray,
    val seq: Long,
    val network: ByteArray,
    val channel: ByteArray?,
    val kind: String,
    val actor: ByteArray,
    val target: ByteArray?,
    val detail: String,
    val ts: Long)

package com.brarator.web.brarator

/** Describes one channel as loaded. */
internal class RawChannel(
    val id: ByteArray,
    val network: ByteArray,
    val name: String,
    val display: String,
    val purpose: String,
    val type: Int,
    val default: Int,
    val created: Long)

package com.brarator.web.brarator

/** Describes one network as loaded. */
internal class RawNetwork(
    val id: ByteArray,
    val name: String,
    val default: Int,
    val hasKey: Boolean)

package com.brarator.app

/**
 * A network plus the caller's standing in it, for the selector UI
 * (id, name, key presence, permission level).
 */
class NetworkView(
    val id: ByteArray,
    val displayName: String,
    val hasKey: Boolean,
    val perms: Int,
)

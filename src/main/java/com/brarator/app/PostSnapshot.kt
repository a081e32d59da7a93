package com.brarator.app

/** A snapshot of a post: id, author hash, message and deletion state. */
class PostSnapshot(
    val id: ByteArray,
    val author: ByteArray,
    val message: String,
    val isDeleted: Boolean,
)

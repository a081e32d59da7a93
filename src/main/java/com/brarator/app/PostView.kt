package com.brarator.app

/** One post (chat message), for the UI list. */
class PostView(
    val id: ByteArray,
    val author: String,
    val message: String,
    val createAt: Long,
    val isDeleted: Boolean,
)

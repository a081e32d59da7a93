/*
 * File metadata, where contentType defaults to a generic binary type and size defaults to zero.
 */
package com.brarator.chat.core

data class StoredFile(
    val fileId: String,
    val name: String,
    val contentType: String = "application/octet-stream",
    val size: Long = 0L,
)

/*
 * Stores file bytes and their metadata, keyed by the fileId string that StoredFile carries.
 */
package com.brarator.chat.core

import org.json.JSONException

interface FileStore {
    @Throws(JSONException::class)
    suspend fun save(bytes: ByteArray, name: String, contentType: String): StoredFile
    /**
     * The default body ignores the bytes.
     */
    fun putBytes(fileId: String, bytes: ByteArray) {}
    fun getBytes(fileId: String): ByteArray?
    fun getMetadata(fileId: String): StoredFile?
}

/*
 * Stores uploaded content and returns its StoredFile; reads are by the returned fileId.
 */
package com.brarator.web.abstractions

import java.io.InputStream

interface IFileStore {
    fun save(content: InputStream, name: String?, contentType: String?): StoredFile

    fun getMetadata(fileId: String): StoredFile?

    fun getBytes(fileId: String): ByteArray?
}

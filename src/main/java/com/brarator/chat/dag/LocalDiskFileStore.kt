/*
 * Stores attachment bytes as files named by a random UUID in a private directory. Each file's
 * name, content type and size are kept as JSON in SharedPreferences under the same id. save writes
 * both the file and the metadata. getBytes and putBytes touch only the file, and getMetadata only
 * the preferences entry.
 */
package com.brarator.chat.dag

import android.content.Context
import android.content.SharedPreferences
import com.brarator.chat.core.FileStore
import com.brarator.chat.core.StoredFile
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * [FileStore] implementation backed by [Context.getFilesDir] in
 * `dag_attachments/`. Metadata (id, name, content-type, size) lives in
 * SharedPreferences as JSON.
 */
class LocalDiskFileStore(context: Context) : FileStore {

    /**
     * The directory is created once, at construction; later writes assume it still exists.
     */
    private val baseDir = File(context.filesDir, "dag_attachments").apply { mkdirs() }
    private val metaPrefs = context.getSharedPreferences("dag_file_meta", Context.MODE_PRIVATE)

    override suspend fun save(bytes: ByteArray, name: String, contentType: String): StoredFile {
        val fileId = UUID.randomUUID().toString()
        File(baseDir, fileId).writeBytes(bytes)
        metaPrefs.edit()
            .putString(fileId, JSONObject().apply {
                put("id", fileId)
                put("name", name)
                put("contentType", contentType)
                put("size", bytes.size.toLong())
            }.toString())
            .apply()
        return StoredFile(fileId, name, contentType, bytes.size.toLong())
    }

    override fun getMetadata(fileId: String): StoredFile? {
        val raw = metaPrefs.getString(fileId, null) ?: return null
        // A missing key and malformed JSON both yield null.
        return runCatching {
            val obj = JSONObject(raw)
            StoredFile(
                fileId = obj.getString("id"),
                name = obj.getString("name"),
                contentType = obj.getString("contentType"),
                size = obj.getLong("size")
            )
        }.getOrNull()
    }

    override fun getBytes(fileId: String): ByteArray? {
        val f = File(baseDir, fileId)
        return if (f.exists()) f.readBytes() else null
    }

    override fun putBytes(fileId: String, bytes: ByteArray) {
        // Replaces the whole file but leaves the stored metadata, including size, unchanged.
        File(baseDir, fileId).writeBytes(bytes)
    }
}

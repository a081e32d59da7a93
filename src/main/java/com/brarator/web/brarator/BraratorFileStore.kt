/*
 * Uploads are stored as sealed blobs in the node's key store. save buffers the stream, puts the
 * name and type metadata ahead of the bytes, seals the result under a random 32-byte key, and
 * returns an id built from the blob's hash and that key. getMetadata and getBytes both go through
 * open, which reverses each step, so save and open must agree on the framing.
 */
package com.brarator.web.brarator

import com.brarator.dag.ChatNode
import com.brarator.protocol.Aead
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.web.DotNetText
import com.brarator.web.abstractions.IFileStore
import com.brarator.web.abstractions.StoredFile
import java.io.InputStream
import java.security.SecureRandom

/**
 * File store backed by the node's content-addressed keys: each file is kept as an encrypted blob
 * `[4-byte LE metadata length][metadata JSON][file bytes]`, sealed under a fresh per-file key.
 * [open] only reads a blob that is already present; a missing one is requested through the mirror.
 */
internal class BraratorFileStore(private val node: ChatNode, private val mirror: Mirror) : IFileStore {

    override fun save(content: InputStream, name: String?, contentType: String?): StoredFile {
        val bytes = content.readBytes()
        // A blank name or type falls back to a default, so the metadata always has both keys.
        val safeName = if (DotNetText.isNullOrWhiteSpace(name)) "file" else fileName(name!!)
        val type = if (DotNetText.isNullOrWhiteSpace(contentType)) "application/octet-stream" else contentType!!
        val meta = JsonObject().apply { set("name", safeName); set("type", type) }.toJsonString().encodeToByteArray()
        val plain = ByteArray(4 + meta.size + bytes.size)
        // The length is stored little-endian: 300 bytes of metadata is written as 2C 01 00 00.
        plain[0] = meta.size.toByte(); plain[1] = (meta.size shr 8).toByte(); plain[2] = (meta.size shr 16).toByte(); plain[3] = (meta.size shr 24).toByte()
        meta.copyInto(plain, 4)
        bytes.copyInto(plain, 4 + meta.size)
        // The limit is the plaintext plus 28 bytes against 25 × 1024 × 1024 = 26,214,400. If the
        // check fails, nothing is sealed or stored.
        if (plain.size + 28 > 25 * 1024 * 1024) error("file too large (limit 25 MB)")

        val key = ByteArray(32).also { random.nextBytes(it) }
        val blob = Aead.seal(key, plain)
        val hash = node.read { node.keys.putFile(blob) }
        // The id carries both the hash and the key, so holding the id is enough to find and unseal
        // the blob.
        return StoredFile(Ids.fileId(hash, key), safeName, type, bytes.size.toLong())
    }

    /** Resolves an id to its metadata and decrypted bytes, or null — requesting the blob if it's missing. */
    private fun open(fileId: String): Pair<StoredFile, ByteArray>? {
        // A bad id, a failed unseal or a broken frame each end in null.
        val (hash, key) = Ids.parseFileId(fileId) ?: return null
        val blob = node.read { node.keys.get(hash) }
        if (blob == null) { mirror.wantFile(hash); return null }
        val plain = Aead.open(key, blob) ?: return null
        if (plain.size < 4) return null
        // Rebuilds the little-endian length. A set top byte bit makes it negative, and the next
        // check rejects that along with any length past the end.
        val metaLen = (plain[0].toInt() and 0xFF) or ((plain[1].toInt() and 0xFF) shl 8) or ((plain[2].toInt() and 0xFF) shl 16) or ((plain[3].toInt() and 0xFF) shl 24)
        if (metaLen < 0 || metaLen > plain.size - 4) return null
        // Unreadable metadata falls back to defaults rather than failing the download.
        var name = "file"; var type = "application/octet-stream"
        try {
            val parsed = JsonNode.parse(String(plain, 4, metaLen, Charsets.UTF_8))!!.asObject()
            // check throws when a key is absent. A missing name also skips the type lookup, so
            // both stay at their defaults.
            check(parsed.containsKey("name")) { "name" }
            name = parsed["name"]?.string ?: name
            check(parsed.containsKey("type")) { "type" }
            type = parsed["type"]?.string ?: type
        } catch (_: Exception) {}
        // The size counts only the bytes after the metadata, matching the byte count that save
        // reported.
        val meta = StoredFile(fileId, name, type, (plain.size.toLong() - 4 - metaLen))
        return meta to plain.copyOfRange(4 + metaLen, plain.size)
    }

    override fun getMetadata(fileId: String): StoredFile? = open(fileId)?.first

    override fun getBytes(fileId: String): ByteArray? = open(fileId)?.second

    companion object {
        private val random = SecureRandom()
        // Strips any path before the file name.
        fun fileName(name: String): String = name.substring(name.lastIndexOf('/') + 1)
    }
}

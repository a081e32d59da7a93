package com.brarator.chat.dagchat.sync

import com.brarator.chat.protocol.WireReader
import com.brarator.chat.protocol.WireWriter
import com.brarator.chat.protocol.sync.SyncSource
import com.brarator.chat.protocol.sync.Want
import org.json.JSONException

/**
 * Dictionary/KV sync as a SyncSource: two peers exchange a digest of
 * (key, timestamp) pairs ([buildHave]) and reconcile the latest value per key
 * by newest timestamp ([wantsFrom], [pushFor]).
 *
 * It rides under the engine's have/want/bytes/commit state machine via the
 * SyncSource seam; the engine never sees the key/value distinction.
 */
class DictSyncSource(private val be: DictBackend) : SyncSource {
  override val cls: Int = 1

  override fun buildHave(): List<ByteArray> {
    // Split the digest into atoms of bounded size; an empty digest still yields one atom.
    val pairs = be.digest()
    val atoms = mutableListOf<ByteArray>()
    var i = 0
    while (i < pairs.size || (pairs.isEmpty() && atoms.isEmpty())) {
      val w = WireWriter()
      val start = i
      var n = 0
      while (i < pairs.size && (i - start <= 0 || (i - start) * 42 <= 1192)) { // 32B key + small ts ≈ 42
        i++
        n++
        if (i >= pairs.size) break
      }
      w.uvarint(n.toLong())
      for (j in start until start + n) { w.bytes(pairs[j].first); w.uvarint(pairs[j].second) }
      atoms.add(w.toByteArray())
      if (pairs.isEmpty()) break
    }
    return atoms
  }

  private fun parse(digest: ByteArray): List<Pair<ByteArray, Long>> {
    val r = WireReader(digest)
    val n = r.uvarint().toInt()
    return (0 until n).map { r.bytes(32) to r.uvarint() }
  }

  override fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want> {
    // Want keys we lack or where the peer has a strictly newer value.
    val out = mutableListOf<Want>()
    parse(digest).forEach { (k, ts) ->
      val mine = be.timestampOf(k)
      if (mine == null || mine < ts) out.add(Want(k, null))
    }
    return out
  }

  override fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want> {
    // Push where our value is newer than the peer's (by timestamp) for the same key.
    val theirs = mutableMapOf<String, Long>()
    parse(digest).forEach { (k, ts) -> theirs[k.hex()] = ts }
    val out = mutableListOf<Want>()
    be.digest().forEach { (k, ts) ->
      val t = theirs[k.hex()]
      if (t != null && t < ts) out.add(Want(k, null))
    }
    return out
  }

  override fun bytesFor(id: ByteArray): ByteArray? = be.encoded(id)

  // Values are accepted without a content check here.
  override fun verify(id: ByteArray, bytes: ByteArray): Boolean = true

  @Throws(JSONException::class)
  override fun commit(id: ByteArray, bytes: ByteArray): Boolean = be.ingest(bytes)

  override fun followUps(id: ByteArray, bytes: ByteArray): List<Want> = emptyList()

  private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}

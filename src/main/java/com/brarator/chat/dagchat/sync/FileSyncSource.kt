package com.brarator.chat.dagchat.sync

import com.brarator.chat.protocol.WireReader
import com.brarator.chat.protocol.WireWriter
import com.brarator.chat.protocol.sync.SyncSource
import com.brarator.chat.protocol.sync.Want

/**
 * File sync as a SyncSource for the engine. A peer advertises which roots it
 * HOLDS and which it WANTS, so the engine moves only wanted roots.
 */
class FileSyncSource(
  private val be: FileBackend,
) : SyncSource {
  override val cls: Int = 2

  private data class Adv(
    val holds: List<ByteArray>,
    val wants: List<ByteArray>,
  )

  override fun buildHave(): List<ByteArray> {
    // Two-list atom: held roots, then wanted roots; each list takes at most
    // half of the per-atom root budget.
    val held = be.heldRoots()
    val want = be.wantedRoots()
    val perAtom = 37
    val atoms = mutableListOf<ByteArray>()
    var hi = 0
    var wi = 0
    do {
      val w = WireWriter()
      val h = held.drop(hi).take(perAtom / 2)
      hi += h.size
      val v = want.drop(wi).take(perAtom / 2)
      wi += v.size
      w.uvarint(h.size.toLong())
      h.forEach { w.bytes(it) }
      w.uvarint(v.size.toLong())
      v.forEach { w.bytes(it) }
      atoms.add(w.toByteArray())
    } while (hi < held.size || wi < want.size)
    return atoms
  }

  private fun parse(digest: ByteArray): Adv {
    val r = WireReader(digest)
    val h = (0 until r.uvarint().toInt()).map { r.bytes(32) }
    val v = (0 until r.uvarint().toInt()).map { r.bytes(32) }
    return Adv(h, v)
  }

  override fun wantsFrom(
    peerHash: ByteArray?,
    digest: ByteArray,
  ): List<Want> {
    // Pull roots the peer holds that we want.
    val adv = parse(digest)
    val want = be.wantedRoots().map { it.hex() }.toHashSet()
    return adv.holds.filter { it.hex() in want }.map { Want(it, null) }
  }

  override fun pushFor(
    peerHash: ByteArray?,
    digest: ByteArray,
  ): List<Want> {
    // Push roots the peer wants that we hold.
    val adv = parse(digest)
    val held = be.heldRoots().map { it.hex() }.toHashSet()
    return adv.wants.filter { it.hex() in held }.map { Want(it, null) }
  }

  override fun bytesFor(id: ByteArray): ByteArray? = be.bytesFor(id)

  // Received bytes must recompute to the requested root.
  override fun verify(
    id: ByteArray,
    bytes: ByteArray,
  ): Boolean = be.rootOf(bytes).contentEquals(id)

  override fun commit(
    id: ByteArray,
    bytes: ByteArray,
  ): Boolean = be.commit(id, bytes)

  override fun followUps(
    id: ByteArray,
    bytes: ByteArray,
  ): List<Want> = emptyList()

  private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}

package com.brarator.chat.dagchat.sync

import com.brarator.chat.protocol.FileSync

/**
 * Inert file backend: holds and wants nothing, so file-sync advertises empty
 * have/want lists and moves no bytes.
 */
class InertFileBackend : FileBackend {
  override fun heldRoots(): List<ByteArray> = emptyList()

  override fun wantedRoots(): List<ByteArray> = emptyList()

  override fun bytesFor(root: ByteArray): ByteArray? = null

  override fun rootOf(bytes: ByteArray): ByteArray = FileSync.manifest(bytes).root

  override fun commit(
    root: ByteArray,
    bytes: ByteArray,
  ): Boolean = false
}
